package cz.dorvezo.ringtone;

import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * Picks the ringtone of an incoming call: the call's account's own ringtone, else the global one,
 * looked up in the {@link RingtoneHandler} catalogue.
 */
public class CallRingingTones {
    private static final Log LOG = new Log(CallRingingTones.class);

    /** Account value and preference holding the chosen ringtone's id. */
    static final String KEY = "ringTone";
    static final String SILENT = "silent";

    /**
     * @param listeners the engine listeners whose ringtone requests ({@code getRingtone}) this
     *                  answers
     */
    public CallRingingTones(Listeners listeners) {
    }

    /**
     * @return the silent item for "silent", the catalogue's item of the chosen id, or the device's
     *         default ringtone when none is chosen or the chosen one is gone; null before the
     *         settings exist or when the device's default is silent
     */
    public RingtoneItem findRingtone(CallEvent event) {
        if (Instance.preferences == null) {
            return null;
        }
        final String accountId = event == null ? null : event.getAccountId();
        final AccountXml account = TextUtils.isEmpty(accountId) ? null : Instance.Registration.getAccount(accountId);
        final String accountTone = account != null ? account.getString(KEY) : null;
        final String tone = TextUtils.isEmpty(accountTone) ? GuiContext.instance().ringTone.get() : accountTone;

        final RingtoneHandler handler = RingtoneHandler.getInstance();
        if (TextUtils.isEmpty(tone)) {
            return handler.getDefaultTone();
        }
        if (SILENT.equals(tone)) {
            return handler.getSilentTone();
        }
        final RingtoneItem item = handler.queryRingtone(RingtoneHandler.TYPE_RINGTONE, tone);
        if (item == null) {
            LOG.warning("Ringtone %s not found, using the default", tone);
            return handler.getDefaultTone();
        }
        return item;
    }
}
