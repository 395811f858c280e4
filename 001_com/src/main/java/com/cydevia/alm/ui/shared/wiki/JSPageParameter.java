/*
 * Holds one page parameter as public fields with no behavior; implementing IsSerializable lets GWT
 * RPC carry it, and currentValue pairs an id with a label through JSCurrentValue.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.IJSUIValue;

public class JSPageParameter implements IsSerializable {
    public static final String USER_TYPE = "user";
    public static final String TIMEPOINT_TYPE = "timePoint";
    public static final String DATE_TYPE = "date";
    public static final String STRING_TYPE = "string";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String ENUM_TYPE = "enum";
    public static final String PROJECT_TYPE = "project";

    public String id;
    public IJSUIValue value;
    public boolean isMulti;
    public String type;
    public IJSUIValue allowedValues;
    public boolean hasEmptyAllowedValue;
    public JSCurrentValue currentValue;
}
