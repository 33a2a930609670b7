/*
 * Decides whether conferencing is offered and which fragment shows it, from settings in
 * SoftphoneGuiContext and per-account properties. isEnabled needs several conditions at once:
 * conferencing switched on, a default account, and the host checks below. Every account carrying a
 * "conferencingEnabled" property must also have conferencing enabled. isChimeConferencingEnabled
 * adds a type check on top of isEnabled, while getFragment only reads the type.
 */
package cz.dorvezo.softphone.browser.jitsi;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.chime.fragment.ChimeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

public class ConferencingUtil {
    private static final String CONFERENCING_TYPE_CHIME = "chime";
    private static final String CONFERENCING_TYPE_JITSI = "jitsi";

    public static boolean isEnabled() {
        // True when conferencingUIHost is empty, so an empty UI host needs a management host and a
        // non-empty one needs an available WebView.
        boolean isCustomConferencingUI = TextUtils.isEmpty(SoftphoneGuiContext.instance().conferencingUIHost.get());

        return SoftphoneGuiContext.instance().conferencingEnabled.get()
                && !TextUtils.isEmpty(Instance.Registration.getDefaultAccountId())
                && (!isCustomConferencingUI || !TextUtils.isEmpty(SoftphoneGuiContext.instance().conferencingManagementHost.get()))
                && (isCustomConferencingUI || Util.isWebViewAvailable())
                && AccountExt.filterAccounts(AccountExt.AccountFilter.All, info -> info.getBoolProp("conferencingEnabled").isPresent())
                .allMatch(info -> AccountUtil.isConferencingEnabled(info.getId()));
    }
    public static HomeFragment getFragment() {
        // Only "jitsi", in any letter case, opens a web tab; every other value, "chime" included,
        // gives a ChimeFragment.
        return SoftphoneGuiContext.instance().conferencingType.get().equalsIgnoreCase(CONFERENCING_TYPE_JITSI)
                ? WebTabFragment.create(WebTabFragment.WebTabUseCase.TogetherConference)
                : new ChimeFragment();
    }
    public static boolean isChimeConferencingEnabled() {
        return isEnabled() && SoftphoneGuiContext.instance().conferencingType.get().equalsIgnoreCase(CONFERENCING_TYPE_CHIME);
    }

}
