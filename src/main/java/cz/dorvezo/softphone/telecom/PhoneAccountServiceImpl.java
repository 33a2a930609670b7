/*
 * Keeps the app's Telecom calling account in line with the call integration mode chosen in the GUI
 * settings. trySync reads that setting, maps it to a phone account mode and hands it to
 * changePhoneAccountMode. That method reads the current mode from the registered handles,
 * unregisters everything, registers at most one new account and checks the result. Failures at
 * each stage are wrapped with a stage label, and trySync logs them rather than rethrowing.
 */
package cz.dorvezo.softphone.telecom;

import android.content.ComponentName;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomLog;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

public class PhoneAccountServiceImpl extends ServiceManager.RuntimeService<Application.Service> implements PhoneAccountService
{
    private static final Log LOG = TelecomLog.createLog(PhoneAccountServiceImpl.class);

    public PhoneAccountServiceImpl()
    {
        super();
    }

    @Override
    public void onServiceCreated()
    {
    }

    @Override
    public void changePhoneAccountMode(PhoneAccountMode mode) throws PhoneAccountException
    {
        PhoneAccountMode current = getCurrentPhoneAccountMode();
        // The comparison uses the mode derived from registered handles. When the registration
        // already matches, no unregistering or permission check happens at all.
        if (current == mode)
        {
            LOG.info("Ignoring request to change calling account. Already have identical in mode " + current.name());
            return;
        }

        LOG.info("Switching calling account from " + current.name() + " to " + mode.name());
        try
        {
            assertHasPermissions(mode);
        }
        catch (PhoneAccountException e)
        {
            throw new PhoneAccountException("Precondition checks failed", e);
        }

        // Unregistering runs before the transition checks, so if registration or the checks below
        // fail, the app is left without a calling account.
        TelecomUtil.unregisterAllCallingAccounts(this);

        try
        {
            assertNoAccountsActive();
            addCallingAccount(mode);
        }
        catch (PhoneAccountException e)
        {
            throw new PhoneAccountException("Transition checks failed", e);
        }

        try
        {
            assertValidAccountRegistered(mode);
        }
        catch (PhoneAccountException e)
        {
            throw new PhoneAccountException("Postcondition checks failed", e);
        }

        LOG.info("Successfully switched calling account to " + mode.name());
    }

    @Override
    public boolean shouldUseSystemCallUI()
    {
        // A missing setting counts as BestEffort, which makes this false. A true result needs
        // Managed mode, READ_PHONE_STATE, and a system-managed handle that is actually registered.
        return CallIntegrationMode.getCurrent().orElse(CallIntegrationMode.BestEffort) == CallIntegrationMode.Managed
            && hasCallStatePermission()
            && TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent();
    }

    @Override
    public void trySync()
    {
        try
        {
            // An empty mode, which happens when no GuiContext instance exists, becomes an
            // exception so that it lands in the logging path below instead of changing anything.
            PhoneAccountMode target = CallIntegrationMode.getCurrent()
                .orElseThrow(() -> {
                    return new PhoneAccountException("Failed to get current call integration mode");
                })
                .toPhoneAccountMode();
            LOG.debug("Trying to change calling account to " + target);
            changePhoneAccountMode(target);
        }
        catch (PhoneAccountException e)
        {
            // The full stack trace, including the wrapped cause from changePhoneAccountMode, is
            // rendered into the log message.
            final StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            LOG.error("Error while attempting account change " + writer);
        }
    }
    public enum CallIntegrationMode
    {
        Managed, BestEffort, Off;

        public static Optional<CallIntegrationMode> getCurrent()
        {
            return Optional.ofNullable(GuiContext.peekInstance())
                .map(GuiContext.class::cast)
                .map(context -> {
                    // Any stored value other than bestEffort or managed maps to Off.
                    switch (context.callIntegrationMode.get())
                    {
                        case "bestEffort":
                            return BestEffort;
                        case "managed":
                            return Managed;
                        default:
                            return Off;
                    }
                });
        }

        public PhoneAccountMode toPhoneAccountMode()
        {
            switch (this)
            {
                case Managed:
                    return PhoneAccountMode.SystemManaged;
                case BestEffort:
                    return PhoneAccountMode.SelfManaged;
                case Off:
                    return PhoneAccountMode.None;
                default:
                    // Unreachable for the three declared constants; it is only hit if a constant
                    // is added without a mapping.
                    throw new IllegalArgumentException(name());
            }
        }
    }

    private PhoneAccountMode getCurrentPhoneAccountMode()
    {
        // System-managed is checked first, so if both kinds of handle were registered this reports
        // SystemManaged.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent())
        {
            return PhoneAccountMode.SystemManaged;
        }

        if (TelecomUtil.findSelfManagedPhoneAccountHandle(this).isPresent())
        {
            return PhoneAccountMode.SelfManaged;
        }

        return PhoneAccountMode.None;
    }

    private void addCallingAccount(PhoneAccountMode mode)
    {
        if (mode == PhoneAccountMode.None)
        {
            return;
        }

        // The account points Telecom at ConnectionService. The flag is true only for SelfManaged,
        // so SystemManaged registers an account that is not self-managed.
        TelecomUtil.registerCallingAccount(
            new ComponentName(this, ConnectionService.class),
            mode == PhoneAccountMode.SelfManaged);
    }

    private boolean hasCallStatePermission()
    {
        return Permission.check(android.Manifest.permission.READ_PHONE_STATE);
    }

    private void assertHasPermissions(PhoneAccountMode mode) throws PhoneAccountException
    {
        // Removing all accounts needs no permission; every other mode requires READ_PHONE_STATE.
        if (mode == PhoneAccountMode.None)
        {
            return;
        }

        if (!hasCallStatePermission())
        {
            throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
        }
    }

    private void assertNoAccountsActive() throws PhoneAccountException
    {
        if (!TelecomUtil.getAllOurPhoneAccounts(this).isEmpty())
        {
            throw new PhoneAccountException("Not all accounts removed");
        }
    }

    private void assertValidAccountRegistered(PhoneAccountMode mode) throws PhoneAccountException
    {
        // For None, any leftover account of ours fails here. For the other modes, the mode read
        // back from the registered handles must equal the requested one.
        if (mode == PhoneAccountMode.None)
        {
            assertNoAccountsActive();
        }

        PhoneAccountMode current = getCurrentPhoneAccountMode();
        if (current != mode)
        {
            throw new PhoneAccountException("Account for mode " + mode.name() + " not registered. Got " + current);
        }
    }
}
