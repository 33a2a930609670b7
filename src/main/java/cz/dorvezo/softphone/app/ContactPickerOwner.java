package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.contact.ContactPicker;

/**
 * A screen that owns a {@link ContactPicker}, registered with its activity results, for web pages
 * shown in it that pick contacts.
 */
public interface ContactPickerOwner {
	ContactPicker getContactPicker();
}
