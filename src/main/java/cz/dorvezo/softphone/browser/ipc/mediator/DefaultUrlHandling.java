package cz.dorvezo.softphone.browser.ipc.mediator;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.util.Util;

/**
 * Opens a URL the engine asks for: an app URL command is handled by the app, any other URL is
 * opened by the app that handles it.
 */
public final class DefaultUrlHandling implements IPCCapability.UrlHandling {
    private static final Log LOG = new Log(DefaultUrlHandling.class);

    @NonNull
    private final Context mContext;

    public DefaultUrlHandling(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public void onOpenURL(final Uri url) {
        UrlCommandService.URLCommand command = UrlCommandService.URLCommand.fromUri(url);
        if (command != null
                && Application.getService(UrlCommandService.class).tryHandleCommand(mContext, command)) {
            return;
        }
        LOG.debug("Opening URL %s", url);
        Util.openUrl(mContext, url);
    }
}
