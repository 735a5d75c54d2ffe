/*
 * Wraps one deferred action as a Runnable: the constructor stores an integer kind and an untyped
 * target, and run() switches on kind, casts target to the type that branch expects and calls into
 * it. Most branches hand the target to a single library or app method. A few carry logic inline:
 * activity recreation with a reflective path, emoji font loading with listener callbacks, a view
 * scan that attaches click listeners, and a preferences flush. Three branches route failures to
 * CrashGuard keyed by a class, and skip their work entirely while CrashGuard reports that class
 * disabled.
 */
package app.tasks

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.DispatchTask
import app.emoji.EmojiMetadataHolder
import app.events.EventFlusher
import app.filter.ViewFilter
import app.guard.CrashGuard
import app.locale.TraceCompat
import app.prefs.PrefsWriteState
import app.session.SessionTracker
import app.ui.RootViewFinder
import app.views.ViewClickListener
import app.views.ViewHierarchy
import app.views.ViewScanner
import com.bugsnag.android.AnrPlugin
import com.bugsnag.android.LaunchCrashTracker
import com.bugsnag.android.ndk.NativeBridge
import com.facebook.appevents.FlushReason
import com.facebook.internal.FacebookWebFallbackDialog
import com.facebook.internal.FetchedAppGateKeepersManager
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.FileLruCache
import com.google.common.util.concurrent.ActionRunnable
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.B_2
import com.cydero.core.AndroidProvidersNativeLayer
import com.cydero.core.OnGoogleAdvertisingInfoListener
import com.cydero.core.OnIsEmulatorListener
import com.usercentrics.sdk.ui.banner.UCBannerTransitionImpl
import com.usercentrics.sdk.ui.components.UCControllerId
import com.usercentrics.sdk.ui.secondLayer.UCSecondLayerView
import com.usercentrics.sdk.ui.secondLayer.component.adapters.UCSecondLayerTabsPagerAdapter
import com.usercentrics.sdk.unity.UsercentricsUnityBanner
import java.io.File

/**
 * kind picks the branch in run(), and target must match the type that branch casts to. A
 * mismatched pair fails with ClassCastException only when run() executes, not at construction.
 */
class DeferredTask(val kind: Int, val target: Any?) : Runnable {

