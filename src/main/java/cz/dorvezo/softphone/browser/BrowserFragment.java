/*
 * Hosts a BrowserView inside a home tab and decides which URL it loads. onCreateView inflates the
 * view and makes this fragment its listener and file-chooser host. It may install IPC, then
 * matches WebView pause or resume to tab selection before it loads the base URL and applies any
 * pending URL command. The base URL is the value given to setUrl, or Utils.getTabUrl() when none
 * was set. Later selection changes, the home menu item and view callbacks reuse the same load and
 * state paths.
 */
package cz.dorvezo.softphone.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.browser.WebViewLogProvider;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.app.TabFragmentHandler;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultDeviceInfo;
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultUrlHandling;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.FileChooserOwner;

import java.util.Map;

public class BrowserFragment extends HomeFragment implements BrowserView.Listener {

    private static final Log LOG = WebViewLogProvider.createLog(BrowserFragment.class);

    private BrowserView mBrowserView;
    private Tab mTab;
    private String mUrl;
    /**
     * Looked up once per fragment instance and used only by the badge callback, which sets a count
     * against the tab's channel address.
     */
    private final BadgeService mBadgeService = SDKServices.get(BadgeService.class);

    /**
     * @param tab - Tab, which this fragment is associated with
     */
    public void setManagedTab(@Nullable Tab tab) {
        mTab = tab;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mBrowserView = (BrowserView)inflater.inflate(R.layout.fragment_browser, container, false);

        mBrowserView.attachContext(this, (FileChooserOwner) requireActivity());
        mBrowserView.setListener(this);
        // IPC is installed only when the GUI setting allows it; otherwise the page is loaded
        // without a mediator.
        if (GuiContext.instance().allowIPCInCustomTab.get()) {
            Context context = requireContext();
            mBrowserView.withIPC(new IPCMediatorScope.Builder(context)
                    .withManagerUsecase(ManagerUsecase.General)
                    .withIPCCapability(new DefaultDeviceInfo(context))
                    .withIPCCapability(new DefaultUrlHandling(context))
                    .build());
        }

        // Badge forwarding is wired only for tabs whose own URL is empty. Each count reported by
        // the view is stored under the channel address when the tab maps to a channel, and the
        // subscription goes to disposeWhenViewDestroyed.
        if (TextUtils.isEmpty(TabFragmentHandler.getTabUrl(getTab())))
            disposeWhenViewDestroyed(mBrowserView.onBadgeUpdated(i -> getTab().toChannel().ifPresent(channelData -> mBadgeService.setBadgeCount(channelData.getAddress(), i))));

        // Matching the WebView lifecycle to the tab's selection comes before any page load.
        updateWebViewState();
        loadBaseURL();

        // Runs after the base load, so a URL command either replaces the base page or runs script
        // on it.
        getUrlCommand().ifPresent(this::processUrlCommand);

        return mBrowserView;
    }

    private String getTabUrl() {
        // Example: if setUrl was never called or was given "", Utils.getTabUrl() is used; a
        // non-empty mUrl wins.
        return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
    }

    public Tab getTab() {
        return mTab;
    }

    protected void loadBaseURL() {
        loadUrl(getTabUrl());
    }

    private void loadUrl(String url) {
        // Loads requested before onCreateView has created the view are dropped rather than
        // failing.
        if(mBrowserView != null)
            mBrowserView.loadUrl(url);
    }

    private void updateWebViewState() {
        if (mBrowserView == null) {
            return;
        }
        if (isSelected())
            mBrowserView.getWebViewLifecycle().onResume();
        else
            mBrowserView.getWebViewLifecycle().onPause();
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        updateWebViewState();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        updateWebViewState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the in-memory cookie store to persistent storage so sessions outlast the stopped
        // fragment.
        CookieManager.getInstance().flush();
    }

    @Override
    public boolean onBackPressed() {
        // WebView history is used first; the inherited handling runs only when there is no page to
        // go back to.
        if (mBrowserView.handleBackPressed()) { return true; }
        return super.onBackPressed();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.menu_browser_home) {
            onMenuHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadBaseURL() {
        loadBaseURL();
    }

    @Override
    public boolean isContainerAvailable() {
        // True when the fragment is detached or its tab is not selected; BrowserView then skips
        // its own certificate dialog.
        return !isAdded() || !isSelected();
    }

    public void setUrl(String url) {
        // Only stores the URL, which takes effect on the next base load, such as the home menu
        // item or a reload requested by the view.
        LOG.debug("setUrl: %s", url);
        mUrl = url;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBrowserView != null) {
            mBrowserView.onDestroy();
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resizes the window for the soft keyboard so page inputs stay visible.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    private void processUrlCommand(UrlCommandService.URLCommand urlCommand) {
        try {
            final Map<String, String> query = urlCommand.getQuery();
            // A "js" query key runs its value as script on the current page instead of navigating;
            // a key whose value is null does nothing.
            if (query.containsKey("js")) {
                final String js = query.get("js");
                if (js != null)
                    mBrowserView.evaluateJavascript(js);
            } else {
                // Otherwise the command is merged onto the tab's base URL and the result is
                // loaded.
                final Uri uri = urlCommand.mergeWithBaseline(Uri.parse(getTabUrl()));
                final String resultUrl = uri.toString();
                LOG.debug("onUrlCommand: %s", resultUrl);
                loadUrl(resultUrl);
            }
        } catch (Throwable e) {
            LOG.error("Error processing url command %s %s", urlCommand, e);
        }
    }

    /**
     * See {@link UrlCommandService}
     */
    @Override
    public void onUrlCommand(UrlCommandService.URLCommand urlCommand) {
        processUrlCommand(urlCommand);
    }
}
