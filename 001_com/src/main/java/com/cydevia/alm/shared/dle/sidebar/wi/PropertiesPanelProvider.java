/*
 * Contract for reading the work item model's field ids and reporting a changed visible field list.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface PropertiesPanelProvider {

    @Nullable public List<String> getWIModelFields();
    public void fieldsChanged(@Nullable List<VisibleFieldListBoxItem> fields);
}
