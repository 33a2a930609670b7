/*
 * Defines a contract for fragments that need a host of type T. The default lookup checks the
 * parent fragment first and then the hosting activity, so a nested fragment reaches its enclosing
 * fragment before the activity.
 */
package cz.dorvezo.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

interface ClientFragment<T> {

    fun getParentInterface(): T?

    fun getParentInterface(interfaceClass: Class<T>, fragment: Fragment): T? {
            // If both the parent fragment and the activity implement T, the parent wins. The
            // result is null when neither does, or when the fragment has no activity because it is
            // not attached.
            val parentFragment = fragment.parentFragment
            if (parentFragment != null && interfaceClass.isAssignableFrom(parentFragment.javaClass)) {
                return interfaceClass.cast(parentFragment)
            }

            val activity: FragmentActivity? = fragment.activity
            if (activity != null && interfaceClass.isAssignableFrom(activity.javaClass)) {
                return interfaceClass.cast(activity)
            }
            return null
        }
}
