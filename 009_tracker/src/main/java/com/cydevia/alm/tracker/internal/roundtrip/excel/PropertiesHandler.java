/*
 * Reads and writes the user-visible options of a round-trip sheet, stored as name and value rows
 * in a table named "Properties". Values are read once when the handler is built;
 * selectTypeForNewWorkItem fills in a missing work item type, and save() writes the values to the
 * external data sheet.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesHandler {

    private static final String PROP_NEW_WORKITEM_TYPE = "New Work Item Type";
    private static final String PROP_NEW_COMMENTS_COLUMN = "New Comments Column";
    private static final String PROP_FIELD_FOR_ITERATION_LABEL = "Append Iteration Label To Field";

    // default values
    private static final String DEFAULT_NEW_COMMENTS_COLUMN = "Comments by (.*)";

    @NotNull
    private ITrackerService trackerService;

    @NotNull
    private PropertiesPersistor persistor;
    // member fields - cache
    private Pattern newCommentsColumnPattern;

    public PropertiesHandler(@NotNull RoundTripSmlDocument rtDocument, @NotNull ITrackerService trackerService) {
        persistor = new PropertiesPersistor(rtDocument, "Properties");
        this.trackerService = trackerService;
    }

    @NotNull
    public String getNewCommentsColumn() {
        return persistor.getProperty(PROP_NEW_COMMENTS_COLUMN, DEFAULT_NEW_COMMENTS_COLUMN);
    }

    public boolean isNewCommentsColumn(@Nullable String header) {
        // matches() needs the whole header to fit the pattern, and a null header is never a
        // comments column.
        return (header != null) ? getNewCommentsColumnPattern().matcher(header).matches() : false;
    }

    @NotNull
    private Pattern getNewCommentsColumnPattern() {
        // The pattern is compiled once, on the first check, from the stored or default value.
        if (newCommentsColumnPattern == null) {
            newCommentsColumnPattern = Pattern.compile(getNewCommentsColumn());
        }
        return newCommentsColumnPattern;
    }

    @Nullable
    public String getNewWorkItemType() {
        return persistor.getProperty(PROP_NEW_WORKITEM_TYPE);
    }

    @NotNull
    public String getFieldForIterationLabel() {
        // Defaults to the title field when the sheet sets nothing.
        return persistor.getProperty(PROP_FIELD_FOR_ITERATION_LABEL, "title");
    }

    public void selectTypeForNewWorkItem(@Nullable IProject currentProject) {
        String typeForNewWorkItem = persistor.getProperty(PROP_NEW_WORKITEM_TYPE);
        // A type already stored in the sheet is kept; without a project nothing is chosen.
        if (typeForNewWorkItem == null && currentProject != null) {
            IEnumeration<ITypeOpt> typeEnum = trackerService.getTrackerProject(currentProject).getWorkItemTypeEnum();
            // The project's default type is preferred; otherwise the first available type is used,
            // and a project with no types throws.
            ITypeOpt defaultType = (ITypeOpt) typeEnum.getDefaultOption(null);
            if (defaultType == null) {
                List<ITypeOpt> allTypes = typeEnum.getAvailableOptions(null);
                if (allTypes.isEmpty()) {
                    throw new RuntimeException("No work item types are defined for project: " + currentProject.getId());
                }
                defaultType = allTypes.get(0);
            }
            persistor.setProperty(PROP_NEW_WORKITEM_TYPE, defaultType.getId());
        }
    }

    public void save() {
        // true writes the table to the external data sheet.
        persistor.save(true);
    }

}
