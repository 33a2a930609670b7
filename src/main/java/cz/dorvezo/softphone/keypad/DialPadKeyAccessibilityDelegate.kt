/*
 * Makes a dial-pad key usable under TalkBack. Subclasses supply the key's data and its click
 * handlers. This delegate describes the key's node and routes the click and long-click actions to
 * those handlers. A long-click action is only offered when the key data has one. After each
 * handled action, its spoken description is announced.
 */
package cz.dorvezo.softphone.keypad

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Accessibility delegate of a dial-pad key while TalkBack is on: a click (double tap) enters the
 * key, a long click runs the key's long action; both are announced.
 */
abstract class DialPadKeyAccessibilityDelegate : View.AccessibilityDelegate() {
    abstract fun getKeyData(view: View): DialPadKeyData

    abstract fun onClick(view: View)

    abstract fun onLongClick(view: View): Boolean

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The key data is fetched again on each callback rather than stored, so the node always
        // reflects the key's current data.
        val data = getKeyData(host)
        info.contentDescription = data.visibleLabel
        info.isClickable = true
        val longClick = data.longClickData
        if (longClick != null) {
            info.isLongClickable = true
            // Gives the standard long-click action a custom label, so TalkBack names the action
            // with oldTextDescription instead of a generic phrase.
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_LONG_CLICK, longClick.oldTextDescription
                )
            )
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        when (action) {
            AccessibilityNodeInfo.ACTION_CLICK -> {
                onClick(host)
                // Announced after onClick, so the spoken text follows the key's effect. The click
                // is always reported as handled.
                host.announceForAccessibility(getKeyData(host).spokenDescription)
                return true
            }
            AccessibilityNodeInfo.ACTION_LONG_CLICK -> {
                val longClick = getKeyData(host).longClickData
                // Short-circuits: onLongClick is not called for a key without long-click data. If
                // either check fails, false is returned without passing the action to the default
                // handling.
                if (longClick != null && onLongClick(host)) {
                    host.announceForAccessibility(longClick.spokenDescription)
                    return true
                }
                return false
            }
        }
        // Every other action, such as focus changes, gets the platform's default handling.
        return super.performAccessibilityAction(host, action, args)
    }

    companion object {
        /** Installs [delegate] on the key [view]. */
        fun delegate(view: View, delegate: DialPadKeyAccessibilityDelegate) {
            view.accessibilityDelegate = delegate
        }

        /** Removes any delegate from the key [view]. */
        fun clearDelegate(view: View) {
            view.accessibilityDelegate = null
        }
    }
}
