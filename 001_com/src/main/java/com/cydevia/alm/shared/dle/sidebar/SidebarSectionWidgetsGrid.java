/*
 * Shows an on/off setting as a one-row grid, with a status label on the left and two toggle
 * buttons working as a radio pair on the right. The button group's selection listener calls
 * updateState, which rebuilds the label from the message prefix and the current value, so the text
 * follows the buttons. The value is read from the on button alone.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SidebarSectionWidgetsGrid {
    @NotNull
    private final UiContext context;
    
    @NotNull
    protected final SharedGrid grid;
    
    @NotNull
    private final SharedHtmlLabel statusLabel;
    
    @NotNull
    protected final SharedToggleButton onButton;
    
    @NotNull
    protected final SharedToggleButton offButton;
    
    private String statusMessage;

    
    public SidebarSectionWidgetsGrid(@NotNull UiContext pContext, @NotNull String pStatusMessage) {
        context = pContext;
        statusMessage = pStatusMessage;
        grid = context.create().composite().grid();
        // Column 0 holds the status label; column 1 holds the nested grid with the two buttons.
        grid.resize(1, 2);
        grid.setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-WidgetGrid");
        
        SharedGrid buttonGrid = context.create().composite().grid();
        buttonGrid.resize(1, 2);
        buttonGrid.setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-WidgetGrid-Buttons");
        onButton = createButton(context.localization().getString("richtext.sidebar.businessRequirements.onBig")); 
        buttonGrid.getCell(0, 0).setWidget(onButton);
        offButton = createButton(context.localization().getString("richtext.sidebar.businessRequirements.offBig")); 
        buttonGrid.getCell(0, 1).setWidget(offButton);
        grid.getCell(0, 1).setWidget(buttonGrid);
        
        // Groups the two buttons in one single-value selector so they work as a radio pair; its
        // listener refreshes the status text on each selection change.
        SharedRadioButtonGroup radioButtonGroup = context.create().button().singleValueSelector();
        radioButtonGroup.registerButton(onButton.workAsRadioButton(true));
        radioButtonGroup.registerButton(offButton.workAsRadioButton(true));
        radioButtonGroup.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                updateState();
            }
        });
        
        // Created after the buttons exist, because getStatusText reads onButton.
        statusLabel = context.create().simple().htmlLabel(getStatusText());
        grid.getCell(0, 0).setWidget(statusLabel);
        // The label column takes the free width, while the button column is fixed at 80px.
        grid.setColumnWidth(0, "100%");
        grid.setColumnWidth(1, "80px");
    }

    public SharedToggleButton getOnButton() {
        return onButton;
    }

    public SharedToggleButton getOffButton() {
        return offButton;
    }

    /**
     * Keeps the buttons opposite: false leaves the on button untoggled and the off button toggled.
     */
    public void setValue(boolean value) {
        onButton.setToggled(value);
        offButton.setToggled(!value);
    }

    public void setEnabled(boolean enable) {
        onButton.setEnabled(enable);
        offButton.setEnabled(enable);
    }

    /**
     * Appends the localized enabled or disabled word, wrapped in strong tags, to the raw message.
     * Example: for the message "Status: " with the on button toggled, the result is "Status:
     * <strong>" plus the enabled text plus "</strong>".
     */
    protected String getStatusText() {
        StringBuilder message = new StringBuilder(statusMessage);
        message.append("<strong>");
        message.append(getValue() ? context.localization().getString("definition.enabled") : context.localization().getString("definition.disabled"));
        message.append("</strong>");
        return message.toString();
    }

    @NotNull
    public SharedWidget<?> getUiProxy() {
        return grid;
    }
    
    private SharedToggleButton createButton(@NotNull String label) {
        return context.create().button().toggle().setLabel(label).setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-WidgetGrid-Button"); 
    }
    
    /**
     * Called from the selection listener; subclasses can override it to refresh more than the
     * label.
     */
    protected void updateState() {
        statusLabel.setHtmlLabel(getStatusText());
    }
    
    /**
     * True exactly when the on button is toggled; the off button is not checked.
     */
    public boolean getValue() {
        return onButton.isToggled();
    }
}
