package cz.dorvezo.softphone.message;

import android.content.Context;

import cz.dorvezo.softphone.widget.MenuPopup;

/**
 * The Open / Copy / Share menu shown over a tapped link of a message.
 */
public class LinkMenuPopup extends MenuPopup {

    public LinkMenuPopup(Context context, int layoutId) {
        super(context, layoutId);
    }
}
