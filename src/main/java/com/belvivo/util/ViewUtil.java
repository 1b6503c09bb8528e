/*
 * Static helpers that edit the RelativeLayout rules in a view's existing layout params and then
 * reapply them. Each returns the edited params. It returns null when the view is null, has no
 * params, has params of another type, or an exception occurs.
 */
package com.belvivo.util;

import android.view.View;
import android.widget.RelativeLayout;

public class ViewUtil {

    public static RelativeLayout.LayoutParams addRule(View v, int verb) {
        // -1 marks a verb with no anchor, so the verb is applied on its own.
        return addRule(v, verb, -1);
    }
    public static RelativeLayout.LayoutParams addRule(View v, int verb, int anchor) {
        return addRule(v, new int[][]{new int[]{verb, anchor}});
    }
    public static RelativeLayout.LayoutParams addRule(View v, int[]... ruleVerbs) {
        RelativeLayout.LayoutParams result = null;

        try {
            if(v != null && v.getLayoutParams() != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

                // Each entry is {verb, anchor}. A malformed entry, such as one with fewer than two
                // elements, is skipped without stopping the rest.
                for(int[] ruleVerb : ruleVerbs) {
                    try {
                        int verb = ruleVerb[0];
                        int anchor = ruleVerb[1];
                        if(anchor != -1) {
                            params.addRule(verb, anchor);
                        } else {
                            // One-argument addRule sets the verb to RelativeLayout.TRUE, as used
                            // by verbs that take no anchor view.
                            params.addRule(verb);
                        }
                    } catch(Exception e) {}
                }

                // Reassigning the params makes the view request a new layout with the changed
                // rules.
                v.setLayoutParams(params);
                result = params;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static RelativeLayout.LayoutParams removeRuleAll(View v) {
        RelativeLayout.LayoutParams result = null;

        try {
            if(v != null && v.getLayoutParams() != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

                int[] ruleList = params.getRules();

                // Verbs are indices into the rules array, so setting each index to 0 clears every
                // rule: an array of length n gets indices 0 through n-1 zeroed.
                for (int i=0; i<ruleList.length; i++) {
                    params.addRule(i, 0);
                }

                v.setLayoutParams(params);
                result = params;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
