package cz.dorvezo.theme;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that applies some stylesheet rules itself.
 */
public interface OnThemeListener
{
	/**
	 * @return true if the view has taken the rule over, so the rule's own apply is skipped
	 */
	boolean onTheme(Rule rule);
}
