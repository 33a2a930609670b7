/*
 * Declares an empty final class that holds no fields or methods.
 */
package cz.dorvezo.softphone.browser.ipc.jni;

public final class NativeIPCMediator$$ExternalSyntheticBackport0 {
}
