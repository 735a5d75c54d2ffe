/*
 * Adapts one object to many unrelated callback and wrapper interfaces by storing it in delegate
 * and tagging its role with kind. Each secondary constructor fixes kind and builds or stores the
 * matching delegate, sometimes choosing an implementation by SDK level. Every overridden method
 * casts delegate to the type it expects, so calling a method outside the instance's role fails
 * with ClassCastException. Only toString reads kind; the other methods depend on the caller
 * pairing each method with the constructor that set up the right delegate.
 */
package app.compat

import app.accessibility.ViewActionListener
import app.accessibility.ViewActionParams
import app.inputmethod.InputContentInfoApi25Impl
import app.lifecycle.ActivityRecreateCompat
import app.locale.LocaleChangeListener
import app.social.callbacks.SocialCallback
import app.support.ToStringHelper
import app.support.ValueHolder
import app.text.TextViewHelper
import app.viewmodel.MutableCreationExtras
import app.viewmodel.ViewModelInitializer

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.view.menu.g_2
import androidx.appcompat.view.menu.m_2
import androidx.appcompat.view.menu.o_2
import androidx.appcompat.widget.C0_2
import androidx.core.view.C_2
import androidx.core.view.E_2
import androidx.core.view.e_2
import androidx.core.view.f
import androidx.core.view.h_2
import androidx.core.view.i_2
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.J_2
import androidx.lifecycle.ViewModelProvider
import androidx.media.AudioAttributesImpl
import androidx.media.AudioAttributesImplApi21
import androidx.transition.Transition

import com.helpshift.HelpshiftUserLoginEventsListener
import com.helpshift.core.HSContext
import com.helpshift.poller.PollFunction
import com.helpshift.unityproxy.HelpshiftLoginEventDelegate
import com.helpshift.util.JsonUtils
import com.helpshift.util.Utils

import java.net.URLEncoder
import java.util.Collections
import java.util.Locale

/**
 * Multi-purpose adapter: [kind] tells which role [delegate] plays.
 */
