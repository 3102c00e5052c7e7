/*
 * A ReporterFactory that creates a new ReleasableAdHandle for each given string.
 */
package com.elvovia.ad;

final class ReleasableFactoryImpl implements ReporterFactory {
    @Override
    public final Reporter createReporter(String value) {
        return new ReleasableAdHandle(value);
    }
}
