/*
 * Declares the lifecycle of a WebView IPC bridge: install on a WebView, react to each page start,
 * request leaving a conference, then close.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.webkit.WebView;

import androidx.annotation.MainThread;

public interface IPCMediator extends AutoCloseable {

    @MainThread
    void installTo(WebView webView, IPCScope scope);

    @MainThread
    void onPageStarted(WebView webView);

    /**
     * Triggers native code to leave the conferencing room
     */
    void sendLeaveConferencingRoomRequest();

    @Override
    @MainThread
    void close();
}
