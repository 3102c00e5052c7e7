/*
 * Exception whose toString appends the cause's text directly after its own, with no separator in
 * between.
 */
package com.elvovia.ad;

class ChainedException extends Exception {
    public ChainedException(String s, Throwable throwable) {
        super(s, throwable);
    }

    @Override
    public String toString() {
        return super.toString() + ((getCause() == null) ? "" : getCause().toString());
    }
}
