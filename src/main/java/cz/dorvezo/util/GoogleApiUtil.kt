package cz.dorvezo.util

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import cz.dorvezo.ali.AndroidUtil

/**
 * Whether usable Google Play services are installed (needed for push).
 *
 * @param context any context; null means the app's
 */
fun isGooglePlayServicesAvailable(context: Context?): Boolean {
    val ctx = context ?: AndroidUtil.getContext() ?: return false
    return try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    } catch (e: RuntimeException) {
        false
    }
}
