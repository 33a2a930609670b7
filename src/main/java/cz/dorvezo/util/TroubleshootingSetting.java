package cz.dorvezo.util;

/**
 * A troubleshooting option that a flavour of the app offers through
 * {@code Application.getTroubleshootingSetting()} (none in the base app). It declares no members
 * yet: no caller in the tree reads one.
 */
public interface TroubleshootingSetting {
}
