package cz.dorvezo.softphone.browser.linkupmessaging;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

/**
 * The switch of the web messaging tab ("linkup").
 */
public final class LinkupMessagingUtil {
    private LinkupMessagingUtil() {
    }

    /**
     * @return whether the web messaging tab is offered: the feature is on, its web host is set, a
     * WebView is available and the default account has the feature.
     */
    public static boolean isLinkupMessagingEnabled() {
        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        String accountId = Instance.Registration.getDefaultAccountId();
        return context.linkupMessagingEnabled.get()
                && !TextUtils.isEmpty(context.linkupMessagingUIHost.get())
                && !TextUtils.isEmpty(accountId)
                && Util.isWebViewAvailable()
                && AccountUtil.isLinkupMessagingEnabled(accountId);
    }
}
