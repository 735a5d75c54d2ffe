package com.cydero.unity;

import com.cydero.utils.UnityEventDispatcher;
import com.cydero.utils.UnityEventDispatcherController;

/**
 * Bridge for sending messages from Android to Unity.
 *
 */
public abstract class AndroidMessageBridge {
    /** The event dispatcher used to send messages to Unity. */
    private final UnityEventDispatcher<AndroidMessage> androidMessageDispatcher;

    /**
     * The dispatcher is given isInterfaceSet as its readiness check next to the delivery callback.
     * sendPendingMessages asks it to retry.
     */
    public AndroidMessageBridge() {
        androidMessageDispatcher = UnityEventDispatcherController.getSharedController().createDispatcher(
            AndroidMessageBridge::deliverToInterface,
            AndroidMessageBridge::isInterfaceSet,
            "AndroidMessageBridge"
        );
    }

    /**
     * Sends a message to Unity.
     *
     * @param gameObject - The game object field in the message.
     * @param method - The method field in the message.
     * @param message - The message body.
     */
    public void androidMessage(String gameObject, String method, String message) {
        AndroidMessage eventParams = new AndroidMessage(gameObject, method, message);
        androidMessageDispatcher.dispatch(eventParams);
    }

    /**
     * Convenience method to send any pending Android->Unity messages.
     */
    public void sendPendingMessages() {
        androidMessageDispatcher.tryDispatchPendingEvents();
    }

    /**
     * Sets an implementation of the interface.  This will be the code that receives any of these messages.
     *
     * @param implementation - The interface implementation.
     */
    public static void setInterfaceImplementation(IAndroidMessage implementation) {
        // Static, so one implementation serves every bridge instance, including CoreMessageBridge.
        // Passing null makes isInterfaceSet false again.
        androidMessageInterface = implementation;
    }

    /** An encapsulation of everything needed to call the android message interface. */
    public static class AndroidMessage {
        private final String gameObject;
        private final String method;
        private final String message;

        public AndroidMessage(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }
    }

    //region Forwarding From Message Bridge To Interface

    private static void deliverToInterface(AndroidMessage eventParams) {
        // Dereferences the static interface directly, so it relies on isInterfaceSet having
        // returned true.
        androidMessageInterface.AndroidMessage(eventParams.gameObject, eventParams.method, eventParams.message);
    }

    //endregion Forwarding From Message Bridge To Interface

    //region Interface Conditions

    private static Boolean isInterfaceSet() {
        return androidMessageInterface != null;
    }

    //endregion Interface Conditions

    /** The interface that receives messages from this bridge. */
    private static IAndroidMessage androidMessageInterface;
}
