/*
 * Toolbar item showing a menu button for switching sidebars; it builds the button once, on first
 * request, and fills its menu from the sidebar model.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;

import org.jetbrains.annotations.NotNull;

public class DleSidebarSwitchButton implements RichTextToolbarItem<DleEventContext> {

    @NotNull private final DleModel model;
    private SharedMenuButton button;

    public DleSidebarSwitchButton(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The button is built once per item, and later calls return it whatever context they pass.
        if (button == null) {
            button = context.create().button().menuButton().withArrow();
            // The button starts disabled and only becomes enabled on the first update.
            button.
                setIcon("/cydevia/ria/images/sidebars/sidebar_selector.png").
                setTitle(context.localization().getString("richtext.sidebar.switch.tooltip")).setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu-Steady").setEnabled(false);

            model.getSidebarModel().fillSwitchMenu(context, button);
        }
        return button;
    }

    @Override
    public void update(@NotNull DleEventContext eventContext) {
        // Each update enables the button and closes any open menu; it relies on getUiProxy having
        // built the button first.
        button.setEnabled(true);
        button.hideMenu();
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        // This item never consumes shortcuts.
        return false;
    }
}
