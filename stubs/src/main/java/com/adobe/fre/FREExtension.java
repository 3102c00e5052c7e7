// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which is part of the AIR host
// program and not served: only what this project's code calls.
package com.adobe.fre;

/** An extension's entry class, which the runtime loads by name. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
