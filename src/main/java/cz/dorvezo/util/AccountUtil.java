/*
 * Reads account settings through AccountExt lookups and returns false, an empty set or "full" when
 * the account or property is missing. Incoming-call mode queries are handed to IncomingCallsMode.
 * The forwarding checks also consult the global GuiContext forwarding settings, so a found account
 * can report forwarding even when none of its own flags are set.
 */
package cz.dorvezo.util;

import android.text.TextUtils;
import android.util.Pair;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AccountUtil {

	/**
	 * These constants are the property names passed to getBoolProp by the lookups below.
	 */
	public final static String CONFERENCING_ENABLED = "conferencingEnabled";
	public final static String LINKUP_MESSAGING_ENABLED = "linkupMessagingEnabled";
	public final static String CHIME_CONFERENCING_LOGGING_ENABLED = "chimeConferencingServicesLogging";

	public static void deleteAllAccounts() {
		// Every account returned by the All filter is deleted by its ID through the registration
		// API.
		AccountExt.filterAccounts(AccountExt.AccountFilter.All).forEach(account -> Instance.Registration.deleteAccount(account.getId()));
	}

	/**
	 * The title is used when present and the username only when there is no title. The result is
	 * empty when the account is not found or has neither property.
	 */
	public static Optional<String> getAccountName(String accountId) {
		return AccountExt.findAccount(accountId).flatMap(account -> {
			Optional<String> name = account.getStringProp("title");
			if (name.isPresent()) {
				return name;
			} else {
				return account.getStringProp("username");
			}
		});
	}

	public static boolean isAccountForwardingEnabled(String accountId) {
		return AccountExt.findAccount(accountId)
				.map(AccountUtil::isAccountForwardingEnabled)
				.orElse(false);
	}

	/**
	 * Returns the names of the enabled forwarding flags, or a new empty set when no account
	 * matches the ID.
	 */
	public static Set<String> getAccountForwardingEnabled(String accountId) {
		return AccountExt.findAccount(accountId)
				.map(AccountUtil::getAccountForwardingEnabled)
				.orElseGet(HashSet::new);
	}

	public static boolean isAccountForwardingEnabled(AccountExt.AccountInfo account) {
		return !getAccountForwardingEnabled(account).isEmpty();
	}

	public static Set<String> getAccountForwardingEnabled(AccountExt.AccountInfo account) {
		// Each per-account mode counts only when its number property exists and its flag is true.
		// Global GuiContext forwarding adds "forwardingEnabled" when it is on and its number is
		// not empty. Because the results are collected into a set, "forwardingEnabled" appears
		// once even if both sources report it. For example, with forwardingBusyEnabled true,
		// forwardingBusyNumber set and global forwarding off, the result is
		// {"forwardingBusyEnabled"}.
		return Stream.concat(
				Stream.of(
						new Pair<>("forwardingEnabled","forwardingNumber"),
						new Pair<>("forwardingNoAnswerEnabled","forwardingNoAnswerNumber"),
						new Pair<>("forwardingBusyEnabled","forwardingBusyNumber")
				)
						.filter(pair -> account.getStringProp(pair.second).isPresent() && account.getBoolProp(pair.first).orElse(false))
						.map(pair -> pair.first),
				Stream.of(GuiContext.instance().forwardingEnabled.get() && !TextUtils.isEmpty(GuiContext.instance().forwardingNumber.get()) ? "forwardingEnabled" : null
				)
						.filter(Objects::nonNull))
				.collect(Collectors.toSet());
	}

	public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
		return AccountExt.findAccount(accountId)
				.flatMap(account -> account.getBoolProp("allowDiversionHeader"))
				.orElse(false);
	}

	public static boolean isAutoAnswerEnabled(String accountId) {
		return AccountExt.findAccount(accountId)
				.flatMap(account -> account.getBoolProp("appInitiatedAutoAnswerEnabled"))
				.orElse(false);
	}

	public static boolean isAnyAccountKeepAwake() {
		return IncomingCallsMode.isAnyAccountKeepAwake();
	}

	public static boolean isAnyAccountPush() {
		return IncomingCallsMode.isAnyAccountPush();
	}

	public static boolean isIncomingCallsEnabled() {
		return IncomingCallsMode.isIncomingCallsEnabled();
	}

	public static String getEffectiveIncomingCallsMode(String accountId) {
		return IncomingCallsMode.getEffectiveIncomingCallsMode(accountId);
	}

	/**
	 * An enabled account counts only when both codec order properties are present, whatever their
	 * values.
	 */
	public static boolean isAnyAccountVideoEnabled() {
		return AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled)
				.anyMatch(account -> account.getStringProp("videoCodecOrder").isPresent() &&
							  account.getStringProp("videoCodecOrder3G").isPresent());
	}

	public static boolean isAddNewAccountAllowed() {
		// For example, with maxAccounts 3 and three registered accounts, 3 < 3 is false, so no new
		// account is allowed.
		return Instance.Registration.getAccountCount() < GuiContext.instance().maxAccounts.get();
	}

	public static boolean isNotifyCallAnsweredElsewhereEnabled(String accountId) {
		return AccountExt.findAccountOrDefault(accountId)
				.flatMap(account -> account.getBoolProp("saveAndNotifyCallsAnsweredElseWhere"))
				.orElse(false);
	}

	public static boolean isChimeConferencingLoggingEnabled(String accountId) {
		return AccountExt.findAccountOrDefault(accountId)
				.flatMap(account -> account.getBoolProp(CHIME_CONFERENCING_LOGGING_ENABLED))
				.orElse(false);
	}

	public static boolean isConferencingEnabled(String accountId) {
		return AccountExt.findAccountOrDefault(accountId)
				.flatMap(account -> account.getBoolProp(CONFERENCING_ENABLED))
				.orElse(false);
	}

	public static boolean isLinkupMessagingEnabled(String accountId) {
		return AccountExt.findAccountOrDefault(accountId)
				.flatMap(account -> account.getBoolProp(LINKUP_MESSAGING_ENABLED))
				.orElse(false);
	}

	/**
	 * Any value other than "none" or "sender" maps to "full", as does a missing account or
	 * property; for example, "partial" becomes "full".
	 */
	public static String getMessagePreviewMode(String accountId) {
		return AccountExt.findAccount(accountId)
				.flatMap(account -> account.getStringProp("messagePreview"))
				.map(str -> {
					switch (str) {
						case "none":
							return "none";
						case "sender":
							return "sender";
						case "full":
							return "full";
						default:
							return "full";
					}
				})
				.orElse("full");
	}

	/**
	 * Returns the account with the provided account ID populated with template defaults.
	 */
	@JNI
	public static native AccountXml getAccountWithTemplateDefaults(String accountId);

}
