package com.cydero.unity;

import com.cydero.utils.UnityEventDispatcher;
import com.cydero.utils.UnityEventDispatcherController;

/**
 * Bridge for sending core messages from Android to Unity.
 *
 * Any core functionality that needs to go up to Unity should go through here.  Any other
 * functionality should go into the AndroidMessageBridge class.
 */
public final class CoreMessageBridge extends AndroidMessageBridge {
    /**
     * Created lazily on the first getInstance call.
     */
    private static volatile CoreMessageBridge instance = null;

    /** The event dispatcher used to send emulator check messages to Unity. */
    private final UnityEventDispatcher<Boolean> emulatorCheckDispatcher;

    /** The event dispatcher used to send open URL messages to Unity. */
    private final UnityEventDispatcher<String> openUrlDispatcher;

    /** The event dispatcher used to send onPermissionDenied messages to Unity. */
    private final UnityEventDispatcher<String> permissionDeniedDispatcher;

    /** The event dispatcher used to send onPermissionDeniedShowRationale messages to Unity. */
    private final UnityEventDispatcher<String> permissionDeniedShowRationaleDispatcher;

    /** The event dispatcher used to send onPermissionGranted messages to Unity. */
    private final UnityEventDispatcher<String> permissionGrantedDispatcher;

    /** The event dispatcher used to send trim memory messages to Unity. */
    private final UnityEventDispatcher<Integer> trimMessageDispatcher;

    public CoreMessageBridge() {
        super();

        // The superclass constructor has already registered the generic AndroidMessage dispatcher
        // on this same shared controller.
        UnityEventDispatcherController sharedController = UnityEventDispatcherController.getSharedController();

        // Each core message type gets its own dispatcher and readiness check. Every type must also
        // be added to sendPendingMessages.
        openUrlDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardOpenUrl,
            CoreMessageBridge::isOpenUrlCoreAvailable,
            "OpenUrlDispatcher"
        );

        trimMessageDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardTrimMessage,
            CoreMessageBridge::isTrimCoreAvailable,
            "TrimMessageDispatcher"
        );

        permissionGrantedDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardPermissionGranted,
            CoreMessageBridge::isPermissionGrantedCoreAvailable,
            "PermissionGrantedDispatcher"
        );

        permissionDeniedShowRationaleDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardPermissionDeniedShowRationale,
            CoreMessageBridge::isPermissionRationaleCoreAvailable,
            "PermissionDeniedShowRationaleDispatcher"
        );

        permissionDeniedDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardPermissionDenied,
            CoreMessageBridge::isPermissionDeniedCoreAvailable,
            "PermissionDeniedDispatcher"
        );

        emulatorCheckDispatcher = sharedController.createDispatcher(
            CoreMessageBridge::forwardEmulatorCheck,
            CoreMessageBridge::isEmulatorCheckCoreAvailable,
            "EmulatorCheckDispatcher"
        );

    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return Singleton message bridge instance.
     */
    public static synchronized CoreMessageBridge getInstance() {
        // synchronized makes concurrent first calls share one instance, so the dispatchers are
        // created only once.
        if (instance == null) {
            instance = new CoreMessageBridge();
        }
        return instance;
    }

    public void androidTrimMessage(int trimLevel) {
        // The int is autoboxed to Integer for the generic dispatcher and unboxed again in
        // forwardTrimMessage.
        trimMessageDispatcher.dispatch(trimLevel);
    }

    public void handleNativeOpenUrl(String url) {
        openUrlDispatcher.dispatch(url);
    }

    public void onEmulatorCheckNative(Boolean isEmulator) {
        emulatorCheckDispatcher.dispatch(isEmulator);
    }

    public void onPermissionDenied(String permission) {
        permissionDeniedDispatcher.dispatch(permission);
    }

    public void onPermissionDeniedShowRationale(String permission) {
        permissionDeniedShowRationaleDispatcher.dispatch(permission);
    }

    public void onPermissionGranted(String permission) {
        permissionGrantedDispatcher.dispatch(permission);
    }

    /**
     * Sets an implementation of the interface.  This will be the code that receives any of these messages.
     *
     * @param implementation - The interface implementation.
     */
    public static void setInterfaceImplementation(ICoreAndroidMessage implementation) {
        // The same object is registered with the base bridge, so one implementation receives both
        // generic and core messages. The call compiles only because ICoreAndroidMessage is an
        // IAndroidMessage.
        AndroidMessageBridge.setInterfaceImplementation(implementation);
        // Static and shared by all instances. Null makes every core condition false again.
        coreAndroidMessage = implementation;
    }

    /**
     * Convenience method to send any pending Android->Unity messages.
     */
    @Override
    public void sendPendingMessages() {
        // Generic messages are retried first. The core types follow in this fixed order.
        super.sendPendingMessages();

        openUrlDispatcher.tryDispatchPendingEvents();
        trimMessageDispatcher.tryDispatchPendingEvents();
        permissionGrantedDispatcher.tryDispatchPendingEvents();
        permissionDeniedShowRationaleDispatcher.tryDispatchPendingEvents();
        permissionDeniedDispatcher.tryDispatchPendingEvents();
        emulatorCheckDispatcher.tryDispatchPendingEvents();
    }

    //region Core Conditions

    private static Boolean isTrimCoreAvailable() { return coreAndroidMessage != null; }

    /**
     * Every core condition tests the same field, so all core dispatchers become ready together
     * once setInterfaceImplementation runs.
     */
    private static Boolean isPermissionDeniedCoreAvailable() { return coreAndroidMessage != null; }

    private static Boolean isOpenUrlCoreAvailable() { return coreAndroidMessage != null; }

    private static Boolean isPermissionRationaleCoreAvailable() { return coreAndroidMessage != null; }

    private static Boolean isPermissionGrantedCoreAvailable() { return coreAndroidMessage != null; }

    private static Boolean isEmulatorCheckCoreAvailable() { return coreAndroidMessage != null; }

    //endregion Core Conditions

    //region Forwarding Core Messages to Interface

    private static void forwardTrimMessage(Integer trimLevel) {
        // Every forwarder dereferences coreAndroidMessage directly and relies on its matching
        // condition having returned true.
        coreAndroidMessage.AndroidTrimMessage(trimLevel);
    }

    private static void forwardPermissionDenied(String message) {
        coreAndroidMessage.OnPermissionDenied(message);
    }

    private static void forwardOpenUrl(String url) {
        coreAndroidMessage.HandleNativeOpenUrl(url);
    }

    private static void forwardPermissionDeniedShowRationale(String message) {
        coreAndroidMessage.OnPermissionDeniedShowRationale(message);
    }

    private static void forwardPermissionGranted(String message) {
        coreAndroidMessage.OnPermissionGranted(message);
    }

    private static void forwardEmulatorCheck(Boolean isEmulator) {
        coreAndroidMessage.OnEmulatorCheckNative(isEmulator);
    }

    //endregion Forwarding Core Messages to Interface

    /** The interface that receives messages from this bridge. */
    private static ICoreAndroidMessage coreAndroidMessage;
}
