/*
 * Contract for an enum parameter's UI: model and UI updates, its widget, whether it is
 * multi-valued and a progress indicator toggle.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface EnumUi {
    public boolean updateModel();

    public void updateUi();

    @NotNull
    public SharedWidget getWidget();

    public boolean isMulti();

    public void showProgressIndicator(boolean needShow);
}
