/*
 * Notification-tone variant of the sound picker. The default sound comes from RingtoneHandler for
 * the notification type, and the current tone is read from GuiContext's notificationTone setting.
 * Imported tones are handed to FileStorageManager. When a permission result arrives and the text
 * tones were not yet on storage, the copy is started first and the base handling is posted to run
 * afterwards.
 */
package cz.dorvezo.forms.widget;

import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.ringtone.RingtoneHandler;

public class NotificationWidget extends SoundWidget {
	private static final Log LOG = Widget.createLog(NotificationWidget.class);
	/**
	 * Read once in the constructor and not changed afterwards, so onPermissionResult decides from
	 * the state at construction time.
	 */
	private boolean mIsTextTonesCopiedOnStorage;

	public NotificationWidget(Json.Dict json) {
		super(LOG, json);
		mIsTextTonesCopiedOnStorage = RingtoneHandler.getInstance().isHandlerCopiedTextTonesOnStorage();
	}

	@Override
	protected Uri getDefaultSoundUri() {
		// Uses getRingtoneType, so this always asks for the TYPE_NOTIFICATION default.
		return RingtoneHandler.getDefaultRingtoneUri(getRingtoneType());
	}

	@Override
	protected String getTone() {
		return GuiContext.instance().notificationTone.get();
	}

	@Override
	protected String getImportToneActivityTitle() {
		return AndroidUtil.getResources().getString(R.string.noti_tone_select);
	}

	@Override
	protected int getAddToneText() {
		return R.string.noti_tone_add;
	}

	@Override
	protected void onPermissionResult(AggregatePermissionResult result) {
		if (!mIsTextTonesCopiedOnStorage) {
			// The copy is started before the base result handling; the else branch skips it when
			// storage already held the tones at construction.
			RingtoneHandler.getInstance().copyApplicationTexttonesOnStorage();
			// The base handling is posted 150 ms later on the UI handler, so it runs after the
			// copy call has returned rather than inside it.
			AndroidUtil.handler.postDelayed(() -> super.onPermissionResult(result), 150);
		} else {
			super.onPermissionResult(result);
		}
	}

	@Override
	protected void onImportRingtone(String name, Uri soundUri) {
		FileStorageManager.getInstance().save(soundUri, name, 3, 1);
	}

	@Override
	protected int getRingtoneType() {
		return RingtoneHandler.TYPE_NOTIFICATION;
	}
}
