/*
 * Connects JavaScript in a WebView to a NativeIPCMediator. installTo creates the WebView
 * interface, whose incoming messages go to onReceive. onPageStarted sets up its channel and
 * creates the native mediator once, and native output returns through onSend. installTo must come
 * before onPageStarted for the channel to be set up. Messages in either direction are dropped with
 * a warning while the other side is missing.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.WebViewLogProvider;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;

import kotlin.Unit;

public class IPCMediatorImpl implements IPCMediator {

    @NonNull
    private final IPCMediatorScope mScope;

    @Nullable
    private IPCWebViewInterface mIPCWebViewInterface;

    @Nullable
    private NativeIPCMediator mNative;

    static final Log LOG = WebViewLogProvider.createLog(IPCMediatorImpl.class);

    public IPCMediatorImpl(@NonNull IPCMediatorScope scope) {
        mScope = scope;
    }

    @Override
    @MainThread
    public void close() {
        // Closes the native mediator first, then the WebView interface; either may be absent if
        // onPageStarted or installTo never ran.
        if (mNative != null) {
            LOG.info("Closing NativeIPCMediator");
            mNative.close();
        }
        if (mIPCWebViewInterface != null) {
            LOG.info("Closing IPCWebViewInterface");
            mIPCWebViewInterface.close();
        }
    }

    private void onSend(@Nullable Json message) {
        // Null messages from native code are ignored silently, unlike the not-ready case below.
        if (message == null){
            return;
        }
        if (mIPCWebViewInterface == null) {
            LOG.warning("IPCMediator sent message before JS was ready");
            return;
        }
        mIPCWebViewInterface.sendMessage(message);
    }

    private void onReceive(@Nullable Json message) {
        if (mNative == null) {
            LOG.warning("JS sent message before IPCMediator was ready");
            return;
        }
        mNative.receive(message);
    }

    @Override
    @MainThread
    public void installTo(final WebView webView, final IPCScope scope) {
        mIPCWebViewInterface = new IPCWebViewInterface(webView, scope.getScope(), message -> {
            onReceive(message);
            // The interface expects a Kotlin function returning Unit, so the lambda returns
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    @Override
    @MainThread
    public void onPageStarted(WebView webView) {
        if (mIPCWebViewInterface != null) {
            LOG.info("Setting up IPCWebViewInterface");
            mIPCWebViewInterface.setupChannel();
        }
        // Created on the first page start only, so later page loads reuse the same native
        // mediator.
        if (mNative == null) {
            LOG.info("Creating NativeIPCMediator");
            mNative = new NativeIPCMediator(mScope, this::onSend);
        }
    }

    /**
     * Triggers native code to leave the conferencing room
     */
    @Override
    public void sendLeaveConferencingRoomRequest() {
        // No-op before the first onPageStarted, since no native mediator exists yet.
        if (mNative != null) {
            LOG.info("Sending leave conferencing room request");
            mNative.leaveConferencingRoom();
        }
    }
}
