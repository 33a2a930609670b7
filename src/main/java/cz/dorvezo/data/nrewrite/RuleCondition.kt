/*
 * Defines the conditions a number rewriting rule can test a number against. Each subclass carries
 * its type number and an editable param with an input hint, and some also limit which other
 * selected items they may be combined with. The companion maps type numbers and class names to
 * fresh instances: allConditions builds its list anew on every access, and fromString picks the
 * first match from that list, so each result has its own mutable param.
 */
package cz.dorvezo.data.nrewrite

import android.text.InputType

/**
 * The condition part of a number rewriting rule. [getType] is the number the engine reads from
 * the type attribute of a condition in the rules XML.
 */
sealed class RuleCondition(private val title: String, override val prefix: String) : RuleItem() {

    override fun getTitle(): String = title

    /**
     * Each prefix in this class ends in a space, unlike the matching title.
     */
    class StartWith : RuleCondition("Starts with", "Starts with ") {
        override var param: Param? = Param(hint = "Prefix")
        override fun getType(): Int = STARTS_WITH
    }

    class DoesNotStartWith : RuleCondition("Does not start with", "Does not start with ") {
        override var param: Param? = Param(hint = "Prefix")
        override fun getType(): Int = DOES_NOT_START_WITH
    }

    class Equals : RuleCondition("Equals", "Equals "), RuleItemAvailability.NotLengthEquals {
        override var param: Param? = Param(hint = "Number")
        override fun getType(): Int = EQUALS
        /**
         * Equals is offered only when the inherited availability check passes and no ShorterThen
         * or LongerThen is already selected; a rule already holding a ShorterThen condition
         * therefore cannot also get an Equals condition.
         */
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean =
            super<RuleItemAvailability.NotLengthEquals>.isAvailable(type, currentSelect)
                    && currentSelect.none { it is ShorterThen || it is LongerThen }
    }

    class Contains : RuleCondition("Contains", "Contains ") {
        override var param: Param? = Param(hint = "Digits")
        override fun getType(): Int = CONTAINS
    }

    class LengthEquals : RuleCondition("Length equals", "Length equals "), RuleItemAvailability.NotLength {
        override var param: Param? = Param(hint = "Length", inputType = InputType.TYPE_CLASS_NUMBER)
        override fun getType(): Int = LENGTH_EQUALS
    }

    class ShorterThen : RuleCondition("Shorter than", "Shorter than "), RuleItemAvailability.NotLengthEquals {
        override var param: Param? = Param(hint = "Length", inputType = InputType.TYPE_CLASS_NUMBER)
        override fun getType(): Int = SHORTER_THAN
    }

    class LongerThen : RuleCondition("Longer than", "Longer than "), RuleItemAvailability.NotLengthEquals {
        override var param: Param? = Param(hint = "Length", inputType = InputType.TYPE_CLASS_NUMBER)
        override fun getType(): Int = LONGER_THAN
    }

    /**
     * These numbers must stay distinct, because fromString returns the first condition whose
     * getType matches.
     */
    companion object {
        const val STARTS_WITH = 1
        const val DOES_NOT_START_WITH = 2
        const val EQUALS = 3
        const val CONTAINS = 4
        const val LENGTH_EQUALS = 5
        const val SHORTER_THAN = 6
        const val LONGER_THAN = 7

        /** A new instance of every condition, in menu order. */
        @JvmStatic
        val allConditions: List<RuleCondition>
            get() = listOf(StartWith(), DoesNotStartWith(), Equals(), Contains(), LengthEquals(),
                ShorterThen(), LongerThen())

        /** A new condition for the type attribute (its number or its title), or null if unknown. */
        @JvmStatic
        fun fromString(type: String?): RuleCondition? {
            // Null input gives null; surrounding spaces are trimmed first, so " 3 " finds Equals.
            val text = type?.trim() ?: return null
            val number = text.toIntOrNull()
            return allConditions.firstOrNull {
                // Text that is not a whole number is compared with the class's simple name,
                // ignoring case, so "startwith" finds StartWith and "shorterthen" finds
                // ShorterThen.
                if (number != null) it.getType() == number
                else it.javaClass.simpleName.equals(text, ignoreCase = true)
            }
        }
    }
}
