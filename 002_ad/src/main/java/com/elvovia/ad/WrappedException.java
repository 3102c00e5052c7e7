/*
 * Checked exception that carries a caught Throwable in its cause field.
 */
package com.elvovia.ad;

final class WrappedException extends Exception {
    Throwable cause = null;

    WrappedException(Throwable cause) {
        this.cause = cause;
    }
}
