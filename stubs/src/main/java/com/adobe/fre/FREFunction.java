// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which is part of the AIR host
// program and not served: only what this project's code calls.
package com.adobe.fre;

/** A native function that ActionScript calls by the name its context registers it under. */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
