// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which is part of the AIR host
// program and not served: only what this project's code calls.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException(String message) {
        super(message);
    }
}
