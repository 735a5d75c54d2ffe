package com.cydero.notification.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydero.notification.NotificationUtils;
import com.cydero.unity.CoreMessageBridge;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM messages, queues the data payload for Unity and hands the message to a handler
 * chosen by its "origin" key.
 */
public class FirebaseMessagingServiceProxy extends FirebaseMessagingService {
    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeRemoteNotificationReceived";
    private static boolean isNotificationEnabled = true;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Checked first, so a disabled state drops even null messages without logging.
        if (!isNotificationEnabled)
            return;

        // Verifica se a mensagem está vazia
        if (message == null) {
            Log.w("[NOTIFICATION-SDK]", "Received empty message");
            return;
        }

        // Verifica se o payload está vazio
        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) {
            Log.w("[NOTIFICATION-SDK]", "Received empty payload");
            return;
        }

        // Lê a origem da notificação
        String origin = data.get("origin");

        // Cria um JSON object a partir do mapa de dados da mensagem
        JSONObject jsonObject = new JSONObject(data);

        // Log para depuração
        Log.d("[NOTIFICATION-SDK]", "Message data payload: " + data);

        // Adiciona campos adicionais ao JSON object
        try {
            // If adding these fails, the error is only logged and the payload goes on without the
            // two flags.
            jsonObject.put("notification_type", "remote");
            jsonObject.put("SPLaunchedFromNotification", true);
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]", "Error adding notification_type and SPLaunchedFromNotification to JSON payload:" + e.getMessage());
        }

        // Converte o JSON object para string
        String payload = jsonObject.toString();

        // Obtém o contexto da aplicação
        Context applicationContext = this.getApplicationContext();

        // Verifica se a notificação pode ser recebida
        if (!NotificationUtils.canReceiveNotification(applicationContext, jsonObject)) {
            Log.d("[NOTIFICATION-SDK]", "Notification not created because the notification channel is disabled");
            return;
        }

        // Adiciona eventos para o Unity
        CoreMessageBridge.getInstance().androidMessage("NotificationNativeBridge", HANDLE_NATIVE_NOTIFICATION_RECEIVED, payload);
        // Verifica a origem e chama o método correspondente para tratar a mensagem
        if ("solrolor".equals(origin) || TextUtils.isEmpty(origin)) {
            // An origin of "solrolor", or a missing or empty one, goes to the built-in handler.
            // The Unity event is already queued in either case.
            SolrolorFirebaseMessagingService.onMessageReceived(data, payload, message, applicationContext);
        } else {
            // The origin is non-empty here, which the substring calls in resolveUnknownOrigin
            // need.
            resolveUnknownOrigin(origin, data, payload, message, applicationContext);
        }
    }

    /**
     * Finds a handler by naming convention, so origin "myGame" gives
     * com.cydero.myGame.push.MygameFirebaseMessagingService. Returns false when the class or
     * method is missing or the handler throws.
     */
    public boolean resolveUnknownOrigin(String origin, Map<String, String> data, String payload, RemoteMessage message, Context context) {
        boolean result = false;
        String firstLetter = origin.substring(0, 1).toUpperCase();
        String remain = origin.substring(1).toLowerCase();
        String classString = "com.cydero." + origin + ".push." + firstLetter + remain + "FirebaseMessagingService";
        try {

            Class<?> clazz = Class.forName(classString);

            // The handler must declare a public static onMessageReceived(Map, String,
            // RemoteMessage, Context), since it is invoked with a null target.
            Method method = clazz.getMethod("onMessageReceived", Map.class, String.class, RemoteMessage.class, Context.class);

            if (method != null) {
                method.invoke(null, data, payload, message, context);
                result = true;
            }
        } catch (Throwable e)
        {
            Log.e("[NOTIFICATION-SDK]", "Can't find the origin " + classString + " that can handle it", e);
        }

        return result;
    }
}
