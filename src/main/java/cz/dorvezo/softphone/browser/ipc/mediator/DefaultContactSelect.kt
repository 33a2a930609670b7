/*
 * Answers a web page's contact selection request by opening the native picker, configured from the
 * contract, and returning the picks as StreamParty entries. The contract's default selection is
 * used both ways: as the preselected participants, and as the reply when the picker returns null.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import cz.dorvezo.contact.Contact
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.softphone.contact.ContactLoader
import cz.dorvezo.softphone.contact.ContactPicker
import cz.dorvezo.softphone.contact.NativeContactsCallback
import cz.dorvezo.softphone.contact.NativeContactsContract
import cz.dorvezo.softphone.message.data.Participant
import kotlin.math.max

class DefaultContactSelect(private val contactPicker: ContactPicker) : IPCCapability.ContactSelect {

    override fun onContactSelect(
        contract: NativeContactsContract,
        callback: NativeContactsCallback
    ) {
        // The callback is closed by use after the result is delivered, even if the conversion
        // throws.
        contactPicker.pickContacts(getConfig(contract)) { participants ->
            callback.use {
                val targets = participants?.let { toStreamParties(it) }
                    ?: contract.defaultSelection

                it.onContactsSelected(targets)
            }
        }
    }

    private fun getConfig(contract: NativeContactsContract): ContactPicker.ContactPickerConfig {
        val preselected = toParticipants(contract.defaultSelection)
        // Without multiple selection the limit is forced to 1, whatever maxNumberOfContactsToPick
        // says.
        val maxSelections = if (contract.allowMultipleSelection) contract.maxNumberOfContactsToPick else 1

        // Source names that ContactSource.from cannot map are dropped rather than failing the
        // request.
        val sources = contract.allowedContactSourcesArray.mapNotNull { ContactSource.from(it) }.toSet()

        val requiredDetails = buildSet {
            if (contract.shouldReturnUri) {
                add(ContactLoader.ContentFilter.HasPhoneNumber)
            }
            if (contract.shouldReturnCloudUsername) {
                add(ContactLoader.ContentFilter.HasCloudUsername)
            }
        }

        return ContactPicker.ContactPickerConfig(preselected, maxSelections, sources, requiredDetails)
    }

    private fun toStreamParties(participants: List<Participant>): Array<StreamParty> =
        participants.map { participant ->
            val contact = participant.contact
            // A negative numberPosition, such as -1 for a contact with no phones, is clamped to 0,
            // and getOrNull then yields null on an empty phone list.
            val phoneNumber = contact.phones.getOrNull(max(participant.numberPosition, 0))
            val uri = phoneNumber?.uri
            val cloudUsername = contact.cloudUsername

            // The cloud username is preferred over the phone URI. With neither, the party carries
            // only the contact id.
            when {
                cloudUsername != null -> StreamParty(cloudUsername)
                uri != null -> StreamParty(uri)
                else -> StreamParty().apply { contactId = contact.contactId }
            }.match(null)
        }.toTypedArray()

    private fun toParticipants(parties: Array<StreamParty>): List<Participant> =
        parties.mapNotNull { party ->
            val contactId = party.contactId ?: return@mapNotNull null
            val dict = Instance.Contacts.get(contactId) ?: return@mapNotNull null
            val contact = Contact(dict)
            val numberPosition = if (contact.phones.isEmpty()) {
                -1
            } else {
                // If no phone matches the party's current transport URI, indexOfFirst gives -1 and
                // the first phone is used instead.
                max(contact.phones.indexOfFirst { it.uri == party.currentTransportUri }, 0)
            }

            Participant(contact, numberPosition)
        }
}