    /**
     * Appends every queued part followed by the separator, so the last part is also followed by
     * it: for parts a and b with separator ; the stored value is a;b;. commit() writes
     * synchronously inside the lock, so code that also synchronizes on the queue cannot change it
     * mid-join.
     */
    private fun flushJoinedPrefs() {
        val state = target as PrefsWriteState
        // Joins the queued entries and writes them while holding the queue lock.
        synchronized(state.queue) {
            val editor = state.preferences.edit()
            val sb = StringBuilder()
            for (part in state.queue) {
                sb.append(part).append(state.separator)
            }
            editor.putString(state.key, sb.toString()).commit()
        }
    }


    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as Activity
                // A finishing activity is left alone rather than recreated.
                if (activity.isFinishing) return
                // On SDK 28 and later the platform recreate() is used directly, with no reflective
                // path.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate()
                } else {
                    // api25 is true only on SDK 26 or 27; on those versions, a missing
                    // relaunchMethod leads straight to plain recreate().
                    val api25 = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
                    val relaunch = ActivityRecreator.relaunchMethod
                    if (api25 && relaunch == null) {
                        activity.recreate()
                        return
                    }
                    // When neither fallbackMethod nor fallbackField is available, the reflective
                    // path is skipped in favour of plain recreate().
                    if (ActivityRecreator.fallbackMethod == null &&
                        ActivityRecreator.fallbackField == null
                    ) {
                        activity.recreate()
                        return
                    }
                    // Reflection-based recreation; falls back to a plain recreate() on any failure.
                    val recreated = try {
                        // tokenField is read only when instanceField yields a non-null value.
                        // Either read returning null makes the result false, which leads to the
                        // plain recreate() below.
                        val token = ActivityRecreator.instanceField.get(activity)
                        val instance = if (token != null) ActivityRecreator.tokenField.get(activity) else null
                        if (token == null || instance == null) {
                            false
                        } else {
                            val app = activity.application
                            // The lifecycle callbacks are registered and the kind 1 ActionRunnable
                            // is queued on the main handler before the recreation call runs.
                            val callbacks = ActivityLifecycleListener(activity)
                            app.registerActivityLifecycleCallbacks(callbacks)
                            val handler = ActivityRecreator.mainHandler
                            handler.post(ActionRunnable(1, callbacks, token))
                            try {
                                // On SDK 26 or 27 the relaunch method is invoked reflectively on
                                // instance with token and fixed null, zero and false arguments. On
                                // other versions below 28, recreate() is called while the
                                // callbacks are registered.
                                if (api25) {
                                    relaunch!!.invoke(instance, token, null, null, 0, false, null, null, false, false)
                                } else {
                                    activity.recreate()
                                }
                            } finally {
                                // This post sits in finally, so the kind 2 ActionRunnable with the
                                // application and callbacks is queued even when the call above
                                // throws. That throw still escapes to the outer catch.
                                handler.post(ActionRunnable(2, app, callbacks))
                            }
                            // true only means the recreation call returned without throwing; any
                            // Throwable, including reflection failures, gives false.
                            true
                        }
                    } catch (_: Throwable) {
                        false
                    }
                    // A false result, from either a null read or a caught Throwable, falls back to
                    // plain recreate().
                    if (!recreated) {
                        activity.recreate()
                    }
                }
            }

            1 -> {
                (target as NativeBridge).refreshSymbolTable()
            }

            2 -> {
                val reason = target as FlushReason
                // The flush is skipped while CrashGuard reports EventFlusher disabled. Any
                // Throwable from it goes to CrashGuard.handleError with the same class key instead
                // of propagating.
                if (!CrashGuard.isDisabled(EventFlusher::class.java)) {
                    try {
                        EventFlusher.flush(reason)
                    } catch (t: Throwable) {
                        CrashGuard.handleError(EventFlusher::class.java, t)
                    }
                }
            }

            3 -> {
                val tracker = target as SessionTracker
                // Same guard pattern as kind 2, keyed by SessionTracker.
                if (!CrashGuard.isDisabled(SessionTracker::class.java)) {
                    try {
                        tracker.endSession()
                    } catch (t: Throwable) {
                        CrashGuard.handleError(SessionTracker::class.java, t)
                    }
                }
            }

            4 -> {
                AndroidProvidersNativeLayer.d(target as OnIsEmulatorListener)
            }

            5 -> {
                AndroidProvidersNativeLayer.a(target as OnGoogleAdvertisingInfoListener)
            }

            6 -> {
                (target as ComponentActivity).invalidateMenu()
            }

            7 -> {
                androidx.activity.g_2.a(target as androidx.activity.g_2)
            }

            8 -> {
                (target as OnBackPressedDispatcher).b()
            }

            9 -> {
                (target as Toolbar).invalidateMenu()
            }

            10 -> {
                val loader = target as androidx.emoji2.text.n_2
                // Nothing is loaded when loader.h is null at the start. This check holds loader.d,
                // the same lock every later read of loader.h takes.
                synchronized(loader.d) {
                    if (loader.h == null) return
                }
                try {
                    val result = loader.c()
                    val statusCode = result.statusCode
                    if (statusCode == 2) {
                        // Only acquires and releases the loader lock.
                        synchronized(loader.d) {}
                    }
                    // Any status other than 0 aborts: a status of 1 throws with the message
                    // fetchFonts result is not OK. (1), and the catch below passes that exception
                    // to onFailed.
                    if (statusCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. (" + statusCode + ")")
                    }
                    // Two trace sections nest here, the outer around the typeface build and the
                    // inner around metadata creation. Each endSection sits in a finally, so both
                    // close, inner first, even when a step throws.
                    val holder = try {
                        TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = androidx.core.graphics.g_2.a.g(loader.a_3, arrayOf(result), 0)
                        val cacheBytes = kotlin.io.i_2.p(loader.a_3, result.path)
                        // A null typeface or null cache bytes throws, which reaches the same
                        // failure path as a bad status.
                        if (cacheBytes == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            TraceCompat.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadataHolder(typeface, kotlin.collections.i_2.w(cacheBytes))
                        } finally {
                            TraceCompat.endSection()
                        }
                    } finally {
                        TraceCompat.endSection()
                    }
                    // loader.h is read again under loader.d at notify time. If it is null then,
                    // the loaded holder gets no callback, and loader.b() still runs.
                    synchronized(loader.d) {
                        val l = loader.h
                        if (l != null) {
                            l.onLoaded(holder)
                        }
                    }
                    loader.b()
                } catch (cause: Throwable) {
                    // Any Throwable from fetching, building or notifying lands here. onFailed runs
                    // only if loader.h is non-null, and loader.b() is called on this path as well
                    // as on the success path.
                    synchronized(loader.d) {
                        val l = loader.h
                        if (l != null) l.onFailed(cause)
                    }
                    loader.b()
                }
            }

            11 -> {
                val scanner = target as ViewScanner
                // Guarded by CrashGuard keyed by ViewScanner. Exceptions from the scan are
                // swallowed by the inner catch, so only other Throwables reach handleError.
                if (!CrashGuard.isDisabled(ViewScanner::class.java)) {
                    try {
                        val ref = scanner.activityRef
                        try {
                            // activityRef is read twice, once to find the root view and once for
                            // the activity name. Both results must be non-null before any node is
                            // visited.
                            val rootView = RootViewFinder.findRootView(ref.get() as Activity?)
                            val rootActivity = ref.get() as Activity?
                            if (rootView != null && rootActivity != null) {
                                for (node in ViewHierarchy.collectChildren(rootView)) {
                                    // Nodes that ViewFilter excludes are skipped before their
                                    // description is built.
                                    if (ViewFilter.isExcluded(node)) continue
                                    val text = ViewHierarchy.describe(node)
                                    // Only descriptions of 1 to 300 characters get a listener, so
                                    // a 0-length or a 301-character description is skipped. The
                                    // listener receives the root view and the activity's
                                    // localClassName.
                                    if (text.length > 0 && text.length <= 300) {
                                        ViewClickListener.attach(
                                            node, rootView, rootActivity.localClassName
                                        )
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                    } catch (t: Throwable) {
                        CrashGuard.handleError(ViewScanner::class.java, t)
                    }
                }
            }

            12 -> {
                AnrPlugin.a(target as AnrPlugin)
            }

            13 -> {
                LaunchCrashTracker.a(target as LaunchCrashTracker)
            }

            14 -> {
                FacebookWebFallbackDialog.d(target as FacebookWebFallbackDialog)
            }

            15 -> {
                FetchedAppGateKeepersManager.a(target as FetchedAppGateKeepersManager.Callback)
            }

            16 -> {
                FetchedAppSettingsManager.c(target as FetchedAppSettingsManager.FetchedAppSettingsCallback)
            }

            17 -> {
                @Suppress("UNCHECKED_CAST")
                FileLruCache.b(target as Array<File>)
            }

            18 -> {
                FileLruCache.a(target as FileLruCache)
            }

            19 -> {
                // The worker is wrapped in DispatchTask kind 6 and passed to f on its cast d
                // field.
                val b1Worker = target as com.google.android.datatransport.runtime.scheduling.jobscheduling.i_2
                (b1Worker.d as com.google.android.datatransport.runtime.scheduling.persistence.h_2).f(
                    DispatchTask(6, b1Worker)
                )
            }

            20 -> {
                (target as FirebaseInstallations).a(false)
            }

            21 -> {
                flushJoinedPrefs()
            }

            22 -> {
                val envelope = target as B_2
                // Logs a warning naming the action of envelope.a, then completes envelope.b with
                // null. trySetResult leaves an already completed task unchanged rather than
                // throwing.
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + envelope.a.action + " finishing."
                )
                envelope.b.trySetResult(null)
            }

            23 -> {
                UCBannerTransitionImpl.a(target as UCBannerTransitionImpl)
            }

            24 -> {
                UCControllerId.d(target as UCControllerId)
            }

            25 -> {
                UCSecondLayerView.d(target as UCSecondLayerView)
            }

            26 -> {
                UCSecondLayerTabsPagerAdapter.a(target as RecyclerView)
            }

            else -> {
                // Every kind not matched above, including negative values and values of 27 or
                // more, reaches this branch, so target must then be a no-argument function.
                @Suppress("UNCHECKED_CAST")
                UsercentricsUnityBanner.a(target as () -> Unit)
            }
        }
    }

}
