/*
 * Wraps the throwable of a failed reflective step, which may be null, in its own cause field.
 */
package com.elvovia.ad;

final class ReflectionException extends Exception {
    Throwable cause = null;

    ReflectionException(Throwable cause) {
        this.cause = cause;
    }
}
