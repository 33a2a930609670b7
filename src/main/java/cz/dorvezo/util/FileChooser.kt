/*
 * Lets a caller open a system chooser offering file pickers, a camera capture or custom intents,
 * and receive the chosen URIs as a sealed Result through a callback. FileChooser gets a launcher
 * from QueueingActivityResultLauncher built around one Contract, and chooseFile passes the options
 * and callback to it. Contract.createIntent wraps one main intent and up to two initial intents in
 * ACTION_CHOOSER, and parseResult maps the result code and returned data to Result. For a camera
 * capture, createIntent stores a cache URI in the Contract's mutable state that parseResult later
 * reads and saves, so both calls must reach the same Contract instance in that order.
 */
package cz.dorvezo.util

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileChooser(activityResultCaller: ActivityResultCaller) {
    /**
     * Success is split by URI count, so Single always holds one URI and Multiple two or more;
     * Unknown keeps any result code other than OK or CANCELED.
     */
    sealed interface Result {
        sealed class Success : Result {
            data class Single(val uri: Uri) : Success()
            data class Multiple(val uris: List<Uri>) : Success()
        }

        sealed interface Error : Result {
            object NoneSelected : Error
            object Canceled : Error
            data class Unknown(val resultCode: Int) : Error
        }
    }

    data class ChooseFileOptions(
        val options: List<ChooseFileOption>,
        val allowMultiple: Boolean = false,
        val title: String = "File Browser"
    )

    sealed interface ChooseFileOption {
        data class MimeType(val mimeType: String) : ChooseFileOption
        object TakePhoto : ChooseFileOption
        data class CustomIntent(val intent: Intent) : ChooseFileOption
    }

    class Contract : ActivityResultContract<ChooseFileOptions, Result>() {
        /**
         * Set whenever toIntent builds a TakePhoto intent and cleared only after a successful
         * save, so a failed save leaves it set for a later result.
         */
        private var currentTempPhotoPath: Uri? = null

        private fun getTempPhotoPath(): Uri =
            FileStorageManager.getInstance().run {
                getUri(createCacheFile(createPhotoFileName()))
            }

        /**
         * Locale.US keeps the timestamp digits ASCII whatever the device locale; names differ only
         * per second, and this runs separately for the cache file and for the saved copy.
         */
        private fun createPhotoFileName(): String = "JPEG_%s_.jpg".format(
            SimpleDateFormat(
                "yyyyMMdd_HHmmss",
                Locale.US
            ).format(Date())
        )

        override fun createIntent(context: Context, input: ChooseFileOptions): Intent {
            // An empty list throws IllegalArgumentException before any intent is built.
            require(input.options.isNotEmpty()) {
                "options must not be empty"
            }

            val intent = Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_TITLE, input.title)

            val mainIntentOption: ChooseFileOption
            val initialIntentOptions = mutableListOf<ChooseFileOption>()
            // With 4 options, indexes 0 and 1 become initial and index 2 main, while option 3 is
            // never used; with 2 options, the first is initial and the second main; with 1, there
            // are no initial intents.
            if (input.options.size > 2) {
                // if we have 3+ items, the first 2 become initial ones and the third one is main
                initialIntentOptions.add(input.options[0])
                initialIntentOptions.add(input.options[1])
                mainIntentOption = input.options[2]
            } else {
                // otherwise all but the last become initial ones and the last one is main
                initialIntentOptions.addAll(input.options.take(n = input.options.size - 1))
                mainIntentOption = input.options.last()
            }

            intent.putExtra(
                Intent.EXTRA_INTENT,
                toIntent(mainIntentOption, input)
            )
            // The array is empty when only one option was given, so the chooser then shows just
            // the main intent.
            intent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                initialIntentOptions
                    .map { option ->
                        toIntent(option, input)
                    }
                    .toTypedArray()
            )
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Result =
            when (resultCode) {
                RESULT_CANCELED -> Result.Error.Canceled
                RESULT_OK -> when {
                    // clipData takes priority, so when both are present intent.data is ignored.
                    intent != null && (intent.clipData != null || intent.data != null) -> {
                        val uris = mutableListOf<Uri>()

                        val clipData = intent.clipData
                        if (clipData != null) {
                            // multiple files might be returned
                            for (i in 0 until clipData.itemCount) {
                                // Clip items without a URI are skipped, so a clip holding none of
                                // them ends as NoneSelected.
                                clipData.getItemAt(i).uri?.let { uris.add(it) }
                            }
                        } else {
                            // only single file might be returned
                            intent.data?.let { uris.add(it) }
                        }

                        when {
                            uris.isEmpty() -> {
                                Result.Error.NoneSelected
                            }

                            uris.size == 1 -> {
                                Result.Success.Single(uris.first())
                            }

                            else -> {
                                Result.Success.Multiple(uris)
                            }
                        }
                    }

                    // Reached on RESULT_OK with no returned intent, or one carrying no data. A camera capture
                    // can end this way because it writes to the EXTRA_OUTPUT URI instead of returning data.
                    currentTempPhotoPath != null -> {
                        // A null from save is reported as NoneSelected and leaves
                        // currentTempPhotoPath unchanged.
                        when (val fileUri = FileStorageManager.getInstance().save(
                            currentTempPhotoPath!!,
                            createPhotoFileName(),
                            0,
                            0
                        )) {
                            null -> Result.Error.NoneSelected
                            else -> {
                                currentTempPhotoPath = null
                                Result.Success.Single(fileUri)
                            }
                        }
                    }

                    else -> Result.Error.NoneSelected
                }

                else -> Result.Error.Unknown(resultCode)
            }


        /**
         * Building a TakePhoto intent creates a new cache file each time, so only the URI from the
         * last call is remembered.
         */
        private fun toIntent(option: ChooseFileOption, options: ChooseFileOptions): Intent =
            when (option) {
                is ChooseFileOption.MimeType -> {
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // When allowMultiple is true, several picks come back through clipData,
                        // which parseResult turns into Multiple.
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.allowMultiple)
                        type = option.mimeType
                    }
                }

                is ChooseFileOption.TakePhoto -> {
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        currentTempPhotoPath = getTempPhotoPath()
                        putExtra(MediaStore.EXTRA_OUTPUT, currentTempPhotoPath)
                    }
                }

                is ChooseFileOption.CustomIntent -> {
                    // A custom intent is used unchanged; allowMultiple is not applied to it.
                    option.intent
                }
            }
    }

    /**
     * Built once per FileChooser, so every chooseFile call goes through the same Contract and
     * shares its photo state.
     */
    private val launcher: QueueingActivityResultLauncher<ChooseFileOptions, Result> =
        QueueingActivityResultLauncher.registerForActivityResultQueueing(
            contract = Contract(),
            activityResultCaller = activityResultCaller
        )

    fun chooseFile(options: ChooseFileOptions, onResult: (Result) -> Unit) {
        launcher.launch(options, onResult)
    }
}
