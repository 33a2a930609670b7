package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.StringRes
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.softphone.message.data.Participant
import kotlinx.parcelize.Parcelize

/**
 * Opens [ContactPickerActivity] and hands back the picked participants (null when cancelled).
 * Create it while its owner is being created, because it registers for an activity result.
 */
class ContactPicker(caller: ActivityResultCaller) {

    /**
     * What to pick: preselected participants, how many (more than one is multi-select), from
     * which sources (empty: all) and what a contact must have.
     */
    @Parcelize
    data class ContactPickerConfig(
        val defaultSelection: List<Participant> = emptyList(),
        val maxNumberSelect: Int = 1,
        val contactSources: Set<ContactSource> = emptySet(),
        val contentFilters: Set<ContactLoader.ContentFilter> = emptySet(),
        @StringRes val titleRes: Int = R.string.select_contact
    ) : Parcelable {
        val multiSelect: Boolean
            get() = maxNumberSelect > 1

        fun withContentFilters(vararg filters: ContactLoader.ContentFilter): ContactPickerConfig =
            copy(contentFilters = filters.toSet())
    }

    /**
     * The activity is named by string and its extras are repeated here (they are the EXTRA_*
     * constants of ContactPickerActivity), so this class does not depend on the screen classes.
     */
    private class Contract : ActivityResultContract<ContactPickerConfig, List<Participant>?>() {
        override fun createIntent(context: Context, input: ContactPickerConfig): Intent =
            Intent().setClassName(context, PICKER_ACTIVITY).putExtra(
                EXTRA_PICKER_DATA,
                Bundle().apply { putParcelable(EXTRA_CONFIG, input) }
            )

        override fun parseResult(resultCode: Int, intent: Intent?): List<Participant>? {
            if (resultCode != Activity.RESULT_OK) return null
            val data = intent?.getBundleExtra(EXTRA_PICKER_DATA) ?: return null
            data.classLoader = Participant::class.java.classLoader
            @Suppress("DEPRECATION")
            return data.getParcelableArrayList<Participant>(EXTRA_PARTICIPANTS_LIST)
        }
    }

    private companion object {
        const val PICKER_ACTIVITY = "cz.dorvezo.softphone.contact.ContactPickerActivity"
        const val EXTRA_PICKER_DATA = "picker_data"
        const val EXTRA_CONFIG = "extra_config"
        const val EXTRA_PARTICIPANTS_LIST = "extra_participant_list"
    }

    private var pending: ((List<Participant>?) -> Unit)? = null

    private val launcher: ActivityResultLauncher<ContactPickerConfig> =
        caller.registerForActivityResult(Contract()) { result ->
            val callback = pending
            pending = null
            callback?.invoke(result)
        }

    /** Picks several participants. */
    fun pickContacts(config: ContactPickerConfig, callback: (List<Participant>?) -> Unit) {
        pending = callback
        launcher.launch(config)
    }

    /** Picks one participant. */
    fun pickContact(config: ContactPickerConfig, callback: (Participant?) -> Unit) {
        pickContacts(config.copy(maxNumberSelect = 1)) { callback(it?.firstOrNull()) }
    }
}
