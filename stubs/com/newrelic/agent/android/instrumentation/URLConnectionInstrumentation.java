// Stand-in for the monitoring agent's network hook (the agent is not served): it hands the connection back unmeasured.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public class URLConnectionInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
