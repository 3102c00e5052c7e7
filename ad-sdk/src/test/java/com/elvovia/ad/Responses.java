/*
 * Builds the JSON answers the SDK tests parse: ad() gives one 320x180 ad for "slot1" that uses
 * layout entry 7, CONFIG gives one slot entry, and payload() wraps an ad with CONFIG, one
 * cached-ad operation and slot1's weights. Tests edit these texts with String.replace, so
 * substrings such as "[5,3]" and "\"w\":320," must stay exactly as written.
 */
package com.elvovia.ad;

/**
 * Server answers the tests feed the SDK: one W320_H180 ad for slot "slot1".
 */
final class Responses {
    static String ad(String ots, String mediaUrl) {
        return "{\"ots\":\"" + ots + "\",\"ts\":1000,\"cm\":1,\"cmv\":2,\"cr\":3,\"fqt\":1,\"cmt\":4102444800000,"
                + "\"w\":320,\"h\":180,\"m\":\"" + mediaUrl + "\",\"mms\":15000,\"rt\":1,\"an\":\"Maker\","
                + "\"scfg\":[{\"s\":\"slot1\",\"c\":7}],"
                + "\"cfgs\":[{\"id\":7,\"w32h18\":{\"clk\":{\"t\":2,\"ms\":500}}}]}";
    }

    static final String CONFIG = "{\"ds\":[{\"i\":\"slot1\",\"f\":[5,3],\"chk\":false,\"df\":{\"mc\":true,\"stm\":300}}],"
            + "\"sn\":true,\"wm\":[4,5]}";

    static String payload(String mediaUrl) {
        return "{\"ads\":[" + ad("t1", mediaUrl) + "],\"mcfg\":" + CONFIG + ","
                + "\"cc\":[{\"t\":1,\"a\":9,\"av\":9,\"c\":9,\"npt\":5000}],"
                + "\"ss\":[{\"i\":\"slot1\",\"s\":[{\"a\":1,\"av\":2,\"c\":3,\"s\":10}]}]}";
    }
}
