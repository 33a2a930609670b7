package cz.dorvezo.forms;

import androidx.annotation.Nullable;

import cz.dorvezo.forms.condition.Condition;

/**
 * An item whose visibility is governed by a condition.
 */
public interface ConditionOwner
{
	/**
	 * @return the condition, or null when the item is always shown
	 */
	@Nullable
	Condition getCondition();
}
