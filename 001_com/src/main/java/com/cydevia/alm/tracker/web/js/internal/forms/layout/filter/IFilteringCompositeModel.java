/*
 * Lets a filtering widget read and set whether filtering is on, learn whether a filter model
 * exists, and get the debug popup content and label.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout.filter;

public interface IFilteringCompositeModel {

    public boolean isFilterEnabled();

    public void setFilterEnabled(boolean enabled);

    public boolean hasFilterModel();

    public String getDebugPopup();

    public String getDebugInfoLabel();

}
