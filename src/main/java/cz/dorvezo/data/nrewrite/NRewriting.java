/*
 * Keeps an ordered list of number-rewriting rules and converts it to and from an Xml tree. In that
 * tree each rule element holds a conditions child and an actions child, and every entry in them
 * carries a type attribute and an optional param attribute. The constructors read that shape and
 * getRulesXML writes the same shape back, so a rule list survives a round trip through the two.
 * The editing methods all work on one list, which getRules also hands out, and addRule and
 * updateRule drop empty rules instead of storing them.
 */
package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NRewriting {

	public static final String PREFS_NREWRITING = "NumberRewriting";
	public static final String PREFS_NREWRITING_MAIN = "MainRewriting";
	public static final String EXTRA_INDEX_RULE_EDIT = "edit_rule";

	private static final String REWRITING = "rewriting";
	private static final String RULE = "rule";
	private static final String CONDITIONS = "conditions";
	private static final String CONDITION = "condition";
	private static final String ACTIONS = "actions";
	private static final String ACTION = "action";
	private static final String ATT_TYPE = "type";
	private static final String ATT_PARAM = "param";

	/**
	 * The list order is the rule order. getRules returns this same list, so anything a caller
	 * changes in it changes this object too.
	 */
	private final List<Rule> mRules;

	public NRewriting(String rulesXML) {
		this(Xml.parse(rulesXML));
	}

	public NRewriting(Xml xml) {
		mRules = new ArrayList<>();

		// A null tree leaves the object with no rules at all.
		if (xml == null)
			return;

		// Every child counts as a rule whatever its tag name. The reader never checks for the rule
		// tag that getRulesXML writes.
		for (Xml xmlRule : xml.getChildren()) {
			Rule rule = new Rule();
			Xml xmlConditions = xmlRule.getChild(CONDITIONS);
			if (xmlConditions != null) {
				Arrays.stream(xmlConditions.getChildren()).forEach(
						xmlRuleCondition -> {
							final RuleCondition condition =
									RuleCondition.Companion.fromString(xmlRuleCondition.getAttribute(ATT_TYPE));
							// An entry whose type fromString does not recognise comes back null
							// and is skipped without notice. The rest of the rule is still kept.
							if (condition != null) {
								condition.setParam(xmlRuleCondition.getAttribute(ATT_PARAM));
								rule.getSelectedConditions().add(condition);
							}
						}
				);
			}

			Xml xmlActions = xmlRule.getChild(ACTIONS);
			if (xmlActions != null) {
				Arrays.stream(xmlActions.getChildren()).forEach(
						xmlRuleAction -> {
							final RuleAction action =
									RuleAction.Companion.fromString(xmlRuleAction.getAttribute(ATT_TYPE));
							if (action != null) {
								action.setParam(xmlRuleAction.getAttribute(ATT_PARAM));
								rule.getSelectedActions().add(action);
							}
						}
				);
			}

			// If every entry was skipped, the rule may be empty, and addRule then discards it.
			addRule(rule);
		}
	}

	public Xml getRulesXML() {
		Xml xml = new Xml(REWRITING);
		for (Rule rule : mRules) {
			Xml ruleXml = xml.createChild(RULE);
			Xml conditionsXml = ruleXml.createChild(CONDITIONS);
			for (RuleCondition condition : rule.getSelectedConditions()) {
				Xml conditionXml = conditionsXml.createChild(CONDITION);
				conditionXml.setAttribute(ATT_TYPE, String.valueOf(condition.getType()));
				RuleItem.Param param = condition.getParam();
				// The param attribute is written only when a param exists. The reader passes
				// whatever getAttribute returns for param straight to setParam.
				if (param != null)
					conditionXml.setAttribute(ATT_PARAM, param.getValue());
			}
			Xml actionsXml = ruleXml.createChild(ACTIONS);
			for (RuleAction action : rule.getSelectedActions()) {
				Xml actionXml = actionsXml.createChild(ACTION);
				actionXml.setAttribute(ATT_TYPE, String.valueOf(action.getType()));
				final RuleItem.Param param = action.getParam();
				if (param != null)
					actionXml.setAttribute(ATT_PARAM, param.getValue());
			}
		}
		return xml;
	}

	public List<Rule> getRules() {
		return mRules;
	}

	public int getRuleCount() {
		return mRules.size();
	}

	public Rule getRuleAt(final int index) {
		return mRules.get(index);
	}

	/**
	 * This swaps the two rules rather than shifting the ones in between. For example, moving 0 to
	 * 2 in [A,B,C] gives [C,B,A], not [B,C,A]. An index out of range throws.
	 */
	public void moveRule(final int from, final int to) {
		Collections.swap(mRules, from, to);
	}

	public void removeRuleAt(final int index) {
		// An index out of range is ignored, with no exception.
		if (index >= 0 && index < mRules.size())
			mRules.remove(index);
	}

	public void addRule(final Rule rule) {
		if (!rule.isEmpty())
			mRules.add(rule);
	}

	/**
	 * Unlike removeRuleAt, the index here is not checked, so an index out of range throws from
	 * List.add.
	 */
	public void addRule(final Rule rule, final int index) {
		if (!rule.isEmpty())
			mRules.add(index, rule);
	}

	public void updateRule(final Rule rule, final int index) {
		// An index out of range is ignored. A rule that was emptied during editing is removed
		// instead of stored.
		if (index >= 0 && index < mRules.size()) {
			if (rule.isEmpty())
				// remove rule which was being edited
				removeRuleAt(index);
			else
				mRules.set(index, rule);
		}
	}

	/**
	 * Returns true when any action in any rule is a DialOut instance, subclasses included.
	 */
	public boolean containsDialOut() {
		return mRules.stream()
				.flatMap(rule -> rule.getSelectedActions().stream())
				.anyMatch(a -> a instanceof RuleAction.DialOut);
	}

	public boolean containsDialAction() {
		return mRules.stream()
				.flatMap(rule -> rule.getSelectedActions().stream())
				.anyMatch(a -> a instanceof RuleAction.DialAction);
	}

}
