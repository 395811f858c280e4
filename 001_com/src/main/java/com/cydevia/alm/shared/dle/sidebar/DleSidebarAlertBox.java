/*
 * Builds a hidden grid of one row and two columns, with an error icon on the left and a text label
 * on the right. Callers set the message and switch visibility. All widgets are created once in the
 * constructor, so getWidget always returns the same grid.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

public class DleSidebarAlertBox {

    private SharedGrid alertBox;

    private SharedLabel alertBoxText;

    private UiContext context;

    public DleSidebarAlertBox(@NotNull final UiContext context) {
        this.context = context;
        createAlertBox();
    }

    private void createAlertBox() {
        // Starts invisible; the box appears only through setAlertBoxVisible(true).
        alertBox = context.create().composite().grid()
                .resize(1, 2)
                .setVisible(false)
                .setStylePrimaryName("cydevia-dle-Sidebar-AlertBox");
        alertBox.getCell(0, 0)
                .setWidget(context.create().simple().image("/cydevia/ria/images/error_occured.gif"))
                .setStylePrimaryName("cydevia-dle-Sidebar-AlertBox-IconCell");
        // The label starts empty and is the only cell whose content changes later.
        alertBoxText = context.create().simple().label("");
        alertBox.getCell(0, 1).setWidget(alertBoxText)
                .setStylePrimaryName("cydevia-dle-Sidebar-AlertBox-LabelCell");
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return alertBox;
    }

    public void setAlertBoxText(@NotNull final String text) {
        // Changing the text does not show the box; setAlertBoxVisible must also be called.
        alertBoxText.setLabel(text);
    }

    public void setAlertBoxVisible(final boolean visible) {
        alertBox.setVisible(visible);
    }
}
