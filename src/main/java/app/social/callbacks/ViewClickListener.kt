/*
 * Forwards a view click to one of several targets chosen by kind. Kind 0 is a FacebookButtonBase.
 * It may log an event and then passes the click to its first non-null listener, d before c, with
 * CrashGuard containing any failure. Kinds 1 to 6 cast the target and hand it with the view to a
 * static helper on the matching class. Every kind from 7 upward is treated as a
 * UCSecondLayerHeader.
 */
package app.social.callbacks

import android.view.View
import com.facebook.FacebookButtonBase
import com.facebook.internal.WebDialog
import com.usercentrics.sdk.ui.components.UCButton
import com.usercentrics.sdk.ui.components.UCToggle
import com.usercentrics.sdk.ui.components.links.UCLink
import com.usercentrics.sdk.ui.components.links.UCLinkPMLegacy
import com.usercentrics.sdk.ui.firstLayer.component.a
import com.usercentrics.sdk.ui.popup.LanguagePopup
import com.usercentrics.sdk.ui.secondLayer.component.footer.UCSecondLayerFooter
import com.usercentrics.sdk.ui.secondLayer.component.header.UCSecondLayerHeader
import guard.CrashGuard
import logging.EventLogger

/**
 * Click listener that forwards the click to the handler selected by [kind].
 */
class ViewClickListener(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val button = target as FacebookButtonBase
                val cls = FacebookButtonBase::class.java
                // If the button class is blocked, the click is dropped completely. No logging
                // happens and no listener is called.
                if (CrashGuard.isBlocked(cls)) return
                try {
                    val context = button.context
                    // Log the button's event before passing the click on.
                    if (!CrashGuard.isBlocked(button)) {
                        // The inner try keeps a logging failure from stopping the click. It
                        // reports the failure against the button instance, while the outer catch
                        // reports against the class.
                        try {
                            val logger = EventLogger(context, null)
                            val eventName = button.b_3
                            // The logger is created on every click, but an event is recorded only
                            // when logging is enabled.
                            if (EventSettings.isLoggingEnabled()) {
                                logger.logEvent(null, eventName)
                            }
                        } catch (th: Throwable) {
                            CrashGuard.report(button, th)
                        }
                    }

                    // d takes priority. If both d and c are null, the click is consumed with no
                    // further effect.
                    if (button.d != null) {
                        button.d.onClick(v)
                    } else if (button.c != null) {
                        button.c.onClick(v)
                    }
                } catch (th: Throwable) {
                    CrashGuard.report(cls, th)
                }
            }
            1 -> {
                val popup = target as LanguagePopup
                LanguagePopup.a(popup, v)
            }
            2 -> {
                val dialog = target as WebDialog
                WebDialog.c(dialog, v)
            }
            3 -> {
                // The target is assumed to be a no-argument function, and its return value is not
                // used here.
                val action = target as Function0<*>
                UCButton.c(action, v)
            }
            4 -> {
                val link = target as UCLinkPMLegacy
                UCLink.d(link, v)
            }
            5 -> {
                val toggle = target as UCToggle
                a(toggle, v)
            }
            6 -> {
                val footer = target as UCSecondLayerFooter
                UCSecondLayerFooter.c(footer, v)
            }
            else -> {
                val header = target as UCSecondLayerHeader
                UCSecondLayerHeader.d(header, v)
            }
        }
    }
}
