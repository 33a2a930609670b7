package cz.dorvezo.data.nrewrite

import android.text.InputType

/**
 * The action part of a number rewriting rule. [getType] is the number the engine reads from the
 * type attribute of an action in the rules XML.
 */
sealed class RuleAction(private val title: String, override val prefix: String) : RuleItem() {

    override fun getTitle(): String = title

    /** Removes the prefix that the rule's condition matched. */
    class StripPrefix : RuleAction("Strip prefix", "Strip prefix"), RuleItemAvailability.Prefix {
        override var param: Param? = null
        override fun getType(): Int = STRIP_PREFIX
    }

    /** Replaces the prefix that the rule's condition matched. */
    class ReplacePrefix : RuleAction("Replace prefix", "Replace prefix"), RuleItemAvailability.Prefix,
        ContentDescription.ActionParamDescription {
        override var param: Param? = Param(hint = "New prefix")
        override fun getType(): Int = REPLACE_PREFIX
    }

    class AddPrefix : RuleAction("Add prefix", "Add prefix"), ContentDescription.ActionParamDescription {
        override var param: Param? = Param(hint = "Prefix")
        override fun getType(): Int = ADD_PREFIX
    }

    class AddSuffix : RuleAction("Add suffix", "Add suffix"), ContentDescription.ActionParamDescription {
        override var param: Param? = Param(hint = "Suffix")
        override fun getType(): Int = ADD_SUFFIX
    }

    /** Removes the given count of leading digits; only for rules without a prefix condition. */
    class StripDigits : RuleAction("Strip digits", "Strip digits"), RuleItemAvailability.NotPrefix,
        ContentDescription.ActionParamDescription {
        override var param: Param? = Param(hint = "Count", inputType = InputType.TYPE_CLASS_NUMBER)
        override fun getType(): Int = STRIP_DIGITS
    }

    class ReplaceNumber : RuleAction("Replace number", "Replace number"), ContentDescription.ActionParamDescription {
        override var param: Param? = Param(hint = "Number")
        override fun getType(): Int = REPLACE_NUMBER
    }

    /** Dials out through the account whose rules these are. */
    class DialOut : RuleAction("Dial out", "Dial out"), RuleItemAvailability.DialOut {
        override var param: Param? = null
        override fun getType(): Int = DIAL_OUT
    }

    /** Asks the user before dialing. */
    class AskUser : RuleAction("Ask", "Ask"), RuleItemAvailability.NotIncomingCall {
        override var param: Param? = null
        override fun getType(): Int = ASK_USER
    }

    /** Records the call, or not ("1" / "0"). */
    class AutoRecord : RuleAction("Record automatically", "Record automatically"), RuleItemAvailability.Recording,
        RuleItemAvailability.NotIncomingCall {
        override var param: Param? = Param.ofBool(true)
        override fun getType(): Int = AUTO_RECORD
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean =
            super<RuleItemAvailability.Recording>.isAvailable(type, currentSelect)
                    && super<RuleItemAvailability.NotIncomingCall>.isAvailable(type, currentSelect)
        override fun getContentDescription(): String =
            if (param?.value == "0") "$prefix = off" else prefix
    }

    /** Dials with the dial action whose id is the param. */
    class DialAction : RuleAction("Dial action", "Dial action"), RuleItemAvailability.NotIncomingCall,
        ContentDescription.ActionParamDescription {
        override var param: Param? = Param.ofText(hint = "Dial action")
        override fun getType(): Int = DIAL_ACTION
    }

    companion object {
        const val STRIP_PREFIX = 1
        const val REPLACE_PREFIX = 2
        const val ADD_PREFIX = 3
        const val ADD_SUFFIX = 4
        const val STRIP_DIGITS = 5
        const val REPLACE_NUMBER = 6
        const val DIAL_OUT = 7
        const val ASK_USER = 8
        const val AUTO_RECORD = 9
        const val DIAL_ACTION = 10

        /** A new instance of every action, in menu order. */
        @JvmStatic
        val allActions: List<RuleAction>
            get() = listOf(StripPrefix(), ReplacePrefix(), AddPrefix(), AddSuffix(), StripDigits(),
                ReplaceNumber(), DialOut(), AskUser(), AutoRecord(), DialAction())

        /** A new action for the type attribute (its number or its class name), or null if unknown. */
        @JvmStatic
        fun fromString(type: String?): RuleAction? {
            val text = type?.trim() ?: return null
            val number = text.toIntOrNull()
            return allActions.firstOrNull {
                if (number != null) it.getType() == number
                else it.javaClass.simpleName.equals(text, ignoreCase = true)
            }
        }
    }
}
