/*
 * Holds fixed string constants for parameter names and two special values; as interface fields
 * they are implicitly public, static and final, so any class can read them directly or by
 * implementing the interface.
 */
package com.cydevia.alm.ui.shared.wiki;

import org.jetbrains.annotations.NotNull;

public interface ParameterNames {
    //CHECKSTYLE:MULTIPLE-VARIABLE-DECLARATIONS:OFF
    public static @NotNull String CHILD_TEMPLATE =          "child-template";
    public static @NotNull String CREATE_BUTTON =           "create-button";
    
    public static @NotNull String PROJECT =                 "project";
    public static @NotNull String GROUP =                   "group";
    public static @NotNull String PLAN =                    "plan";
    /**
     * TESTRUN1 and TESTRUN2 differ only in the case of one letter; String equality is
     * case-sensitive, so matching either spelling needs both constants.
     */
    public static @NotNull String TESTRUN1 =                "testrun";        
    public static @NotNull String TESTRUN2 =                "testRun";
    public static @NotNull String QUERY =                   "query";
    public static @NotNull String SQL_QUERY =               "sqlQuery";
    
    public static @NotNull String REVISION =                "revision";
    public static @NotNull String DOCUMENT =                "document";
    
    public static @NotNull String SORTBY =                  "sortby";
    public static @NotNull String FIELDS =                  "fields";
    public static @NotNull String COLUMNS =                 "columns";
    public static @NotNull String ROLES =                   "roles";
    
    public static @NotNull String RESULT =                  "result";
    public static @NotNull String TOP =                     "top";
    public static @NotNull String SHOW_COMMENTS =           "show-comments";
    
    public static @NotNull String TEMPLATE =                "template";
    public static @NotNull String TEMPLATE_DEFECT =         "template-defect";
    
    public static @NotNull String LABEL =                   "label";
    public static @NotNull String FILE_NAME =               "file-name";
    
    public static @NotNull String PROPERTY =                "property";
    public static @NotNull String SHOW =                    "show";
    /**
     * VALUE_CURRENT and VALUE_ALL begin with '@', which sets them apart from every other constant
     * here.
     */
    public static @NotNull String VALUE_CURRENT =           "@current";
    public static @NotNull String VALUE_ALL =               "@all";
    
    public static @NotNull String COMPACT_STATUSES =        "compact-statuses";
    
    public static @NotNull String WIDTH =                   "width";
    public static @NotNull String HEIGHT =                  "height";
    public static @NotNull String SCALE =                   "scale";
    public static @NotNull String BASE_DATE =               "baseDate";
    /**
     * YAXIS_NAME keeps the capital A of yAxisName, so a comparison with "yaxisname" would not
     * match.
     */
    public static @NotNull String YAXIS_NAME =               "yAxisName";
    //CHECKSTYLE:MULTIPLE-VARIABLE-DECLARATIONS:ON
}
