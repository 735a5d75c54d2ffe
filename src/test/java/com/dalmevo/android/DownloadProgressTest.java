/*
 * Checks that Download keeps only the latest progress per URL in progressByUrl, and that
 * removeProgress drops that URL's entry.
 */
package com.dalmevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DownloadProgressTest {
    @Test
    public void theLatestProgressIsKeptPerUrlUntilRemoved() {
        Download download = new Download();
        download.setProgress("https://cdn.example/first.pak", 0.25f);
        download.setProgress("https://cdn.example/first.pak", 0.5f);
        // A delta of 0f means the second value, 0.5f, must replace 0.25f exactly.
        assertEquals(0.5f, download.progressByUrl.get("https://cdn.example/first.pak"), 0f);
        download.removeProgress("https://cdn.example/first.pak");
        assertTrue(download.progressByUrl.isEmpty());
    }
}