class CompatWrapper @JvmOverloads constructor(
    val kind: Int,
    var delegate: Any? = null)
    : PollFunction, HelpshiftUserLoginEventsListener,
    SocialCallback, ViewActionListener,
    ViewModelProvider.Factory, C0_2, f, h_2,
        LocaleChangeListener, com.facebook.login.y_2,
        com.google.android.datatransport.runtime.dagger.internal.b_2{

    companion object {
        /**
         * Wraps a platform CollectionInfo; the parameters arrive with selectionMode before
         * hierarchical, but obtain takes hierarchical third, so they are reordered here.
         */
        @JvmStatic
        fun collectionInfo(rowCount: Int, columnCount: Int, selectionMode: Int, hierarchical: Boolean): CompatWrapper =
            CompatWrapper(3, AccessibilityNodeInfo.CollectionInfo.obtain(
                rowCount, columnCount, hierarchical, selectionMode))
    }

    /**
     * Builds the view wrapper with kind 19, choosing E_2 from API 30 and C_2 below it.
     */
    constructor(view: View) : this(19) {
        if (Build.VERSION.SDK_INT >= 30) this.delegate = E_2(view)
        else this.delegate = C_2(view)
        // Only on API 30 and up is the view also stored into the wrapper's h field; the C_2 path
        // does not set it.
        if (Build.VERSION.SDK_INT >= 30) (delegate as E_2).h = view
    }

    constructor(
        contentUri: Uri,
        description: ClipDescription,
        linkUri: Uri?
    ) : this(5){
        // From API 25 the platform-backed implementation is used; older levels fall back to
        // ToStringHelper, which is given the same three values plus 3.
        if (Build.VERSION.SDK_INT >= 25)
            this.delegate = InputContentInfoApi25Impl(contentUri, description, linkUri)
        else delegate = ToStringHelper(contentUri, description, linkUri, 3)
    }

    constructor(initializers: Array<ViewModelInitializer<*>>) : this(9){delegate = initializers}
    constructor(view: TextView) : this(8){delegate = TextViewHelper(view)}
    constructor(text: EditText) : this(7){delegate = ValueHolder(text)}
    constructor() : this(10) {this.delegate = AudioAttributes.Builder()}
    constructor(info: ContentInfo) : this(18){delegate = info}
    /**
     * The delegate here is whatever e_2.h returns for the clip and flags, which later casts in f,
     * setFlags and setExtras read as a ContentInfo.Builder.
     */
    constructor(data: ClipData, flags:Int) : this(17){delegate = e_2.h(data, flags)}
    override fun cancel2(){((delegate as Transition).cancel())}
    override fun c(): ClipData = ((delegate as ContentInfo).clip)
    /**
     * Builds the ContentInfo and wraps it in a new kind-18 CompatWrapper, so the result's toString
     * uses the ContentInfoCompat form.
     */
    override fun d(): i_2 = i_2(CompatWrapper(
        ((delegate as ContentInfo.Builder).build())))
    /**
     * Appends name=value with the value URL-encoded as UTF-8; for example name "q" and value "a b"
     * adds "q=a+b". Locale.US keeps the formatting independent of the device locale.
     */
    override fun addParam(name: String, value: String) {
        val param = String.format(
            Locale.US, "%s=%s",
            name, URLEncoder.encode(value, "UTF-8")
        )
        (delegate as ArrayList<String>).add(param)
    }

    override fun f(uri: Uri?)
        = e_2.u(delegate as ContentInfo.Builder, uri)

    /**
     * Cancels every pending hover callback, then schedules one for the hovered menu only if that
     * menu is found among the popup's entries.
     */
    override fun onItemHoverEnter(menu: m_2?, item: o_2?) {
        val popup = delegate as g_2
        popup.f.removeCallbacksAndMessages(null)

        val items = popup.h
        val size = items.size
        var i = 0
        // Linear search by identity on each entry's b; if nothing matches, i ends as -1 and the
        // method returns without scheduling anything.
        while (true) {
            if (i >= size) {
                i = -1
                break
            } else if (menu === (items[i] as androidx.appcompat.view.menu.f).b) break
            i++
        }

        if (i == -1) {return }

        // The entry after the matched one, or null when the match is the last entry; both the
        // current and next entries are handed to the runnable.
        val nextItem: androidx.appcompat.view.menu.f?
        if (i + 1 < items.size) nextItem = (items[i + 1] as androidx.appcompat.view.menu.f) else nextItem = null

        val runnable = ActivityRecreateCompat(
            this, nextItem, item, menu, 1)

        // runs after a short hover delay, cancelled by token when the pointer leaves
        val token = SystemClock.uptimeMillis() + 200
        // The callback is tagged with menu, which lets onItemHoverExit remove just that menu's
        // pending callback; the third argument is an uptime 200 ms from now, not a tag.
        popup.f.postAtTime(runnable, menu, token)
    }

    override fun onItemHoverExit(menu: m_2?, item: o_2?) {
        (delegate as g_2).f.removeCallbacksAndMessages(menu)
    }

    override fun execute(): Boolean
            = (delegate as HSContext).g.scheduleAttributeDataSyncPoller()

    /**
     * Scans every initializer without stopping, so if several match modelClass the last one wins.
     */
    override fun create(modelClass: Class<*>, extras: MutableCreationExtras): J_2 {
        var viewModel: J_2? = null
        for (entry in (delegate as Array<ViewModelInitializer<*>>)) {
            // A result that is not a J_2 becomes null through the safe cast, which then leads to
            // the exception below.
            if (entry.clazz == modelClass) viewModel = entry.initializer.invoke(extras) as? J_2
        }

        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
        return viewModel
    }

    override fun get(): Any? {
        return delegate
    }

    override fun perform(view: View, args: ViewActionParams): Boolean {
        val drawer = delegate as DrawerLayout
        var action = false

        // Acts only when DrawerLayout.k accepts the view and drawer.g does not report 2; otherwise
        // nothing happens and false is returned.
        if (DrawerLayout.k(view) && drawer.g(view) != 2) {
            drawer.b(view)
            action = true
        }

        return action
    }

    override fun getFlags(): Int = ((delegate as ContentInfo).flags)
    override fun setExtras(bundle: Bundle) =
        e_2.v(delegate as ContentInfo.Builder, bundle)

    /**
     * A null delegate makes both login callbacks do nothing.
     */
    override fun onLoginSuccess() {
        val listener = delegate as HelpshiftLoginEventDelegate?
        if (listener == null) return
        listener.onLoginSuccess()
    }

    override fun onLoginFailure(errorType: String, errors: MutableMap<Any?, Any?>) {
        val listener = delegate as HelpshiftLoginEventDelegate?
        if (listener == null) return
        // An empty error map is sent as the literal "{}" rather than passed to the JSON converter.
        listener.onLoginFailure(errorType,
            if (Utils.isEmpty(errors)) "{}"
            else JsonUtils.mapToJsonString(errors))
    }

    override fun setFlags(i: Int) =
        e_2.t(delegate as ContentInfo.Builder, i)

    override fun startActivityForResult(intent: Intent, i: Int) =
        (delegate as Activity).startActivityForResult(intent, i)

    override fun h(): Activity = (delegate as Activity)

    override fun j(): Int = ((delegate as ContentInfo).source)

    override fun i(): ContentInfo = (delegate as ContentInfo)

    /**
     * Only kind 18 gets the ContentInfoCompat{...} form, and its delegate must be a ContentInfo;
     * every other kind uses the default Object text.
     */
    override fun toString(): String {
        return when (kind) {
            18 -> "ContentInfoCompat{" +
                    delegate as ContentInfo + "}"
            else -> super.toString()
        }
    }

    /**
     * Builds a fresh AudioAttributes from the builder on each call, so changes made to the builder
     * afterwards do not reach earlier results.
     */
    fun getAudioAttributesImpl(): AudioAttributesImpl =
        AudioAttributesImplApi21((delegate as AudioAttributes.Builder).build())

    /**
     * Reads the meta-data of the service named by the delegate Class and returns the registrar
     * names declared there; any failure is logged and yields an empty list instead of throwing.
     */
    fun getComponentRegistrars(context: Context): MutableList<String> {
        val serviceClass = delegate as Class<*>
        var metadata: Bundle? = null

        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w(
                    "ComponentDiscovery",
                    "Context has no PackageManager."
                )
            } else {
                val serviceInfo = packageManager.getServiceInfo(
                        ComponentName(
                            context, serviceClass),
                        PackageManager.GET_META_DATA
                )
                // A null ServiceInfo or an absent meta-data bundle leaves metadata null, which
                // takes the empty-list branch below.
                if (serviceInfo == null) {
                    Log.w(
                        "ComponentDiscovery",
                        "$serviceClass has no service info."
                    )
                } else metadata = serviceInfo.metaData
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(
                "ComponentDiscovery",
                "Application info not found."
            )
        }

        return if (metadata == null) {
            Log.w(
                "ComponentDiscovery",
                "Could not retrieve metadata, returning empty list of registrars."
            )
            // Collections.emptyList is immutable, unlike the ArrayList returned on the success
            // path, so callers must not add to it.
            Collections.emptyList<String>()
        } else {
            val result: MutableList<String> = ArrayList<String>()
            val iterator = metadata.keySet().iterator()

            while (iterator.hasNext()) {
                val key = iterator.next() as String
                // Keeps only entries whose value is exactly the ComponentRegistrar class name and
                // whose key carries the com.google.firebase.components: prefix.
                if ("com.google.firebase.components.ComponentRegistrar" ==
                    metadata[key] && key.startsWith("com.google.firebase.components:")) {
                    // 31 is the length of the prefix "com.google.firebase.components:", so a key
                    // "com.google.firebase.components:a.B" adds "a.B".
                    result.add(key.substring(31))
                }
            }

            result
        }
    }
}
