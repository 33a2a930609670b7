/*
 * Checks the notification channels the app keeps in the system's notification manager. Adding an
 * account starts the app, which creates its channels. A reload of the translated strings renames
 * channels whose names drifted. An edit through the channel manager deletes channels it does not
 * know unless they were marked persistent. Channels are read by id and display name through the
 * application's notification manager.
 */
package cz.dorvezo.softphone.notification.channel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.theme.ThemeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerImplTest {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Channel names by id. */
    private static Map<String, String> channels() {
        // Builds a fresh id-to-name map on each call, so the map reflects the manager's state at
        // that moment.
        Map<String, String> names = new HashMap<>();
        for (NotificationChannel channel : manager().getNotificationChannels())
            names.put(channel.getId(), channel.getName().toString());
        return names;
    }

    private static String idOf(String name) {
        for (Map.Entry<String, String> channel : channels().entrySet())
            if (channel.getValue().equals(name))
                return channel.getKey();
        // The failure lists all channels to show which names exist.
        throw new AssertionError("No channel " + name + " in " + channels());
    }

    @Test
    public void theStartCreatesTheChannelsAndAStringsReloadRenamesThem() {
        // Adding an account is what starts the app here, and the incoming and missed call channels
        // must exist afterwards.
        HomeActivityTest.addAccount("Office");
        String incoming = idOf("Incoming calls");
        idOf("Missed calls");

        // A channel whose name no longer matches its string gets the string's name back.
        manager().createNotificationChannel(new NotificationChannel(incoming, "Outdated", NotificationManager.IMPORTANCE_HIGH));
        // The reload posts its renaming work, so the looper is idled before the name is read back.
        ThemeUtil.translationsHotReload();
        ShadowLooper.idleMainLooper();
        assertEquals("Incoming calls", channels().get(incoming));
    }

    @Test
    public void aSyncDeletesUnknownChannelsButKeepsPersistentOnes() {
        // Both channels exist before the manager is created, and only "kept" is then marked
        // persistent.
        manager().createNotificationChannel(new NotificationChannel("left-over", "Old", NotificationManager.IMPORTANCE_LOW));
        manager().createNotificationChannel(new NotificationChannel("kept", "Service", NotificationManager.IMPORTANCE_LOW));
        ChannelManager channels = ChannelManager.create(RuntimeEnvironment.getApplication());
        channels.addPersistentChannel("kept");
        channels.edit(editor -> editor.updateChannel(SoftphoneChannelIntent.Info, SoftphoneChannelFactory.info()));
        assertFalse(channels().containsKey("left-over"));
        assertTrue(channels().containsKey("kept"));
        // After the edit, "left-over" is gone, "kept" remains, and the Info channel exists under
        // the id the manager reports for it, named from its factory.
        assertEquals("Information", channels().get(channels.getChannelIdFor(SoftphoneChannelIntent.Info)));
    }
}
