// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Contacts.NumberRewriting (the engine's number
// rewriting): rewrite(String, Xml, boolean), which applies the rules of a <rewriting> tree; and the
// stored rules: the global rules and the incoming-call rules in memory, an account's own rules as the
// <rewriting> value of its account (ShadowRegistration). rewrite(number, accountId) applies the
// account's rules when it has any, else the global ones; matchIncomingCallRewriting gives the number
// the incoming-call rules make of a caller's number, when one of them matches.
//
// Rule XML (built by data.nrewrite.NRewriting): <rewriting><rule><conditions><condition type=".."
// param=".."/>...</conditions><actions><action type=".." param=".."/>...</actions></rule>...</rewriting>.
// The first rule whose conditions all hold (a rule without conditions always holds) is applied; with
// no matching rule the number comes back unchanged and every flag false. The type attribute holds the
// numbers below (data.nrewrite.RuleCondition / RuleAction getType() must use the same), or their names.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Locale;

@Implements(Instance.Contacts.NumberRewriting.class)
public class ShadowNumberRewriting {
    // Conditions
    public static final int STARTS_WITH = 1;
    public static final int DOES_NOT_START_WITH = 2;
    public static final int EQUALS = 3;
    public static final int CONTAINS = 4;
    public static final int LENGTH_EQUALS = 5;
    public static final int SHORTER_THAN = 6;
    public static final int LONGER_THAN = 7;

    private static final String[] CONDITIONS = {
            null, "startsWith", "doesNotStartWith", "equals", "contains", "lengthEquals", "shorterThan",
            "longerThan",
    };

    // Actions
    /** Removes the prefix of the rule's starts-with condition. */
    public static final int STRIP_PREFIX = 1;
    /** Replaces the prefix of the rule's starts-with condition with the param. */
    public static final int REPLACE_PREFIX = 2;
    public static final int ADD_PREFIX = 3;
    public static final int ADD_SUFFIX = 4;
    /** Removes the first param digits. */
    public static final int STRIP_DIGITS = 5;
    public static final int REPLACE_NUMBER = 6;
    /** Dial out through the account whose rules these are (only when asked to use it). */
    public static final int DIAL_OUT = 7;
    public static final int ASK_USER = 8;
    /** Records the call; param "1" (or none) on, "0" off. */
    public static final int AUTO_RECORD = 9;
    /** Dials with the dial action whose id is the param. */
    public static final int DIAL_ACTION = 10;

    private static final String[] ACTIONS = {
            null, "stripPrefix", "replacePrefix", "addPrefix", "addSuffix", "stripDigits", "replaceNumber",
            "dialOut", "askUser", "autoRecord", "dialAction",
    };

    private static int type(Xml item, String[] names) {
        String type = item.getAttribute("type");
        if (type == null)
            return 0;
        try {
            return Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            for (int i = 1; i < names.length; ++i)
                if (names[i].equalsIgnoreCase(type.trim()))
                    return i;
            return 0;
        }
    }

