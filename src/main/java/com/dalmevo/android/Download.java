/*
 * Keeps a float progress value per URL string in a map; setProgress overwrites any earlier value
 * for the same URL and removeProgress drops it.
 */
package com.dalmevo.android;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Map;

@Instrumented
class Download {
    Map<String, Float> progressByUrl = new HashMap<>();

    public void removeProgress(String url) {
        progressByUrl.remove(url);
    }

    public void setProgress(String url, float progress) {
        progressByUrl.put(url, progress);
    }
}
