/*
 * Builds the editing toolbar for the document editor. Save, operations and undo/redo are always
 * added. Formatting, list, alignment, comment and insert groups are added only in the default
 * language, followed by the shared right-hand widgets and refresh. The operations button created
 * here backs both unsaved-changes checks.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.toolbar.SimpleActionButton;
import com.cydevia.alm.shared.rt.toolbar.TableButtonWithParts;
import com.cydevia.alm.shared.rt.toolbar.formatting.ButtonFactory;
import com.cydevia.alm.shared.rt.toolbar.formatting.FontNameToolbarMenu;
import com.cydevia.alm.shared.rt.toolbar.formatting.FontSizeToolbarCombo;

import org.jetbrains.annotations.NotNull;

public class DleToolbar extends DleToolbarBase {

    private DleOperationsButton dleOperationsButton;

    public DleToolbar(@NotNull DleModel model) {
        super(model);
    }

    @Override
    protected void fillToolbar() {
        addSwitchToDefaultLanguage();
        addSave();
        addGroupOfItems(dleOperationsButton = new DleOperationsButton(model, true));
        addUndoRedo();

        // A null language is the default language. In any other language only the non-formatting
        // items and the right-hand widgets are added.
        boolean isDefaultLanguage = model.getNavigationHelper().getLanguage() == null;
        if (isDefaultLanguage) {
            addSeparator();

            // Style, bold, italic and the formatting arrow menu form one group, and the font
            // controls and remove-formatting follow as separate groups.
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

            addGroupOfItems(new DleMarkWorkItemButton(model));
            addLists();
            addIndentOutdent();
            addGroupOfItems(createAlignment());

            addSeparator();
            addOtherActions();
            addGroupOfItems(new TableButtonWithParts<>(model));
        }

        addExpandableArea();
        addCommonRightWidgets();
        addGroupOfItems(new DleRefreshButton(model));
    }

    /**
     * Groups the comment button, an insert-image button and the insert menu. The image button
     * builds its action from the selection's formatter factory for the current event context.
     */
    private void addOtherActions() {
        addGroupOfItems(
            createCommentButton(),
            new SimpleActionButton(
                "/cydevia/ria/images/dle/image.png",
                localization().getString("richtext.toolbar.insertAttachment.tooltip"),
                null,
                model
            ) {
                @Override
                @NotNull
                protected FormattingAction createAction(@NotNull CommonEventContextWithParts context) {
                    return context.getSelection().getFormatterFactory().insertImage(context);
                }
            },
            new DleInsertMenuButton(model)
        );
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // dleOperationsButton is assigned in fillToolbar, so both checks assume the toolbar has
        // already been filled.
        return dleOperationsButton.areThereUnsavedChanges();
    }

    @Override
    public boolean areThereChangesForSave() {
        return dleOperationsButton.areThereChangesForSave();
    }
}
