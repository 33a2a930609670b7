package cz.dorvezo.data.nrewrite

import cz.dorvezo.content.GuiContext

interface RuleItemAvailability {

    // not available when an item of the same kind is already selected
    fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
        // True for any selected item whose runtime class this item belongs to. An item is
        // therefore blocked once an item of its own class, or of a superclass, is selected.
        return currentSelect.none { it.javaClass.isInstance(this) }
    }

    /**
     * prefix available when a start with, does not start with, equals or contains condition is selected
     */
    interface Prefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // The super call keeps the same-kind exclusion; this only adds the condition check.
            return super.isAvailable(type, currentSelect)
                    && currentSelect.any { it is RuleCondition.StartWith || it is RuleCondition.DoesNotStartWith || it is RuleCondition.Equals || it is RuleCondition.Contains }
        }
    }

    /**
     * prefix available when no start with, does not start with, equals or contains condition is selected
     */
    interface NotPrefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect)
                    && !currentSelect.any { it is RuleCondition.StartWith || it is RuleCondition.DoesNotStartWith || it is RuleCondition.Equals || it is RuleCondition.Contains }
        }
    }

    /**
     * hide for equals length
     */
    interface NotLengthEquals : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect)
                    && currentSelect.none { it is RuleCondition.LengthEquals }
        }
    }

    /**
     * hide for length longer then/ shorter then
     */
    interface NotLength : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect)
                    && currentSelect.none { it is RuleCondition.ShorterThen || it is RuleCondition.LongerThen }
        }
    }

    /**
     * not available for incoming call rules or for type 0.
     */
    interface DialOut : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Both type 1 and type 0 exclude the item, on top of the same-kind check.
            return super.isAvailable(type, currentSelect) && type != 1 && type != 0
        }
    }

    /**
     * not available if recording is disabled
     */
    interface Recording : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Reads the flag on every call, so a change applies the next time the lists are built.
            return super.isAvailable(type, currentSelect) && !GuiContext.instance().recordingDisabled.get()
        }
    }

    /**
     * available only for incoming call rules
     */
    interface IncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Only type 1 passes; every other type hides the item.
            return super.isAvailable(type, currentSelect) && type == 1
        }
    }

    /**
     * not available for incoming call rules
     */
    interface NotIncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && type != 1
        }
    }
}
