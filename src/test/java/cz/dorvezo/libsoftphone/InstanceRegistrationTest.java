/*
 * Checks the Registration calls that take an account index or id against accounts saved through
 * saveAccount. The helper returns each saved account's id, and the tests compare ids in index
 * order. Moving, deleting and enabling accounts shows how indexes map to ids. A negative default
 * index clears the default, and an unknown id gives false and null rather than an error.
 */
package cz.dorvezo.libsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Java overloads of Instance.Registration, which turn indexes into account ids. */
@RunWith(RobolectricTestRunner.class)
public class InstanceRegistrationTest {
    /**
     * A SIP account needs a username and a host. The returned id is what the id based calls
     * expect.
     */
    private static String save(String username, boolean enabled) {
        AccountXml account = new AccountXml(AccountType.SIP);
        account.mergeValue("username", username);
        account.mergeValue("host", "sip.example.com");
        account.setEnabled(enabled);
        return Instance.Registration.saveAccount(account);
    }

    @Test
    public void getAccountsListsIdsInAccountOrder() {
        String first = save("alice", true);
        String second = save("bob", true);
        // Moves the account at index 1 to index 0, so bob comes first.
        Instance.Registration.moveAccount(1, 0);
        assertArrayEquals(new String[]{second, first}, Instance.Registration.getAccounts());
    }

    @Test
    public void enabledAndDisabledAccountsMapIndexesToIds() {
        String on = save("alice", true);
        String off = save("bob", false);
        // Each list keeps only accounts whose enabled flag matches, so alice appears only among
        // the enabled ones and bob only among the disabled ones.
        assertArrayEquals(new String[]{on}, Instance.Registration.getEnabledAccounts());
        assertArrayEquals(new String[]{off}, Instance.Registration.getDisabledAccounts());
    }

    @Test
    public void anUnknownIdIsNeitherEnabledNorFound() {
        save("alice", true);
        // An id that no account has gives false and null, not an exception.
        assertFalse(Instance.Registration.isAccountEnabled("nobody"));
        assertNull(Instance.Registration.getAccount("nobody"));
    }

    @Test
    public void getAccountByIdReturnsTheAccountAtItsIndex() {
        save("alice", true);
        String bob = save("bob", true);
        // Bob was saved second, so this also shows that the id finds the right account and not
        // simply index 0.
        assertEquals("bob", Instance.Registration.getAccount(bob).getString("username"));
    }

    @Test
    public void deleteByIndexDeletesTheAccountAtThatIndex() {
        String alice = save("alice", true);
        save("bob", true);
        // Index 1 is bob, the second account saved, so only alice is left.
        Instance.Registration.deleteAccount(1);
        assertArrayEquals(new String[]{alice}, Instance.Registration.getAccounts());
    }

    @Test
    public void aNegativeIndexClearsTheDefaultAccount() {
        String alice = save("alice", true);
        Instance.Registration.setDefaultAccount(0);
        assertEquals(alice, Instance.Registration.getDefaultAccountId());
        // -1 clears the default: its index reads back as -1 and the account as null.
        Instance.Registration.setDefaultAccount(-1);
        assertEquals(-1, Instance.Registration.getDefaultAccountIndex());
        assertNull(Instance.Registration.getDefaultAccount());
    }

    @Test
    public void indexOverloadsAskAboutTheAccountAtTheIndex() {
        String alice = save("alice", false);
        String bob = save("bob", true);
        // The same registration state is expected whether an account is asked for by index or by
        // id, whether it is enabled (bob) or disabled (alice).
        assertEquals(Instance.Registration.getRegistrationState(alice), Instance.Registration.getRegistrationState(0));
        assertEquals(Instance.Registration.getRegistrationState(bob), Instance.Registration.getRegistrationState(1));
        assertTrue(Instance.Registration.isAccountEnabled(bob));
    }
}
