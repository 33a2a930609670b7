package cz.dorvezo.util;

import android.webkit.WebView;

/**
 * Controls the audio and video elements of the page in a web view.
 */
public final class DOMPlayer {
    private final WebView mWebView;

    public DOMPlayer(WebView webView) {
        mWebView = webView;
    }

    /**
     * Starts the index-th media element of the given tag ("video" or "audio"); nothing happens
     * when the page has no such element.
     */
    public void play(String tagName, int index) {
        mWebView.evaluateJavascript("(function(){var e=document.getElementsByTagName(" + quote(tagName) + ")[" + index + "];"
                + "if(e&&e.play)e.play();})();", null);
    }

    /**
     * Pauses every audio and video element that is playing.
     */
    public void pauseActivePlayback() {
        mWebView.evaluateJavascript("(function(){var m=document.querySelectorAll('video,audio');"
                + "for(var i=0;i<m.length;i++){if(!m[i].paused)m[i].pause();}})();", null);
    }

    private static String quote(String text) {
        return org.json.JSONObject.quote(text);
    }
}
