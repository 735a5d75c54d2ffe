/*
 * Handles a broadcast by reading the raw resource "odrmanifest" as JSON and collecting the "cl"
 * version and each "public_url" under an android-platform "manifest" object. If it finds any URLs,
 * it schedules ReinstallJob to download them into a per-version folder under the app's external
 * files directory. That folder is the "PrefetchCacheDir" meta-data value followed by the version.
 * If the folder already exists, nothing is scheduled; otherwise the whole prefetch folder is
 * deleted and the version folder is created first.
 */
package com.dalmevo.notifications;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReinstallReceiver extends BroadcastReceiver {

    /**
     * version stays "0" when no "cl" key is found, giving a folder such as "prefetch/0/".
     */
    class ManifestInfo {
        public String version = "0";
        public ArrayList<String> urls = new ArrayList<String>();
    }

    // Builds the job extras in the form ReinstallJob reads them and schedules the job once a
    // network is there.
    void buildJobBundle(Context context, String urls[], String cachePath) {
        PersistableBundle extras = new PersistableBundle();
        extras.putStringArray("urls", urls);
        extras.putString("cachePath", cachePath);
        // String.hashCode of a constant gives the same id on every run, so scheduling again
        // replaces a pending job with that id.
        JobInfo job = new JobInfo.Builder(ReinstallTask.TASK_TAG_DOWNLOAD_WADS.hashCode(), new ComponentName(context, ReinstallJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    // Deletes a file, or a folder with everything in it.
    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory must be empty before delete succeeds.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Returns null when the resource is absent or reading fails. Lines are joined without breaks,
     * which JSON tolerates since line breaks only separate tokens.
     */
    String loadManifest(Context context) {
        String result = null;
        // getIdentifier returns 0 when no such resource exists.
        int resourceId = context.getResources().getIdentifier("odrmanifest", "raw", context.getPackageName());
        Log.v("ReninstallReceiver", "LoadManifestFromResources raw/odrmanifest id: " + resourceId);
        if (resourceId != 0) {
            try (InputStream is = context.getResources().openRawResource(resourceId)) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
            } catch (IOException e) {
                Log.e("ReninstallReceiver", "LoadManifestFromResources error: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Walks the object recursively, mutating and returning the same manifestInfo. For example,
     * {"cl":"12","platform":"android","manifest":{"a":{"public_url":"u1"}}} yields version "12"
     * and urls [u1]. The "manifest" key is also visited by the else branch, but its entries'
     * string values add nothing, so u1 is not added twice.
     */
    ManifestInfo parseJson(JSONObject jsonObject, ManifestInfo manifestInfo) throws JSONException {
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Log.i("ReninstallReceiver", "ParseJsonObject JSON key = " + key);

            if (key.equals("cl")) {
                // A later "cl" anywhere in the tree overwrites an earlier one.
                manifestInfo.version = jsonObject.getString(key);
            }
            if (key.equals("platform")) {
                if (jsonObject.getString(key).equals("android")) {
                    Log.i("ReninstallReceiver", "ParseJsonObject found platform=android");
                    // A missing or non-object "manifest", or an entry without "public_url", throws
                    // JSONException and aborts the whole walk.
                    JSONObject jsonSubObject = jsonObject.getJSONObject("manifest");
                    Iterator<String> subKeyIterator = jsonSubObject.keys();
                    while (subKeyIterator.hasNext()) {
                        String subKey = subKeyIterator.next();
                        // jsonSubObject is reassigned to an entry just below, so the manifest
                        // object is fetched again before each lookup.
                        jsonSubObject = jsonObject.getJSONObject("manifest");
                        jsonSubObject = jsonSubObject.getJSONObject(subKey);
                        String url = jsonSubObject.getString("public_url");
                        Log.i("ReninstallReceiver", "ParseJsonObject add url: " + url);
                        manifestInfo.urls.add(url);
                    }
                }
            } else {
                // Every key other than "platform" goes here, so nested objects and objects inside
                // arrays are searched for further "cl" and "platform" keys.
                Object jsonVal = jsonObject.get(key);
                if (jsonVal instanceof JSONArray) {
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonVal = jsonArray.get(i);
                        if (jsonVal instanceof JSONObject) {
                            // Only object elements are visited; arrays nested directly inside
                            // arrays are not searched.
                            manifestInfo = parseJson(jsonArray.getJSONObject(i), manifestInfo);
                        }
                    }
                } else if (jsonVal instanceof JSONObject) {
                    manifestInfo = parseJson(jsonObject.getJSONObject(key), manifestInfo);
                }
            }
        }
        return manifestInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // An unknown package name throws NameNotFoundException, which is caught at the end and
            // only logged.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String getWadUrl = bundle.getString("GetWadUri");

            String manifestJson = loadManifest(context);
            if (manifestJson != null) {
                JSONObject rootObject;
                ManifestInfo manifestInfo = new ManifestInfo();
                try {
                    rootObject = new JSONObject(manifestJson);
                    // Because parseJson mutates manifestInfo in place, URLs added before a
                    // JSONException are kept and can still be scheduled.
                    manifestInfo = parseJson(rootObject, manifestInfo);
                } catch (JSONException e) {
                    Log.e("ReninstallReceiver", "GetWadsUrls error: " + e.getMessage());
                }
                if (manifestInfo.urls.size() <= 0) {
                    Log.v("ReninstallReceiver", "ReninstallReceiver: No URLs found. Not scheduling ReinstallTask.");
                } else {
                    // With "prefetch" and version "12", this gives "prefetch/" and "prefetch/12/".
                    // If the meta-data is missing, getString returns null and the prefix becomes
                    // "null/".
                    String prefetchDirectory = bundle.getString("PrefetchCacheDir") + "/";
                    String cacheDirectory = prefetchDirectory + manifestInfo.version + "/";
                    File docStore = new File(context.getExternalFilesDir(null), cacheDirectory);

                    // remove the previous prefetch directory before creating the one for this version
                    if (!docStore.exists()) {
                        // The version folder is created here, before the job runs, so its
                        // existence alone makes later broadcasts skip scheduling, whatever the
                        // download outcome.
                        File prefetchFolder = new File(context.getExternalFilesDir(null), prefetchDirectory);
                        deleteTree(prefetchFolder);
                        docStore.mkdirs();
                        String urls[] = manifestInfo.urls.toArray(new String[manifestInfo.urls.size()]);
                        // Passes the absolute path of a folder that now exists, so
                        // DownloadService.getCacheFile places each file inside it.
                        buildJobBundle(context, urls, docStore.getAbsolutePath());
                    } else {
                        Log.i("ReninstallReceiver", "ReninstallReceiver: Prefetch directory already exists. Download already occured. skipping...");
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException ex){
            Log.e("ReninstallReceiver", "ReninstallReceiver error: " + ex.getMessage());
        }
    }
}
