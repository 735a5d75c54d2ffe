/*
 * Packs many small deferred actions into one Runnable type: a caller picks an action with the
 * integer kind and supplies two objects, which run() casts to the types that action needs. The
 * actions include delivering a future's outcome to a callback, handing work to executors or
 * queues, draining task queues, sending requests and events, and notifying observers. Instances
 * share no state with each other; each action touches only the objects in b and c and the state
 * those objects carry. Any kind without its own case, including a negative one, takes the default
 * path, which treats c as an HSEventProxy and b as a message string.
 */
package com.google.common.util.concurrent;

import app.tasks.ActivityLifecycleListener;
import app.tasks.ActivityRecreator;

import base.ToStringHelper;
import base.ValueHolder;
import base.WorkSpecItem;

import app.compat.CompatWrapper;

import app.font.FontResultConsumer;

import dispatch.DispatchedTaskQueue;

import font.FontRetrievalCallback;

import android.app.Application;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.adjust.sdk.scheduler.AsyncTaskExecutor;
import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.activities.HSMainActivity;
import com.helpshift.attachment.WebviewAttachmentCallback;
import com.helpshift.attachment.WebviewAttachmentCallbackProxy;
import com.helpshift.chat.HSEventProxy;
import com.helpshift.concurrency.HSThreadingService;
import com.helpshift.core.HSContext;
import com.helpshift.faq.HSHelpcenterFragment;
import com.helpshift.log.HSLogger;
import com.helpshift.network.HSRequestData;
import com.helpshift.network.POSTNetwork;
import com.helpshift.notification.HSNotificationManager;
import com.helpshift.notification.RequestUnreadMessageCountHandler;
import com.helpshift.user.UpdatePushSyncStatus;
import com.helpshift.user.UserManager;
import com.helpshift.util.ViewUtil;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.i_2;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.n_2;
import kotlinx.coroutines.q_2;

import observer.Observer;

import scheduling.WorkScheduler;

import service.PreferencesStore;
import service.ServiceConnectionHolder;

import state.ValueSource;

import sync.Releasable;

import text.StringFormat;

import work.ConstraintsUnmetSignal;
import work.WorkLogger;

