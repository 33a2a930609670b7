package cz.dorvezo.widget;

/**
 * Pauses and resumes a web view together with its host screen.
 */
public interface WebViewLifecycle {
    void onResume();

    void onPause();
}
