/*
 * Lists the two kinds of contact reference, cloud username or URI, marked for JNI use.
 */
package cz.dorvezo.softphone.browser.ipc.data;

import cz.dorvezo.ali.JNI;

@JNI
public enum ContactType {
    cloudUsername,
    uri
}
