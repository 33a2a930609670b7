/*
 * Turns a WebView file-chooser request into options for the app's FileChooser and passes the
 * chosen URIs back to the page. Accepted MIME types become options. A camera option is put first
 * when images are allowed or nothing usable was given.
 */
package cz.dorvezo.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import cz.dorvezo.util.FileChooser
import cz.dorvezo.util.MIMEUtil

object FileChooserWebViewAdapter {

    @JvmStatic
    fun launchFileChooserForWebView(
        fileChooser: FileChooser,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ) {
        var showCamera = false
        val options = mutableListOf<FileChooser.ChooseFileOption>().apply {
            // Entries that MIMEUtil rejects are dropped. For example, ["image/png",
            // "application/pdf"], if both are valid, gives [TakePhoto, image/png,
            // application/pdf].
            fileChooserParams.acceptTypes.forEach {
                if (MIMEUtil.isValidMimeType(it)) {
                    if (it.contains("image")) {
                        showCamera = true
                    }
                    add(FileChooser.ChooseFileOption.MimeType(it))
                }
            }
            if (isEmpty()) {
                add(FileChooser.ChooseFileOption.MimeType("*/*"))
                showCamera = true
            }
            if (showCamera) {
                add(0, FileChooser.ChooseFileOption.TakePhoto)
            }
        }

        fileChooser.chooseFile(
            FileChooser.ChooseFileOptions(
                options = options,
                allowMultiple = fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                title = fileChooserParams.title?.toString() ?: "Select file",
            )
        ) { result ->
            when (result) {
                is FileChooser.Result.Error -> filePathCallback.onReceiveValue(arrayOf())
                is FileChooser.Result.Success.Single -> filePathCallback.onReceiveValue(arrayOf(result.uri))
                is FileChooser.Result.Success.Multiple -> filePathCallback.onReceiveValue(result.uris.toTypedArray())
                else -> filePathCallback.onReceiveValue(arrayOf())
            }
        }
    }
}
