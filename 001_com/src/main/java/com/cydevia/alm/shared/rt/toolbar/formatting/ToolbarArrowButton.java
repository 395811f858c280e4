/*
 * Toolbar button that toggles a popup panel: execute shows the panel next to the button, or hides
 * it if it is already shown, and every toolbar update hides it. The panel is set to auto-hide,
 * with the button's UI proxy registered as its auto-hide partner.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolbarArrowButton extends RichTextToolbarButton<CommonEventContextWithParts> {

    @NotNull
    private final SharedPopupPanel popupPanel;

    public ToolbarArrowButton(
            @NotNull CommonModel model,
            @NotNull SharedPopupPanel popupPanel,
            @Nullable String iconUrl,
            @Nullable String tooltip, @Nullable String debugId) {
        super(iconUrl, tooltip, debugId);
        // context is an inherited field; it must be assigned before it is passed to getUiProxy
        // below.
        this.context = model.getUiContext();
        this.popupPanel = popupPanel;
        popupPanel.setAutoHide(true);
        popupPanel.addAutoHidePartner(getUiProxy(context));
        // The button is enabled here, and update never changes this state.
        setEnabled(true);
    }

    @Override
    public void update(@SuppressWarnings("unused") @NotNull CommonEventContextWithParts eventContext) {
        popupPanel.hide();
    }

    @Override
    protected void execute() {
        if (popupPanel.isShown()) {
            popupPanel.hide();
        } else {
            popupPanel.showRelativeTo(getUiProxy(context));
        }
    }

}
