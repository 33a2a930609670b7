package cz.dorvezo.forms;

import android.content.Intent;

import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.KeyedWidget;

/**
 * The host of a form (usually its activity), through which widgets and actions save, reset and
 * open nested forms.
 */
public interface FormController
{
	/**
	 * Validates the form and, when it is valid, saves it to the storage.
	 *
	 * @return false when the form is not valid and nothing was saved
	 */
	boolean save();

	/**
	 * Resets every keyed widget of the form to its stored default.
	 */
	void reset();

	/**
	 * Resets one widget to its stored default.
	 */
	void reset(KeyedWidget widget);

	/**
	 * Opens a nested form or another screen.
	 */
	void open(Intent intent);

	Storage getStorage();
}
