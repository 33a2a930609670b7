/*
 * Extends the softphone application: context creation is native, and once the context exists the
 * Google contacts client id stored in it is replaced by the app's string resource whenever the two
 * differ.
 */
package cz.dorvezo.softphone.aliengroundwire.app;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.softphone.aliengroundwire.R;
import cz.dorvezo.softphone.aliengroundwire.content.GroundwireContext;
import cz.dorvezo.softphone.app.SoftphoneApplication;

public class GroundwireApplication extends SoftphoneApplication {
    @Override
    @JNI
    public native void createContext(Xml dummy);

    @Override
    protected void onContextCreated() {
        super.onContextCreated();

        GroundwireContext context = GroundwireContext.instance();
        final String replacementId = getString(R.string.google_contacts_client_id);
        // Writes only when the stored value differs.
        if (!replacementId.equals(context.googleClientId.get())) {
            context.googleClientId.set(replacementId);
        }
    }

    public static GroundwireApplication instance() {
        // The cast throws if the application context is not a GroundwireApplication.
        return (GroundwireApplication) AndroidUtil.getApplicationContext();
    }
}
