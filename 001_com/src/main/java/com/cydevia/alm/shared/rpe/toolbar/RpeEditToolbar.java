/*
 * Builds the toolbar shown while a page is being edited. fillToolbar adds its items in a fixed
 * order: back button, save, undo and redo, formatting groups, lists, indentation, alignment,
 * insert actions, table, an expandable area, then the sidebar switch and the refresh button with
 * its extra menu entry. The back button asks the model whether there are unsaved changes. With
 * none, it releases locks and switches to view; otherwise a save dialog either saves for the view
 * render target or discards the changes and returns to view.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.SharedSaveDialog;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.toolbar.StyleToolbarCombo;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.toolbar.AbstractToolbarWithParts;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;
import com.cydevia.alm.shared.rt.toolbar.SimpleActionButton;
import com.cydevia.alm.shared.rt.toolbar.TableButtonWithParts;
import com.cydevia.alm.shared.rt.toolbar.formatting.ButtonFactory;
import com.cydevia.alm.shared.rt.toolbar.formatting.FontNameToolbarMenu;
import com.cydevia.alm.shared.rt.toolbar.formatting.FontSizeToolbarCombo;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeEditToolbar extends AbstractToolbarWithParts<RpeEventContext> {
    /**
     * Debug id set on the back button so it can be located by that id.
     */
    public static final String BACK_BUTTON_DEBUG_ID = "cydevia-DLE-toolbar-backButton-id";

    @NotNull
    final private RpeModel model;

    public RpeEditToolbar(@NotNull final RpeModel model) {
        super(model);
        this.model = model;
    }

    @NotNull
    @Override
    protected SelfUpdatableToolbarItem createSaveButton() {
        return new RpeSaveButton(model, context);
    }

    @Override
    protected void fillToolbar() {
        addBackButton();
        addSeparator();
        addSave();
        addUndoRedo();
        // Style combo, bold, italic and the formatting arrow button share one group; font name and
        // size form the next group, and removing formatting the one after.
        addGroupOfItems(
                new StyleToolbarCombo(model),
                ButtonFactory.bold(model),
                ButtonFactory.italic(model),
                createFormattingArrowButton()
        );
        addGroupOfItems(
                new FontNameToolbarMenu(model),
                new FontSizeToolbarCombo(model)
        );
        addGroupOfItems(
                ButtonFactory.removeFormatting(model),
                createConvertToPlainTextArrowButton()
        );
        addSeparator();
        addLists();
        addIndentOutdent();
        addGroupOfItems(createAlignment());
        addOtherActions();
        addGroupOfItems(new TableButtonWithParts<RpeEventContext>(model));
        addExpandableArea();
        addGroupOfItems(
                new RpeSidebarSwitchButton(model, true, true)
        );
        addGroupOfItems(new RpeEditModeRefreshButton(model));
    }

    /**
     * Rich pages get an extra button for inserting an image. Both branches add the link and
     * insert-menu buttons in the same order.
     */
    public void addOtherActions() {
        if (model.isRichPage()) {
            addGroupOfItems(
                    new SimpleActionButton("/cydevia/ria/images/dle/image.png", localization().getString("richtext.toolbar.insertAttachment.tooltip"), null, model) {
                        @NotNull
                        @Override
                        protected FormattingAction createAction(@NotNull final CommonEventContextWithParts context) {
                            // Builds the insert-image action from the formatter factory of the
                            // context's selection.
                            return context.getSelection().getFormatterFactory().insertImage(context);
                        }
                    },
                    new RpeInsertLinkButton(model),
                    new RpeInsertMenuButton(model)
            );
        } else {
            addGroupOfItems(
                    new RpeInsertLinkButton(model),
                    new RpeInsertMenuButton(model)
            );
        }
    }

    private void addBackButton() {
        addWidget(
                false,
                context.create().button().tableBased().setIcon("/cydevia/ria/images/control/arrow_left.gif")
                        .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                        .setLabel(context.localization().getString("definition.back"))
                        .addClickHandler(new SharedEventHandler() {
                            @Override
                            public void handle(@Nullable final SharedEvent event) {
                                // Unsaved changes go through the save dialog rather than being
                                // dropped on the way back.
                                if (model.areThereUnsavedChanges()) {
                                    showSaveDialog();
                                } else {
                                    returnToView(false);
                                }
                            }
                        })
                        .ensureDebugId(BACK_BUTTON_DEBUG_ID)
        );
    }

    private void returnToView(final boolean forceView) {
        // Locks are released before leaving edit mode on either branch. In the calls shown here
        // forceView is always false, so model.view() is the branch used.
        model.getContentModel().getLockProvider().releaseLocks();
        if (forceView) {
            model.forceView();
        } else {
            model.view();
        }
    }

    private void showSaveDialog() {
        new SharedSaveDialog(
                context,
                context.localization().getString("richpages.saveDialog.title"),
                context.localization().getString("richpages.saveDialog.content", new String[]{model.getDetails().getPageLabel()})
        ) {
            @Override
            public void save() {
                // Prepares the switch to view before saving, and asks for output rendered for the
                // view target.
                model.prepareToSwitchToView();
                model.save(RichTextRenderTarget.RP_VIEW);
            }

            @Override
            public void dontSave() {
                // Discards the edits by returning to view without saving; the locks are released
                // there.
                returnToView(false);
            }
        }.show(model.getUiProxy(context));
    }

}
