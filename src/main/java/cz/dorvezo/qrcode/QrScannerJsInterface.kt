/*
 * Gives a web page a JavaScript-callable method that asks for camera permission and then opens the
 * QR scanner activity. The scanned strings go to resultCallback. The init block adds this object
 * as an observer, so onCreate of the given lifecycle owner registers the launcher. If the owner is
 * neither a ComponentActivity nor a Fragment, no launcher is registered, and openQrScanner then
 * requests permission but launches nothing.
 */
package cz.dorvezo.qrcode

import android.Manifest
import android.webkit.JavascriptInterface

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import cz.dorvezo.libsoftphone.permission.Permission

class QrScannerJsInterface(lifecycleOwner: LifecycleOwner, private val resultCallback: ActivityResultCallback<List<String>>) : DefaultLifecycleObserver {

    companion object {
        const val name = "softphoneJsInterface"
    }

    private var qrScannerLauncher: ActivityResultLauncher<Void?>? = null

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        val activityResultRegistry = when (owner) {
            is ComponentActivity -> owner.activityResultRegistry
            is Fragment -> owner.requireActivity().activityResultRegistry
            else -> null
        } ?: return
        // The registry key is this object's toString, so each instance registers under its own
        // key.
        qrScannerLauncher = activityResultRegistry.register(this.toString(), owner, QRCodeActivity.Contract(), resultCallback)
    }

    @JavascriptInterface
    fun openQrScanner() {
        Permission.fromStrings(Manifest.permission.CAMERA)
            .request { result ->
                if (result.allGranted()) {
                    // The launch happens only when every requested permission was granted; a
                    // denial ends the call with no result.
                    qrScannerLauncher?.launch(null)
                }
            }
    }
}
