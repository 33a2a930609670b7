package cz.dorvezo.softphone.browser.ipc.mediator;

/**
 * The JavaScript global (window.&lt;scope&gt;) under which a page finds the IPC message channel.
 */
public enum IPCScope {
    Dorvezo("dorvezo");

    private final String mScope;

    IPCScope(String scope) {
        mScope = scope;
    }

    public String getScope() {
        return mScope;
    }
}
