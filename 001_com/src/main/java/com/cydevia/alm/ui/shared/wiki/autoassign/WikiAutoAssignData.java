/*
 * Carries the autoassign macro's state: a list of rules, an index into that list, the user options
 * to offer, and flags for whether a configuration exists and whether the user may modify it.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Data transferred for autoassign WMR.
 * 
 */
public class WikiAutoAssignData implements WikiMacro.Data {

    public LinkedList<JSAutoAssignRule> rules = new LinkedList<JSAutoAssignRule>();
    public int detailRuleIndex = 0;
    public boolean configurationExists;
    /**
     * A LinkedHashSet keeps the options in insertion order and drops any option equal to one
     * already added.
     */
    public Set<JSEnumOption> availableUsers = new LinkedHashSet<JSEnumOption>();
    public boolean addBelow;

    public boolean hasModifyPermission;

}
