package cz.dorvezo.softphone.browser.ipc.data;

import cz.dorvezo.ali.JNI;

/**
 * What a web page with the engine IPC bridge is used for; the engine offers its features by it.
 */
@JNI
public enum ManagerUsecase {
    General,
    Messaging,
    Conferencing
}
