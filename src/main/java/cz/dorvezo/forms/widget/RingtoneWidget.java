/*
 * Ringtone variant of the sound picker. The default sound URI and the ringtone type both use
 * TYPE_RINGTONE, and the current tone is read from GuiContext's ringTone setting.
 */
package cz.dorvezo.forms.widget;

import android.net.Uri;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.ringtone.RingtoneHandler;

public class RingtoneWidget extends SoundWidget {
	private static final Log LOG = Widget.createLog(RingtoneWidget.class);

	public RingtoneWidget(Json.Dict json) {
		super(LOG, json);
	}

	@Override
	protected Uri getDefaultSoundUri() {
		// Uses getRingtoneType, so this always asks for the TYPE_RINGTONE default.
		return RingtoneHandler.getDefaultRingtoneUri(getRingtoneType());
	}

	@Override
	protected String getTone() {
		return GuiContext.instance().ringTone.get();
	}

	@Override
	protected int getRingtoneType() {
		return RingtoneHandler.TYPE_RINGTONE;
	}
}
