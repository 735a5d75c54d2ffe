/*
 * Fetches the device's advertising ID off the UI thread and reports it to a Unity game object as a
 * JSON string. The constructor records Unity's current activity and the target object and method
 * names. doInBackground queries Google Play services and stores the answer in advertInfo, which
 * onPostExecute then reads to build and send the message. Any lookup failure leaves advertInfo
 * null.
 */
package com.dalmevo.AdvertisingIdent;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertIdAsyncTask
    extends AsyncTask<Void, Void, Void> {

  public final Activity unityActivity;

  public final String gameObjectName;
  public final String methodName;

  /**
   * AsyncTask runs doInBackground before onPostExecute, so null here at post-execute means the
   * lookup threw or returned nothing.
   */
  public AdvertisingIdClient.Info advertInfo = null;


  public AdvertIdAsyncTask(String objectName, String methodName) {
    this.unityActivity = UnityPlayer.currentActivity;

    this.gameObjectName = objectName;
    this.methodName = methodName;
  }


  @Override
  public final Void doInBackground(Void... params) {
    try {
      // This call blocks, which is why it runs in the background task.
      advertInfo = AdvertisingIdClient.getAdvertisingIdInfo(unityActivity.getApplicationContext());
      if (advertInfo == null) {
        Log.w("AAID", "Query replied with null info. Possibly unsupported device or outdated GPlay services");
      }
    } catch (GooglePlayServicesNotAvailableException e) {
      Log.w("AAID", "Exception retrieving Advert ID: " + e);
    } catch (GooglePlayServicesRepairableException e) {
      Log.w("AAID", "Exception retrieving Advert ID: " + e);
    } catch (IOException e) {
      Log.w("AAID", "Exception retrieving Advert ID: " + e);
    }

    return null;
  }

  @Override
  public final void onPostExecute(Void param) {
    // Prepare result
    String idStr = null;
    boolean allowTrack = false;
    String errMsg = null;

    // Example: info with limited tracking off gives advertAllowTrack true and err "okay"; null
    // info gives false and the failure text.
    if (advertInfo != null) {
      idStr = advertInfo.getId();
      // Tracking is allowed when it is not limited; on failure it stays false.
      allowTrack = !advertInfo.isLimitAdTrackingEnabled();
      errMsg = "okay";
    } else {
      errMsg = "Advert ID lookup failure";
    }

    // Pack result
    JSONObject result = new JSONObject();
    try {
      // JSONObject.put with a null value removes the key, so a failed lookup sends no advertId
      // field at all.
      result.put("advertId", idStr);
      result.put("advertAllowTrack", allowTrack);
      result.put("err", errMsg);
    } catch (JSONException e) {
      Log.w("AAID", "result pack error: " + e.toString());
    }
    String resultSerialized = result.toString();

    // Send result to Unity
    UnityPlayer.UnitySendMessage(gameObjectName, methodName, resultSerialized);
  }

}
