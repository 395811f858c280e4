/*
 * Edits a composite parameter as a collapsible panel holding each child's editor widget. Each
 * child gets a SubAdapter around the given callback. updateUi does nothing, because each child
 * editor keeps its own display in sync. The initial collapsed state comes from the parameter's
 * collapsedByDefault flag.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class CompositeParameterEditor extends CollapsibleParameterEditor<CompositeParameterImpl> {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public CompositeParameterEditor(@NotNull CompositeParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback uiContext) {
        super(parameter, context, uiContext);
        // create whole sub tree
        for (ParameterImplBase subParameter : parameter.parameters.values()) {
            contentPanel.add(subParameter.getEditorWidget(context, new ParameterEditorCallback.SubAdapter(uiContext)));
        }
    }

    @Override
    protected boolean collapsedByDefault() {
        return parameter.collapsedByDefault;
    }

    @Override
    protected void updateUi() {
    }

}
