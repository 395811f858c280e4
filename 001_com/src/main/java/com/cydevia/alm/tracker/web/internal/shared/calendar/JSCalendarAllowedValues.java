/*
 * Allowed-values set for calendar editing that holds a list of week days and a list of day types,
 * built once through the constructor and never lazily loaded. get exposes only the week days, and
 * day types are read through getDayTypes.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.ArrayList;

public class JSCalendarAllowedValues implements IAllowedValues {
    
    private ArrayList<JSWeekDay> days;
    private ArrayList<JSDayType> dayTypes;
   
    public JSCalendarAllowedValues() {
    }

    public JSCalendarAllowedValues(ArrayList<JSWeekDay> days, ArrayList<JSDayType> dayTypes) {
        this.days = days;
        this.dayTypes = dayTypes;
    }

    @Override
    public boolean isLazyLoaded() {
        return false;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<IJSUIValue> get() {
        // Raw cast that returns the same week-day list object, not a copy.
        return (ArrayList) days;
    }

    public ArrayList<JSDayType> getDayTypes() {
        return dayTypes;        
    }
}
