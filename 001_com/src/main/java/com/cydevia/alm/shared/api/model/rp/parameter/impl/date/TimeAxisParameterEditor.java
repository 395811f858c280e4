/*
 * Collapsible editor for a time axis parameter that stacks the own editor widgets of the from, to
 * and scale children, each tagged with a debug id. The child widgets are built once in the
 * constructor, and updateUi is empty.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.CollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;

public class TimeAxisParameterEditor extends CollapsibleParameterEditor<TimeAxisParameterImpl> {

    /**
     * Debug ids that let the three child widgets be found in the rendered UI.
     */
    public static final String fromDebugId = "dateFrom";
    public static final String toDebugId = "dateTo";
    public static final String timeAxisScaleDebugId = "timeAxisScale";

    public TimeAxisParameterEditor(@NotNull TimeAxisParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);

        initTimePointWidgets();
    }

    private void initTimePointWidgets() {
        // A single sub-adapter wraps the outer callback and is shared by all three child editors,
        // so each of them reports through the same parent callback.
        ParameterEditorCallback.SubAdapter subCallback = new ParameterEditorCallback.SubAdapter(callback);

        contentPanel.add(parameter.from.getEditorWidget(context, subCallback).ensureDebugId(fromDebugId));
        contentPanel.add(parameter.to.getEditorWidget(context, subCallback).ensureDebugId(toDebugId));
        contentPanel.add(parameter.scale.getEditorWidget(context, subCallback).ensureDebugId(timeAxisScaleDebugId));
    }

    @Override
    protected void updateUi() {
    }

}
