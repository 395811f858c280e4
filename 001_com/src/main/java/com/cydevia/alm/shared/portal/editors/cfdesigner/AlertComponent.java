/*
 * A banner panel for the enumeration mapping dialog. In read-only mode it is created showing the
 * read-only mapping text; otherwise it starts hidden and empty. showGlobalMessage swaps in the
 * global-mapping text and reveals it.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;

public class AlertComponent {
    public static final String DEPENDENT_ENUM_ALERT_COMPONENT_STYLE = "cydevia-DependentEnum-AlertComponent";

    private UiContext context;
    private SharedSimplePanel alertBox;
    private boolean readOnly;

    public AlertComponent(@NotNull UiContext context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;
        createBox();
    }

    private void createBox() {
        alertBox = context.create().composite().simplePanel().setStylePrimaryName(DEPENDENT_ENUM_ALERT_COMPONENT_STYLE);
        if (readOnly) {
            alertBox.setContent(context.create().simple().label(context.localization().getString("dialog.enumerationMapping.alertBox.label.readOnlyMapping")));
        }
        // Visibility follows readOnly, so a non-read-only box shows nothing until
        // showGlobalMessage is called.
        alertBox.setVisible(readOnly);
    }

    public void showGlobalMessage() {
        // Replaces the read-only text when that text is present.
        alertBox.setContent(context.create().simple().label(context.localization().getString("dialog.enumerationMapping.alertBox.label.globalMapping")));
        alertBox.setVisible(true);
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        // The same panel instance is returned on every call, so later showGlobalMessage calls
        // update the widget already placed in the layout.
        return alertBox;
    }
}
