/*
 * Holds no members; the private constructor stops instantiation.
 */
package com.solrolor.sdk.errorreporter;

public final class ErrorReporterResources {
    private ErrorReporterResources() {
    }
}