    private static int number(String param) {
        try {
            return Integer.parseInt(param == null ? "" : param.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean holds(Xml condition, String number) {
        String param = condition.getAttribute("param");
        String p = param == null ? "" : param;
        switch (type(condition, CONDITIONS)) {
            case STARTS_WITH: return number.startsWith(p);
            case DOES_NOT_START_WITH: return !number.startsWith(p);
            case EQUALS: return number.equals(p);
            case CONTAINS: return number.contains(p);
            case LENGTH_EQUALS: return number.length() == number(param);
            case SHORTER_THAN: return number(param) >= 0 && number.length() < number(param);
            case LONGER_THAN: return number(param) >= 0 && number.length() > number(param);
            default: return false;
        }
    }

    /** The prefix of the rule's starts-with condition, or "" when it has none. */
    private static String prefix(Xml conditions) {
        if (conditions != null)
            for (Xml c : conditions.getChildren())
                if (type(c, CONDITIONS) == STARTS_WITH && c.getAttribute("param") != null)
                    return c.getAttribute("param");
        return "";
    }

    @Implementation
    protected static Instance.Contacts.NumberRewriting.Result rewrite(String number, Xml rules,
            boolean flag) {
        String result = number == null ? "" : number;
        boolean overrideDialOutAccount = false;
        boolean askUser = false;
        boolean shouldAutoRecord = false;
        DialAction dialAction = null;
        Xml[] ruleList = rules == null ? new Xml[0] : rules.getChildren();
        for (Xml rule : ruleList) {
            Xml conditions = rule.getChild("conditions");
            boolean match = true;
            if (conditions != null)
                for (Xml c : conditions.getChildren())
                    match &= holds(c, result);
            if (!match)
                continue;
            String prefix = prefix(conditions);
            Xml actions = rule.getChild("actions");
            for (Xml a : actions == null ? new Xml[0] : actions.getChildren()) {
                String param = a.getAttribute("param");
                String p = param == null ? "" : param;
                switch (type(a, ACTIONS)) {
                    case STRIP_PREFIX:
                        if (result.startsWith(prefix))
                            result = result.substring(prefix.length());
                        break;
                    case REPLACE_PREFIX:
                        result = p + (result.startsWith(prefix) ? result.substring(prefix.length()) : result);
                        break;
                    case ADD_PREFIX: result = p + result; break;
                    case ADD_SUFFIX: result = result + p; break;
                    case STRIP_DIGITS: {
                        int n = number(param);
                        if (n > 0)
                            result = n >= result.length() ? "" : result.substring(n);
                        break;
                    }
                    case REPLACE_NUMBER: result = p; break;
                    case DIAL_OUT: overrideDialOutAccount = flag; break;
                    case ASK_USER: askUser = true; break;
                    case AUTO_RECORD: shouldAutoRecord = !"0".equals(p.trim().toLowerCase(Locale.ROOT)); break;
                    case DIAL_ACTION: dialAction = param == null || param.isEmpty() ? null : DialAction.from(param); break;
                    default: break;
                }
            }
            break;
        }
        return new Instance.Contacts.NumberRewriting.Result(result, overrideDialOutAccount, askUser,
                shouldAutoRecord, dialAction);
    }

    // ---------------------------------------------------------------------------------------------
    // Stored rules

    static final String ROOT = "rewriting";

    private static Xml globalRules;
    private static Xml incomingRules;

    private static Xml copyOrEmpty(Xml rules) {
        return rules == null ? new Xml(ROOT) : rules.clone();
    }

    private static boolean hasRules(Xml rules) {
        return rules != null && rules.getChildren().length > 0;
    }

    /** Whether one of the rules holds for the number. */
    private static boolean anyRuleHolds(String number, Xml rules) {
        for (Xml rule : rules.getChildren()) {
            Xml conditions = rule.getChild("conditions");
            boolean match = true;
            if (conditions != null)
                for (Xml c : conditions.getChildren())
                    match &= holds(c, number);
            if (match)
                return true;
        }
        return false;
    }

    @Implementation
    protected static synchronized Xml getIncomingCallRewritingRules() {
        return copyOrEmpty(incomingRules);
    }

    /** The global rules for a null account id, else the account's own (empty when it has none). */
    @Implementation
    protected static Xml getRewriterRules(String accountId) {
        if (accountId == null) {
            synchronized (ShadowNumberRewriting.class) {
                return copyOrEmpty(globalRules);
            }
        }
        AccountXml account = ShadowRegistration.stored(accountId);
        return copyOrEmpty(account == null ? null : account.getXml().getChild(ROOT));
    }

    @Implementation
    protected static String[] matchIncomingCallRewriting(String number) {
        Xml rules = getIncomingCallRewritingRules();
        String n = number == null ? "" : number;
        if (!anyRuleHolds(n, rules))
            return new String[0];
        return new String[]{rewrite(n, rules, false).number};
    }

    @Implementation
    protected static Instance.Contacts.NumberRewriting.Result rewrite(String number, String accountId) {
        Xml rules = accountId == null ? null : getRewriterRules(accountId);
        if (!hasRules(rules))
            rules = getRewriterRules(null);
        return rewrite(number, rules, accountId != null);
    }

    @Implementation
    protected static synchronized boolean setIncomingCallRewritingRules(Xml rules) {
        incomingRules = rules == null ? null : rules.clone();
        return true;
    }

    /** Stores the global rules (null account id) or the account's; false for an unknown account. */
    @Implementation
    protected static boolean setRewriterRules(String accountId, Xml rules) {
        if (accountId == null) {
            synchronized (ShadowNumberRewriting.class) {
                globalRules = rules == null ? null : rules.clone();
            }
            return true;
        }
        AccountXml account = ShadowRegistration.stored(accountId);
        if (account == null)
            return false;
        synchronized (ShadowRegistration.class) {
            if (rules == null) {
                account.removeAll(ROOT);
            } else {
                Xml named = rules.getName().equals(ROOT) ? rules : copyAs(rules);
                account.mergeValue(named, MergeableNodeAttributes.gui());
            }
        }
        return true;
    }

    /** The rules under the root name <rewriting>. */
    private static Xml copyAs(Xml rules) {
        Xml named = new Xml(ROOT);
        for (Xml rule : rules.getChildren())
            named.copyChild(rule);
        return named;
    }

    @Resetter
    public static synchronized void reset() {
        globalRules = null;
        incomingRules = null;
    }
}
