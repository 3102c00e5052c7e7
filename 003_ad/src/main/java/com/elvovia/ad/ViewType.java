package com.elvovia.ad;

import org.json.JSONException;

/**
 * Ad view "type".
 */
final class ViewType {

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    /**
     * Array of the supported types.
     */
    private static final int[] TYPE_VALUES = {
            TYPE_1,
            TYPE_2,
            TYPE_3
    };

    /**
     * @param c The view type code to be parsed.
     * @return Parsed view type.
     * @exception JSONException Thrown if the code is not supported.
     */
    static int fromCode(final int c) throws JSONException {
        // Codes are zero-based while the constants are one-based: code 0 gives TYPE_1 and code 2
        // gives TYPE_3. Any other code throws.
        switch (c) {
            case 0:
                return TYPE_1;
            case 1:
                return TYPE_2;
            case 2:
                return TYPE_3;
            default:
                throw new JSONException("Unsupported type: " + c);
        }
    }
}
