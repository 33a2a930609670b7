// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Contacts.NumberRewriting (the engine's number
// rewriting): rewrite(String, Xml, boolean), which applies the rules of a <rewriting> tree. The
// stored-rules natives (get/set rules, matchIncomingCallRewriting, rewrite by account) are engine
// state and belong here too once written.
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
}
