/*
 * Builds a list of blocks from JSON arrays of rule dictionaries and applies them to a view tree.
 * apply runs each matching block on a view in list order, recurses into the view's children, and
 * then notifies a view implementing OnThemedListener. Views already styled are kept in mApplied
 * and skipped until onThemeDone clears the set. apply registers this stylesheet on Theme.onDone so
 * that onThemeDone can run.
 */
package cz.dorvezo.theme;

import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.theme.matcher.Matcher;
import cz.dorvezo.theme.rule.Rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Stylesheet implements Theme.OnDone
    {
    private static final Log LOG = cz.dorvezo.theme.Theme.createLog(Stylesheet.class);
    private static final Class<?>[] INFLATION_PARAMS = new Class<?>[] { Json.class };

    private final List<Block> mRules = new ArrayList<>();
    private final Set<View> mApplied = new HashSet<>();

    public Stylesheet(List<Json.Array> sources)
        {
        // The inflaters are created on the first dictionary and shared by all blocks.
        // Non-dictionary elements are logged and skipped.
        JsonInflater<Rule> ruleInflater = null;
        JsonInflater<Matcher> matcherInflater = null;

        for(Json.Array source: sources)
            {
            for(Json holder: source)
                {
                Json.Dict dict = holder.asDict();

                if(dict == null)
                    {
                    LOG.error("Dictionary expected for a block of rules");
                    continue;
                    }

                if(ruleInflater == null)
                    ruleInflater = new JsonInflater<>(Rule.class, INFLATION_PARAMS);
                if(matcherInflater == null)
                    matcherInflater = new JsonInflater<>(Matcher.class, INFLATION_PARAMS);

                mRules.add(new Block(dict, ruleInflater, matcherInflater));
                }
            }
        }

    public void apply(View v)
        {
        if(mApplied.contains(v))
            return;

        // This registration runs on every call, including the recursive calls for children, so the
        // applied set can be cleared once theming finishes.
        Theme.onDone.add(this);

        for(Block rule: mRules)
            if(rule.match(v))
                rule.apply(v);

        // The view is marked before its children are visited, so a repeated apply on the same view
        // returns at the check above.
        mApplied.add(v);

        if(v instanceof ViewGroup)
            {
            ViewGroup group = (ViewGroup)v;
            int count = group.getChildCount();

            for(int i = 0; i < count; ++i)
                apply(group.getChildAt(i));
            }

        // onThemed runs only after the view's own blocks and all of its descendants have been
        // processed.
        if(v instanceof OnThemedListener)
            {
            OnThemedListener themedListener = (OnThemedListener)v;
            themedListener.onThemed();
            }
        }

    @Override
    public void onThemeDone()
        {
        mApplied.clear();
        }

    /**
     * The live list is returned, so changes to it affect later apply calls.
     */
    public List<Block> getRules()
        {
        return mRules;
        }
    }
