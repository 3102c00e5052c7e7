package com.elvovia.ad;

/**
 * The kinds a ConstantProvider reports: why an ad is scheduled with AdEventScheduler. A: its view
 * closed; B: a view loaded it; C: it is playing; D: it was viewed through; E: it was cached.
 */
final class ProviderKind {
    static final int PROVIDER_A = 1;
    static final int PROVIDER_B = 2;
    static final int PROVIDER_C = 3;
    static final int PROVIDER_D = 4;
    static final int PROVIDER_E = 5;
}
