/*
 * Builds a horizontal header row for a sidebar section: an optional disclosure icon, a label, and
 * a divider that fills the remaining width. The two factories decide whether the icon exists.
 * setOpen switches the icon's image and tooltip between the open and closed states.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

public class SectionSeparator {

    @NotNull
    private SharedPanel separatorPanel;

    private SharedImage icon;

    @NotNull
    private UiContext context;

    private String labelStyleName;

    /**
     * Widgets are added in this order: the icon (openable sections only), the label, then the
     * divider panel. The label's style name depends on whether the section can be opened.
     */
    private SectionSeparator(@NotNull String label, final boolean isOpenable, final boolean open, @NotNull final UiContext context) {
        this.context = context;
        separatorPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-dle-SectionSeparator-Separator");
        if (isOpenable) {
            // build disclosure image panel
            icon = context.create().simple().image("").setStylePrimaryName("cydevia-dle-SectionSeparator-SeparatorIcon");
            separatorPanel.add(icon);
            labelStyleName = "cydevia-dle-SectionSeparator-SeparatorLabel-Openable";
            // Gives the new icon its initial image and title; the icon must be assigned just above
            // for this call to work.
            setOpen(open);
        } else {
            labelStyleName = "cydevia-dle-SectionSeparator-SeparatorLabel-NotOpenable";
        }
        separatorPanel.add(context.create().simple().label(label).setStylePrimaryName(labelStyleName));
        SharedSimplePanel dividerOuterPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-dle-SectionSeparator-DividerOuterPanel");
        SharedLabel divider = context.create().simple().label("").setStylePrimaryName("cydevia-dle-Sidebar-Divider");
        dividerOuterPanel.setContent(divider);
        // The 100% width on the divider cell lets the divider take all the space left after the
        // icon and label.
        separatorPanel.add(dividerOuterPanel).setSize(dividerOuterPanel, "100%");
    }

    @NotNull
    public static SectionSeparator createSimple(@NotNull String label, @NotNull UiContext context) {
        return new SectionSeparator(label, false, false, context);
    }

    @NotNull
    public static SectionSeparator createOpenable(@NotNull String label, boolean open, @NotNull UiContext context) {
        return new SectionSeparator(label, true, open, context);
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return separatorPanel;
    }

    /**
     * Meant only for separators made by createOpenable, because only those create the icon. Open
     * shows the minus image with the minimize text; closed shows the plus image with the maximize
     * text.
     */
    public void setOpen(boolean open) {
        icon.setTitle(open ? context.localization().getString("form.panel.message.minimize") : context.localization().getString("form.panel.message.maximize"));
        icon.setUrl(open ? "/cydevia/ria/images/tree/T-.gif" : "/cydevia/ria/images/tree/T+.gif"); // TODO do not harcode URL
    }

}
