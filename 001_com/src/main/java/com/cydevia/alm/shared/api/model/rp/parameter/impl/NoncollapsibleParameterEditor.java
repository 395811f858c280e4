/*
 * Editor layout whose content is always shown: the inherited content wrapper sits in a fixed
 * vertical panel inside the outer panel. The header with the label and menu button is placed above
 * it only when the parameter has a non-empty label.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

public abstract class NoncollapsibleParameterEditor<T extends ParameterImplBase>
extends ParameterEditor<T> {

    @NotNull
    private SharedPanel staticPanel;

    public NoncollapsibleParameterEditor(
            @NotNull T parameter,
            @NotNull UiContext context,
            @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
 
        staticPanel = context.create().composite().verticalPanel().
                setStylePrimaryName("cydevia-rpe-ParameterEditor-staticPanel").
                ensureDebugId(MAIN_PANEL_DEBUG_ID);
        staticPanel.add(rpcContentWrapper);
        
        outerPanel.add(staticPanel);
        initHeader();
    }

    private void initHeader() {
        // Inserting at index 0 puts the header before the content; with an empty label there is no
        // header, so its menu button is not shown either.
        if (!getParameterLabel().isEmpty()) {
            staticPanel.insert(headerPanel, 0);
        }
    }
}
