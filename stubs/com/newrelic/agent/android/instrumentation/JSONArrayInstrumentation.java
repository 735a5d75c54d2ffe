// Stand-in for the monitoring agent's JSON hook (the agent is not served): it does the real work unmeasured.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public class JSONArrayInstrumentation {
    public static String toString(JSONArray array) {
        return array.toString();
    }
}
