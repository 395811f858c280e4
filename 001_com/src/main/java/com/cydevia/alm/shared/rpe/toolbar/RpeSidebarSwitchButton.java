/*
 * Supplies a toolbar menu button for switching sidebars in the rich page editor. getUiProxy builds
 * the button once and asks the sidebar model to fill its menu. The update calls later apply the
 * enabled flag given at construction and close the menu. getUiProxy must run before either update
 * method, because the button is only created there.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;

import org.jetbrains.annotations.NotNull;

public class RpeSidebarSwitchButton implements SelfUpdatableToolbarItem {

    @NotNull
    private final RpeModel model;
    private final boolean editMode;
    private final boolean enabled;
    /**
     * Created lazily by the first getUiProxy call and reused afterwards, so repeated calls return
     * the same widget.
     */
    private SharedMenuButton button;

    public RpeSidebarSwitchButton(@NotNull RpeModel model, boolean editMode, boolean enabled) {
        this.model = model;
        this.editMode = editMode;
        this.enabled = enabled;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (this.button == null) {
            this.button = context.create().button().menuButton().withArrow();
            // Starts disabled and only takes the constructor's enabled value once update runs.
            this.button
                    .setIcon("/cydevia/ria/images/sidebars/sidebar_selector.png")
                    .setEnabled(false)
                    .setTitle(context.localization().getString("richtext.sidebar.switch.tooltip"))
                    .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu-Steady");

            model.getSidebarModel().fillSwitchMenu(context, button, editMode);
        }
        return button;
    }

    @Override
    public void update() {
        button.setEnabled(enabled);
        button.hideMenu();
    }

    @Override
    public void update(@NotNull Object eventContext) {
        this.update();
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        return false;
    }
}
