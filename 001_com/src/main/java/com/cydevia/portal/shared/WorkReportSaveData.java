/*
 * Public-field record of a work report's save settings; get returns the object itself, so the
 * customization value and its payload are the same instance.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class WorkReportSaveData implements IUICustomizationValue, Serializable {
    public String title;
    public String fileName;
    public boolean override;
    public JSDateOnly periodStart;
    public JSDateOnly periodFinnish;
    public boolean timeline;
    public String scale;
    public ArrayList<String> grouping;
    public boolean useQuery;
    public boolean workRecordList;

    @Override
    public Object get() {
        return this;
    }
}
