/*
 * Applies one stylesheet block, built from a JSON dictionary, to matching views. Keys starting
 * with '@' become matchers that decide whether a view is targeted, keys starting with '#' are
 * skipped, and every other key becomes a rule. The constructor inflates both kinds through the
 * given inflaters and logs and drops any entry that fails to inflate. Callers use match to test a
 * view before calling apply. A view implementing OnThemeListener can take over any rule so that
 * the rule's default apply is skipped.
 */
package cz.dorvezo.theme;

import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.theme.matcher.Matcher;
import cz.dorvezo.theme.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Block
    {
    private static final Log LOG = Theme.createLog(Block.class); 

    private final Map<String, Rule> mRules = new HashMap<>();
    private List<Matcher> mMatchers = null;

    Block() {}

    Block(Json.Dict dict, Inflater<Rule> ruleInflater, Inflater<Matcher> matcherInflater)
        {
        for(Map.Entry<String,Json> item: dict.entrySet())
            {
            final String selector = item.getKey();
            final Json holder = item.getValue();

            // Keys beginning with '#' are ignored entirely, so neither a matcher nor a rule is
            // created for them.
            if(selector.charAt(0) == '#')
                continue;

            if(selector.charAt(0) == '@')
                {
                // The list is created lazily, and null means the block has no matchers, which
                // match treats as accepting every view.
                if(mMatchers == null)
                    mMatchers = new ArrayList<>();

                String key = selector.substring(1);
                Matcher matcher = inflate(key, holder, matcherInflater);
                if(matcher == null)
                    LOG.error("Failed to inflate matcher “%s”", key);
                else
                    mMatchers.add(matcher);
                }
            else
                {
                Rule rule = inflate(selector, holder, ruleInflater);
                if(rule == null)
                    LOG.error("Failed to inflate rule “%s”", selector);
                else
                    mRules.put(selector, rule);
                }
            }
        }

    /**
     * The selector is split on '/'. The first segment is the inflation key, and the holder is
     * wrapped in one nested dictionary per remaining segment, with the last segment innermost.
     * Example: "a/b/c" with value v inflates key "a" with holder {"b": {"c": v}}.
     */
    private static <T> T inflate(String selector, Json holder, Inflater<T> inflater)
            {
            String[] parts = selector.split("/");
            String key = parts[0];
            for (int i = parts.length - 1; i > 0; --i)
                {
                Json.Dict d = new Json.Dict();
                d.put(parts[i], holder);
                holder = new Json(d);
                }
            return inflater.inflate(AndroidUtil.getContext(), key, holder);
            }
    
    /**
     * Every matcher must accept the view (logical AND), so a block with no matchers applies to all
     * views.
     */
    public boolean match(View view)
        {
        if(mMatchers == null)
            return true;
        
        for(Matcher m : mMatchers)
            if(!m.match(view))
                return false;

        return true;
        }
    
    public void apply(View view)
        {
        OnThemeListener override = null;
        if(view instanceof OnThemeListener)
            override = (OnThemeListener)view;

        // Rules come from a HashMap, so no order among the rules of one block is guaranteed. When
        // onTheme returns true, the view has handled the rule itself and rule.apply is skipped.
        for(Rule rule: mRules.values())
            {
            if(override == null || !override.onTheme(rule))
                rule.apply(view);
            }
        }
    }
