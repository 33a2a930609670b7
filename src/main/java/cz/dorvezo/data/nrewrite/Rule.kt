/*
 * Holds a rule's selected conditions and actions. It filters the global condition and action lists
 * down to the entries still allowed for the given type alongside the current selection.
 */
package cz.dorvezo.data.nrewrite

import java.util.stream.Collectors

class Rule {

    /**
     * Lists actions before conditions and builds a new combined list on every read.
     */
    val allSelectedItems: List<RuleItem>
        get() = selectedActions + selectedConditions

    val selectedConditions: List<RuleCondition> = mutableListOf()

    val selectedActions: List<RuleAction> = mutableListOf()

    val isEmpty: Boolean
        get() = selectedConditions.isEmpty() && selectedActions.isEmpty()

    fun getAvailableConditions(type: Int): List<RuleCondition> {
        // The combined list is built once here, so the filter does not rebuild it for every
        // candidate.
        val allItems = allSelectedItems
        return RuleCondition
            .allConditions
            .stream()
            .filter { item ->
                item.isAvailable(type, allItems)
            }
            .collect(Collectors.toList())
    }

    fun getAvailableActions(type: Int): List<RuleAction> {
        val allItems = allSelectedItems
        return RuleAction
            .allActions
            .stream()
            .filter { item ->
                item.isAvailable(type, allItems)
            }
            .collect(Collectors.toList())
    }
}
