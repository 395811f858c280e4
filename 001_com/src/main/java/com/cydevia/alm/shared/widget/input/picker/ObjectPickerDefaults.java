/*
 * Holds the default table columns and sort order for each kind of object a picker can list. `set`
 * copies the matching pair into a request, choosing by the request's prototype. For Plan and
 * TestRun, the request's `selectTemplates` flag decides between the template pair and the normal
 * pair. A prototype with no case here leaves the request's columns and sort unchanged. `set`
 * assigns these shared array instances directly, so every request configured this way points at
 * the same arrays.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.cydevia.alm.shared.api.model.PrototypeEnum;

import org.jetbrains.annotations.NotNull;

public class ObjectPickerDefaults
{
    /**
     * Each array lists field names in display order. ObjectPickerRequest uses them as header
     * labels, and ObjectPickerLazyRequest renders one cell per name in the same order, so headers
     * and cells line up.
     */
    public static final String[] workItemColumns = new String[]{"id", "title", "status", "assignee", "project"};
    public static final String[] planColumns = new String[]{"name", "status", "dueDate", "parent", "project"};
    public static final String[] planTemplateColumns = new String[]{"name", "project"};
    public static final String[] testRunColumns = new String[]{"id", "title", "template", "project"};
    public static final String[] testRunTemplateColumns = new String[]{"id", "title", "type", "project"};
    public static final String[] documentColumns = new String[]{"title", "status", "updated", "moduleFolder", "project"};
    public static final String[] richPageColumns = new String[]{"title", "updated", "spaceId", "project"};
    public static final String[] wikiPageColumns = new String[]{"title", "updated", "spaceId", "project"};
    public static final String[] projectColumns = new String[]{"name", "lead", "active", "projectGroup"};
    public static final String[] userColumns = new String[]{"name", "email"};
    public static final String[] timePointColumns = new String[]{"name", "time", "earliestPlannedStart",
            "closed", "project"};
    public static final String[] categoryColumns = new String[]{"name", "description", "project"};

    /**
     * These strings go to the search's sort call as given. A string can list several keys
     * separated by spaces, as workItemSort does with created and then id.
     */
    public static final String workItemSort = "~created ~id";
    public static final String planSort = "~dueDate";
    public static final String planTemplateSort = "name id";
    public static final String testRunSort = "~updated";
    public static final String testRunTemplateSort = "id title";
    public static final String documentSort = "~updated";
    public static final String richPageSort = "~updated";
    public static final String wikiPageSort = "~updated";
    public static final String projectSort = "name";
    public static final String userSort = "name";
    public static final String timePointSort = "~time";
    public static final String categorySort = "name";

    /**
     * Reads both `prototype` and `selectTemplates`, so both must be set on the request before this
     * call. For example, Plan with `selectTemplates` true gets columns name and project, and sort
     * "name id".
     */
    public static void set(@NotNull ObjectPickerRequest request)
    {
        switch (request.prototype)
        {
            case WorkItem:
            {
                request.columns = workItemColumns;
                request.sort = workItemSort;
                break;
            }
            case Document:
            {
                request.columns = documentColumns;
                request.sort = documentSort;
                break;
            }
            case RichPage:
            {
                request.columns = richPageColumns;
                request.sort = richPageSort;
                break;
            }
            case WikiPage:
            {
                request.columns = wikiPageColumns;
                request.sort = wikiPageSort;
                break;
            }
            case Plan:
            {
                // Templates have their own smaller column set. A Plan request without templates
                // gets name, status, dueDate, parent and project, sorted by dueDate.
                request.columns = request.selectTemplates ? planTemplateColumns : planColumns;
                request.sort = request.selectTemplates ? planTemplateSort : planSort;
                break;
            }
            case TestRun:
            {
                request.columns = request.selectTemplates ? testRunTemplateColumns : testRunColumns;
                request.sort = request.selectTemplates ? testRunTemplateSort : testRunSort;
                break;
            }
            case Project:
            {
                request.columns = projectColumns;
                request.sort = projectSort;
                break;
            }
            case User:
            {
                request.columns = userColumns;
                request.sort = userSort;
                break;
            }
            case TimePoint:
            {
                request.columns = timePointColumns;
                request.sort = timePointSort;
                break;
            }
            // Any prototype not matched above falls through the switch and keeps the request's
            // current columns and sort, which default to the work item values.
            case Category:
            {
                request.columns = categoryColumns;
                request.sort = categorySort;
                break;
            }
        }
    }

}
