/*
 * Reads the activity stream macro's parameters through a WikiMacroParametersParser that knows the
 * names top, query, project, group and activities. validate gathers every problem into one
 * newline-separated message, or returns null when there is none. The getters turn the same
 * parameters into a count, a query, a scope and an activities list. getTop and getScope fall back
 * to defaults on bad or missing input, but getActivities throws for a list that validate reports,
 * so callers should run validate first.
 */
package com.cydevia.alm.ui.shared.wiki.activity;

import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiMacroParametersParser;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class ActivityStreamMacroConfiguration {
    private WikiMacroParametersParser parser;
    
    public static final String TOP = "top";
    public static final String QUERY = "query";
    public static final String PROJECT = "project";
    public static final String GROUP = "group";
    public static final String ACTIVITIES = "activities";
    public static final String VALUE_CURRENT = "@current";
    
    public ActivityStreamMacroConfiguration(WikiMacro macro) {
        this.parser = new WikiMacroParametersParser(macro, new String[]{TOP, QUERY, PROJECT, GROUP, ACTIVITIES});
    }
    
    public String validate() {
        int count = this.parser.getAnonymousParametersCount();
        String query = this.parser.getNamedParameter(QUERY);
        // The first anonymous parameter serves as the query when no named query is given, so it is
        // allowed only then. With no named query and three anonymous parameters, indices 1 and 2
        // are reported; with a named query, all three are.
        int allowedAnnonymousCount = (query == null) ? 1 : 0;
        String result = "";
        for (int i = allowedAnnonymousCount; i < count; i++) {
            result += Localization.getString("validation.unknownParameter") + Localization.getString("definition.colon") + " " + this.parser.getAnonymousParameter(i) + "\n";
        }
        
        String project = this.parser.getNamedParameter(PROJECT);
        String group = this.parser.getNamedParameter(GROUP);
        // Project and group exclude each other; here each is checked only for being non-empty.
        if (!JSSharedUtil.isEmptyString(project) && !JSSharedUtil.isEmptyString(group)) {
            result += Localization.getString("macro.activity-stream.errorProjectAndGroup") + "\n";
        }
        
        String topStr = this.parser.getNamedParameter(TOP);
        // Checks only that the value parses as an integer, so zero and negative values pass.
        if (!JSSharedUtil.isEmptyString(topStr)) {
            try {
                Integer.parseInt(topStr);
            } catch (NumberFormatException e) {
                result += Localization.getString("macro.activity-stream.errorTopNotNumber") + "\n";
            }
        }
        
        String activities = this.parser.getNamedParameter(ACTIVITIES);
        // A null activities value parses to empty lists, so a missing parameter is not an error.
        try {
            new ActivitiesParameter(activities);
        } catch (ActivitiesParameter.ParsingError e) {
            result += Localization.getString("macro.activity-stream.errorParsingActivities") + "\n";
        }
        
        // An empty message means no problem was found, which the method reports as null.
        if (JSSharedUtil.isEmptyString(result)) {
            return null;
        }
        
        return result;
    }
    
    /**
     * Returns 10 when top is empty or not a number; for example, "abc" gives 10 and "25" gives 25.
     */
    public int getTop() {
        String topStr = this.parser.getNamedParameter(TOP);
        if (JSSharedUtil.isEmptyString(topStr)) {
            return 10;
        }
        
        try {
            return Integer.parseInt(topStr);
        } catch (NumberFormatException e) {
            return 10;
        }
    }
    
    public String getQuery() {
        String query = this.parser.getNamedParameter(QUERY);
        // Falls back to the first anonymous parameter only when the named query is null; an empty
        // named query is returned unchanged.
        if (query == null) {
            query = this.parser.getAnonymousParameter(0);
        }
        return query;
    }
    
    public IScope getScope() {
        String project = this.parser.getNamedParameter(PROJECT);
        // Project takes precedence over group. The value @current, even with surrounding spaces,
        // yields null, the same result as when neither parameter is given.
        if (!JSSharedUtil.isEmptyString(project)) {
            if (VALUE_CURRENT.equals(project.trim())) {
                return null;
            }
            return new ProjectScope(project);
        }
        
        String group = this.parser.getNamedParameter(GROUP);
        if (!JSSharedUtil.isEmptyString(group)) {
            if (VALUE_CURRENT.equals(group.trim())) {
                return null;
            }
            return new ProjectGroupScope(group);
        }
        return null;
    }

    public ActivitiesParameter getActivities() {
        String activities = this.parser.getNamedParameter(ACTIVITIES);
        try {
            return new ActivitiesParameter(activities);
        } catch (ActivitiesParameter.ParsingError e) {
            // Wraps the checked ParsingError so callers need no throws clause; an invalid list
            // reaches them as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
