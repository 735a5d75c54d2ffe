/*
 * Holds no members; the private constructor stops instantiation.
 */
package com.solrolor.sdk.usercentrics;

public final class UsercentricsResources {
    private UsercentricsResources() {
    }
}
