/*
 * Checks that an XML file of quick-dial tiles left in the app's private files is moved into tile
 * storage once an account is added. It also checks that a file which does not parse stays on disk
 * and adds no tiles. Each test writes the file through legacy() before adding the account, because
 * the move is expected to happen as that account is set up.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickDialMigrationTest {

    /**
     * Writes the given XML as UTF-8 under the file name the migration reads, in the test
     * application's private file directory, replacing any earlier content.
     */
    private static File legacy(String xml) throws IOException {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(QuickDialMigration.LEGACY_FILE);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void legacyTilesAreCarriedOverWhenTheContextIsCreated() throws IOException {
        File file = legacy("<quickdial><item><displayName>Anna</displayName><uri>201</uri></item>"
                + "<item><displayName>Boris</displayName><uri>202</uri></item></quickdial>");
        HomeActivityTest.addAccount("Office");

        // The source file is already gone before the tab is opened, so the move happens while the
        // account is added.
        assertFalse(file.exists());
        HomeActivity home = QuickDialFragmentTest.openTab();
        assertEquals(List.of("Anna", "Boris"), QuickDialFragmentTest.tiles(home));
        // Index 1 is the second item, Boris, so the storage keeps the order of the XML items.
        assertEquals("202", QuickDialUtil.getStorage().getItem(1).getUri());
    }

    @Test
    public void anUnreadableLegacyFileIsKeptAndNothingIsAdded() throws IOException {
        // Truncated XML: neither the item element nor the root element is closed.
        File file = legacy("<quickdial><item>");
        HomeActivityTest.addAccount("Office");

        assertTrue(file.exists());
        // Nothing is imported from the open item tag, not even an empty tile.
        assertEquals(0, QuickDialUtil.getStorage().getItemCount());
    }
}
