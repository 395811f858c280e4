/*
 * Column model for the planning view: it keeps ParameterColumnModel's columns but turns off lines,
 * labels and row removal and asks for a fixed layout.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class PlanningParameterColumnModel extends ParameterColumnModel {

    public PlanningParameterColumnModel(@NotNull UiContext context) {

        super(context);
    }

    @Override
    public boolean hasLines() {
        return false;
    }

    @Override
    public boolean hasLabels() {
        return false;
    }

    @Override
    public boolean hasRemovableRows() {
        return false;
    }

    @Override
    public boolean isFixedLayout() {
        return true;
    }
}
