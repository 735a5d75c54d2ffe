/*
 * Holds one int resource value in a nested xml class; neither class can be instantiated.
 */
package com.solrolor.sdk.helpshiftx;

public final class HelpshiftResources {
    private HelpshiftResources() {
    }

    public static final class xml {
        private xml() {
        }

        public static int hs__provider_paths = 2131886084;
    }
}
