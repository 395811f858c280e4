/*
 * Builds the toolbar shown above a page preview. fillToolbar places an Edit button for rich pages
 * and user home pages, or a Properties button otherwise. It then adds the operations menu, an
 * expandable area, a sidebar switch and separator for rich pages, the history toggle and the
 * refresh button. The operations, sidebar and refresh items are also put in the inherited
 * selfUpdatableItems so they receive update notifications. The edit, properties and history
 * buttons are added as plain widgets. The optional callback decides whether the Properties button
 * exists and where the history toggle leads.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeToolbarCallback;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarBase;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePreviewToolbar extends RichTextToolbarBase<RpeEventContext> {

    /**
     * Debug id set on the Edit button so the element can be located in the rendered page.
     */
    public static final String EDIT_BUTTON_DEBUG_ID = "cydevia-DLE-toolbar-editButton-id";

    @NotNull
    private final RpeModel model;

    private SharedButton editButton;

    /**
     * May be null. Without it, no Properties button is added and the history toggle always
     * refreshes the model for revision history.
     */
    private final RpeToolbarCallback toolbarCallback;

    public RpePreviewToolbar(@NotNull final RpeModel model, @Nullable final RpeToolbarCallback toolbarCallback) {
        super(model.getUiContext());
        this.model = model;
        this.toolbarCallback = toolbarCallback;
    }

    @Override
    protected void fillToolbar() {
        // Plans and test runs fall into the else branch, where the Properties button depends on
        // the callback.
        if (model.isRichPage() || model.isUserHomePage()) {
            addEditButton();
        } else {
            addPropertiesButton();
        }

        addOperationButton();

        addExpandableArea();

        if (model.isRichPage()) {
            addSwitchSidebarButton();
            addSeparator();
        }

        addHistoryButton();
        addRefreshButton();
    }

    private void addRefreshButton() {
        final RpeRefreshButton rpeRefreshButton = new RpeRefreshButton(model);
        selfUpdatableItems.add(rpeRefreshButton);
        addGroupOfItems(rpeRefreshButton);
    }

    private void addSwitchSidebarButton() {
        final RpeSidebarSwitchButton rpeSidebarSwitchButton = new RpeSidebarSwitchButton(model, false, true);
        selfUpdatableItems.add(rpeSidebarSwitchButton);
        addGroupOfItems(rpeSidebarSwitchButton);
    }

    private void addOperationButton() {
        // The menu is always created enabled here. The page model's content model decides which
        // operations variant the factory returns.
        final RpeOperationsButton rpeOperationsButton = RpeOperationsButton.createOperationButton(model.getContentModel(), true, toolbarCallback);
        selfUpdatableItems.add(rpeOperationsButton);
        addGroupOfItems(rpeOperationsButton);
    }

    private void addEditButton() {
        // Without edit permission, no Edit button is added at all rather than a disabled one.
        if (model.getPermissions().canEdit()) {
            editButton = context.create().button().tableBased().setIcon("/cydevia/wiki/skins/sidecar/edit_menu.gif")
                    .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                    .setLabel(context.localization().getString("definition.edit"))
                    .ensureDebugId(EDIT_BUTTON_DEBUG_ID);
            editButton.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable final SharedEvent event) {
                    model.handleEdit(editButton);
                }
            });
            addWidget(false, editButton);
        }
    }

    private void addPropertiesButton() {
        // Shown only when a callback exists, since its click action calls the callback.
        if (this.toolbarCallback != null) {
            addWidget(false, context.create().button().tableBased().setIcon("/cydevia/wiki/skins/sidecar/testRunProperties.png")
                    .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                    .setLabel(context.localization().getString("definition.properties"))
                    .addClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable final SharedEvent event) {
                            toolbarCallback.showProperties();
                        }
                    }));
        }
    }

    private void addHistoryButton() {
        final SharedToggleButton button = context.create().button().toggle().setIcon("/cydevia/ria/images/control/history.png")
                .setStylePrimaryName("cydevia-dle-toolbar-Button-Steady")
                .setTitle(context.localization().getString("definition.history")).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Rich pages, or any page without a callback, switch the model to history
                        // with an empty revision. Other pages hand history display to the
                        // callback.
                        if (model.isRichPage() || toolbarCallback == null) {
                            model.refreshForRevision("");
                        } else {
                            toolbarCallback.showHistory();
                        }
                    }
                });

        addBorders(button);
        addWidget(false, button);
    }

}
