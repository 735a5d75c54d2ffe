/*
 * Stores title/message notifications as one JSON array string under a fixed key in private shared
 * preferences. cacheNotification reads the stored string, treating an absent one as an empty
 * array, appends one object and writes the whole array back. getCachedNotifications parses that
 * same key, so both methods rely on the shared name constants.
 */
package com.cydero.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class StackingNotifications
{
    public static final String CYDERO_PREFS_NAME = "CyderoPrefs";
    public static final String CACHED_NOTIF_KEY = "CachedNotifs";

    public static void cacheNotification( Context context, String title, String message ) {
        // Create a new message
        JSONObject notification = new JSONObject();
        // A failed put is only printed, and the object is still appended without the fields that
        // failed.
        try {
            notification.put( "title", title );
            notification.put( "message", message );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // Get the cache
        SharedPreferences prefs = context.getSharedPreferences( CYDERO_PREFS_NAME, Context.MODE_PRIVATE );
        String cacheStr = prefs.getString( CACHED_NOTIF_KEY, "[]" );

        // Append new message to cache
        try {
            // If the stored string is not a valid JSON array, control goes to the catch and
            // nothing is appended or written.
            JSONArray cache = new JSONArray( cacheStr );
            cache.put( notification );

            // Update cache in prefs
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString( CACHED_NOTIF_KEY, JSONArrayInstrumentation.toString( cache ) );
            editor.apply();
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public static JSONArray getCachedNotifications( Context context ) {
        if ( context != null ) {
            SharedPreferences prefs = context.getSharedPreferences( CYDERO_PREFS_NAME, Context.MODE_PRIVATE );
            String cacheStr = prefs.getString( CACHED_NOTIF_KEY, "[]" );
            try {
                return new JSONArray( cacheStr );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        // Null is returned for a null context or an unparsable cache, while an empty array is
        // returned when nothing has been stored yet.
        return null;
    }
}