/**
 * A single Runnable whose action is chosen by kind; b and c hold the objects for that action and
 * are cast to the types each kind expects.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the action run() performs and never changes after construction, so running the same
     * instance twice repeats the same action.
     */
    public final int kind;
    /**
     * Not final because kind 19 replaces it with each task it pulls from the queue, so after such
     * a run it holds the last task taken, not the one passed in.
     */
    public Object b;
    public final Object c;

    /**
     * Stores the operands without any cast or null check, so operands of the wrong type for the
     * kind fail with ClassCastException only when run() is called.
     */
    public ActionRunnable(int kind, Object payload, Object task) {
        this.kind = kind;
        this.b = payload;
        this.c = task;
    }

    // Same as above with the two objects given in reverse order; the flag only selects this overload.
    public ActionRunnable(int kind, Object task, Object payload, boolean swapped) {
        this.kind = kind;
        this.c = task;
        this.b = payload;
    }

    @Override
    public final void run() {
        // Each case casts b and c on its own terms, so the same object can be a payload in one
        // kind and the receiver in another.
        switch (this.kind) {
            case 0: {
                final FutureCallback callback = (FutureCallback)this.c;
                final ListenableFuture future = (ListenableFuture)this.b;
                final Object value;
                try {
                    // The value is passed to onSuccess only after the try block, so an exception
                    // thrown by the callback's own onSuccess is not caught and turned into a
                    // failure report.
                    value = i_2.k(future);
                }
                catch (final ExecutionException ex) {
                    // The wrapper is stripped so the callback sees the exception the future failed
                    // with; a future that failed with an IOException reaches onFailure as that
                    // IOException, not as an ExecutionException.
                    final Throwable cause = ex.getCause();
                    callback.onFailure(cause);
                    break;
                }
                catch (final RuntimeException | Error runtimeException) {
                    // Unchecked exceptions and errors go to onFailure as they are instead of
                    // escaping run().
                    final Throwable t = (Throwable)runtimeException;
                    callback.onFailure(t);
                    break;
                }
                callback.onSuccess(value);
                break;
            }
            // c is assigned without a cast, so any object, null included, becomes the listener's
            // current activity.
            case 1:
                ((ActivityLifecycleListener)this.b).currentActivity = this.c;
                break;
            // Detaches the listener in c from the Application in b, so it stops receiving
            // lifecycle callbacks from then on.
            case 2:
                ((Application)this.b).unregisterActivityLifecycleCallbacks((ActivityLifecycleListener)this.c);
                break;
            case 3:
                try {
                    // Uses the method that takes a reason string when it is available and falls
                    // back to the signature without one; either way b is the object it is invoked
                    // on, c the first argument and false the second.
                    final Method m = ActivityRecreator.performStopWithReason;
                    final Object receiver = this.c;
                    final Object payload = this.b;
                    if (m != null) {
                        m.invoke(payload, receiver, false, "AppCompat recreation");
                        return;
                    }
                    ActivityRecreator.performStop.invoke(payload, receiver, false);
                    return;
                }
                catch (final RuntimeException ex2) {
                    // Only a plain "Unable to stop" failure is passed on; other runtime errors are ignored.
                    if (ex2.getClass() == RuntimeException.class) {
                        final String message = ex2.getMessage();
                        if (message != null && message.startsWith("Unable to stop")) {
                            throw ex2;
                        }
                    }
                    return;
                }
                catch (final Throwable t3) {
                    // Checked failures from invoke, including an InvocationTargetException that
                    // wraps an error raised by the stop method itself, are logged and swallowed.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t3);
                    return;
                }
            // The Runnable in b is passed to submit on the service's member c instead of running
            // on the current thread.
            case 4: {
                ((HSThreadingService)this.c).c.submit((Runnable)this.b);
                break;
            }
            case 5: {
                // The finally makes release() run even when the task throws, and that exception
                // still propagates out of run() afterwards.
                final Releasable releasable = (Releasable)this.b;
                try {
                    ((Runnable)this.c).run();
                }
                finally {
                    releasable.release();
                }
                break;
            }
            case 6: {
                final HSHelpcenterFragment fragment = (HSHelpcenterFragment)this.c;
                // A null webview is only logged; the script text in b is dropped, not kept for
                // later.
                if (fragment.a_3 == null) {
                    HSLogger.d("HelpCenter", "error callHelpcenterApi, webview is null");
                    break;
                }
                final String content = (String)this.b;
                HSLogger.d("HelpCenter", "Executing command: " + content);
                ViewUtil.callJavascriptCode(fragment.a_3, content, null);
                break;
            }
            case 7: {
                final ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker)this.c;
                // The read of h and the call on i both happen while holding the monitor of g, so
                // code that synchronizes on g cannot change h in between.
                synchronized (constraintTrackingWorker.g) {
                    if (constraintTrackingWorker.h) {
                        ((ConstraintTrackingWorker)this.c).i.j(new ConstraintsUnmetSignal());
                    }
                    else {
                        ((ConstraintTrackingWorker)this.c).i.l((ListenableFuture)this.b);
                    }
                }
                break;
            }
            case 8: {
                ((AsyncTaskExecutor)((ExecutorHolder)this.c).executor).onPostExecute(this.b);
                break;
            }
            case 9: {
                final SingleThreadCachedScheduler scheduler = (SingleThreadCachedScheduler)this.c;
                // The first task runs before the queue lock is taken, so it never waits on threads
                // that are adding work.
                scheduler.tryExecuteRunnable((Runnable)this.b);
                // Keep draining queued tasks on this thread until the queue is empty or torn down.
                while (true) {
                    final Runnable runnable2;
                    synchronized (scheduler.queue) {
                        // Teardown returns with isThreadProcessing left as it is; only the
                        // empty-queue exit sets it to false.
                        if (scheduler.isTeardown) {
                            return;
                        }
                        if (scheduler.queue.isEmpty()) {
                            scheduler.isThreadProcessing = false;
                            return;
                        }
                        // Tasks are taken from the front of the list under the lock but run
                        // outside it, so tasks added meanwhile are picked up in insertion order on
                        // later passes.
                        runnable2 = (Runnable)scheduler.queue.get(0);
                        scheduler.queue.remove(0);
                    }
                    scheduler.tryExecuteRunnable(runnable2);
                }
            }
            case 10: {
                HSNotificationManager.a((HSNotificationManager)this.c, (String)this.b, HSMainActivity.class);
                break;
            }
            case 11: {
                final String str = (String)this.b;
                final RequestUnreadMessageCountHandler requestUnreadMessageCountHandler = (RequestUnreadMessageCountHandler)this.c;
                try {
                    // The flag for str is created on first use, set to true while the request runs
                    // and reset in finally, so it reads true only while a request for that key is
                    // in progress.
                    if (!requestUnreadMessageCountHandler.f.containsKey(str)) {
                        requestUnreadMessageCountHandler.f.put(str, new AtomicBoolean(false));
                    }
                    ((AtomicBoolean)requestUnreadMessageCountHandler.f.get(str)).compareAndSet(false, true);
                    final int execute = requestUnreadMessageCountHandler.b.execute("sdkx_request_unread_message_count", str);
                    // Only a 2xx status counts as a fresh fetch: 200 or 204 give fromCache false,
                    // while 304 or 500 give true; either way the count sent is read from c after
                    // the request.
                    final boolean b = execute >= HttpURLConnection.HTTP_OK && execute < HttpURLConnection.HTTP_MULT_CHOICE;
                    final HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("count", requestUnreadMessageCountHandler.c.getUnreadNotificationCount());
                    hashMap.put("fromCache", !b);
                    requestUnreadMessageCountHandler.d.sendEvent("receivedUnreadMessageCount", hashMap);
                }
                catch (final Exception ex3) {
                    // An exception stops the handler before sendEvent, so listeners get no
                    // receivedUnreadMessageCount event for that call.
                    HSLogger.e("rqUnrdCntHdlr", "Error in fetching unread count from remote", ex3);
                }
                finally {
                    ((AtomicBoolean)requestUnreadMessageCountHandler.f.get(str)).set(false);
                }
                break;
            }
            case 12: {
                // The delegate is read from the wrapper when this runs, so if it is null by then
                // the typeface in c is dropped without any log.
                final FontRetrievalCallback fontRetrievalCallback = (FontRetrievalCallback)((CompatWrapper)this.b).delegate;
                if (fontRetrievalCallback != null) {
                    fontRetrievalCallback.onFontRetrieved((Typeface)this.c);
                    break;
                }
                break;
            }
            case 13: {
                ((FontResultConsumer)this.b).accept(this.c);
                break;
            }
            case 14: {
                final UserManager userManager = (UserManager)this.c;
                // The execute call on f with the sdkx_register_push_token key happens on every
                // run; the backend registration below happens only when shouldPoll() returns true,
                // and its outcome goes to UpdatePushSyncStatus.
                userManager.f.execute("sdkx_register_push_token", UserManager.e(userManager.m));
                if (userManager.shouldPoll()) {
                    final Map<String, String> userSchema = userManager.getActiveUserDataForNetworkCall();
                    final UpdatePushSyncStatus updatePushSyncStatus = new UpdatePushSyncStatus(userManager);
                    final String s = (String)this.b;
                    userManager.c.registerPushTokenWithBackend(userManager, s, userSchema, updatePushSyncStatus);
                    break;
                }
                break;
            }
            case 15: {
                // Request errors are logged and swallowed here, so run() returns normally whether
                // or not the logout request succeeded.
                try {
                    ((POSTNetwork)this.b).makeRequest((HSRequestData)this.c);
                }
                catch (final Exception ex4) {
                    HSLogger.e("UsrMngr", "Netowrk Error in logging out user", ex4);
                }
                break;
            }
            case 16: {
                try {
                    // Any Throwable, including a failed cast of b to IBinder or a rejected offer,
                    // is caught and only its class name is logged.
                    Log.d("PPSSerivceConnection", "onServiceConnected " + System.currentTimeMillis());
                    ((ServiceConnectionHolder)this.c).binderQueue.offer((IBinder)this.b);
                }
                catch (final Throwable t4) {
                    Log.w("PPSSerivceConnection", "onServiceConnected  ".concat(t4.getClass().getSimpleName()));
                }
                break;
            }
            case 17: {
                final PreferencesStore preferencesStore = (PreferencesStore)this.b;
                final String s2 = (String)this.c;
                // The write happens under the store's lock and uses apply(), which updates the
                // in-memory preferences at once and writes to disk in the background.
                synchronized (preferencesStore.lock) {
                    preferencesStore.preferences.edit().putString("read_second_chapter", s2).apply();
                }
                break;
            }
            case 18: {
                final WorkLogger instance = WorkLogger.getInstance();
                final String tag = WorkScheduler.TAG;
                // The item from b is wrapped in a one-element array because schedule takes an
                // array, and its id is logged before scheduling.
                final WorkSpecItem[] workSpecItems = new WorkSpecItem[1];
                final WorkSpecItem workSpecItem = (WorkSpecItem)this.b;
                final String id = workSpecItem.id;
                workSpecItems[0] = workSpecItem;
                instance.debug(tag, StringFormat.format("Scheduling work ", id));
                ((WorkScheduler)this.c).scheduler.schedule(workSpecItems);
                break;
            }
            case 19: {
                final DispatchedTaskQueue dispatchedTaskQueue = (DispatchedTaskQueue)this.c;
                // n counts the tasks run in this pass; an exception from a task goes to q_2.f with
                // an empty coroutine context instead of ending the loop, so later tasks still run.
                int n = 0;
                while (true) {
                    try {
                        ((Runnable)this.b).run();
                    }
                    catch (final Throwable t8) {
                        q_2.f(EmptyCoroutineContext.a, t8);
                    }
                    ++n;
                    final Runnable next = dispatchedTaskQueue.pollTask();
                    if (next == null) {
                        return;
                    }
                    // Keeping the next task in b means that if the loop gives way below, this same
                    // object can be dispatched again and resume with that task.
                    this.b = next;
                    // The first 16 tasks run back to back; because n keeps growing past 16, the
                    // check below then repeats before every further task, not just once.
                    if (n < 16) {
                        continue;
                    }
                    // After 16 tasks in a row, hand this runner back to the dispatcher if it asks for it.
                    final n_2 handler = ((DispatchedTaskQueue)this.c).dispatcher;
                    if (handler.i()) {
                        // When i() returns true, f receives the queue and this runner, with b
                        // already holding the next task that has not run, and this thread stops
                        // draining.
                        handler.f(dispatchedTaskQueue, this);
                        return;
                    }
                }
            }
            case 20: {
                final HSContext hsContext = (HSContext)this.b;
                // The unread push count goes up by one only while the webchat UI is closed; the
                // notification is shown either way, using the alert entry from the map in c, which
                // is null when that key is absent.
                if (!hsContext.isWebchatUIOpen()) {
                    hsContext.getUserManager().updatePushUnreadCountBy(1);
                }
                hsContext.getNotificationManager().showNotification((String)((Map)this.c).get("alert"), true);
                break;
            }
            case 21: {
                // The callback is read through a.get() at run time; if that yields null, the
                // webview in b is not added anywhere.
                final WebviewAttachmentCallback webviewAttachmentCallback = (WebviewAttachmentCallback)((WebviewAttachmentCallbackProxy)this.c).a.get();
                if (webviewAttachmentCallback != null) {
                    webviewAttachmentCallback.addWebviewToCurrentUI((WebView)this.b);
                    break;
                }
                break;
            }
            case 22: {
                final ArrayList observers = (ArrayList)this.b;
                // The size is read once before the loop, so observers appended to the list during
                // notification are not called in this pass.
                final int size = observers.size();
                int i = 0;
                while (i < size) {
                    final Observer observer = (Observer)observers.get(i);
                    i++;
                    // currentValue is read again for each observer, so an earlier observer that
                    // changes the source passes the newer value to later ones; each observer's
                    // lastValue is set before its onChanged runs.
                    final Object value2 = ((ValueSource)this.c).currentValue;
                    observer.lastValue = value2;
                    observer.onChanged(observer.observedSource, value2);
                }
                break;
            }
            default: {
                final HSEventProxy eventProxy = (HSEventProxy)this.c;
                // When a is null the message is ignored; only the two exact strings map to
                // specific reasons, and any other text, null included, reports UNKNOWN.
                if (eventProxy.a != null) {
                    HelpshiftAuthenticationFailureReason reason = HelpshiftAuthenticationFailureReason.UNKNOWN;
                    final String s3 = (String)this.b;
                    if ("missing user auth token".equals(s3)) {
                        reason = HelpshiftAuthenticationFailureReason.REASON_AUTH_TOKEN_NOT_PROVIDED;
                    }
                    else if ("invalid user auth token".equals(s3)) {
                        reason = HelpshiftAuthenticationFailureReason.REASON_INVALID_AUTH_TOKEN;
                    }
                    eventProxy.a.onUserAuthenticationFailure(reason);
                    break;
                }
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Only kind 0 gets a descriptive form; every other kind uses Object's default string.
        switch (this.kind) {
            default: {
                return super.toString();
            }
            case 0: {
                // Appends the callback as an unnamed value to the helper's chain.
                final ToStringHelper helper = new ToStringHelper(ActionRunnable.class.getSimpleName());
                final ValueHolder valueHolder = new ValueHolder(18);
                ((ValueHolder)helper.holderTail).next = valueHolder;
                // Moving the tail to the new holder keeps the chain appendable after it; the
                // future in b does not appear in the output.
                helper.holderTail = valueHolder;
                valueHolder.value = (FutureCallback)this.c;
                return helper.toString();
            }
        }
    }
}
