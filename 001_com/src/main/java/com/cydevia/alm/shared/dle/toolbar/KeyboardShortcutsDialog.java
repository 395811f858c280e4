/*
 * Builds a modal dialog that lists the editor's keyboard shortcuts in localized two-column grids,
 * one label column and one key column, inside a scroll panel. Outside a document it is read-only.
 * Inside a document it also shows an Enter key setting, and its OK button writes that choice back
 * to the UI properties. The constructor picks the mode through isInDocument, and that flag decides
 * which rows, grid sizes and buttons createDialog builds. show() rebuilds everything each time the
 * dialog is not on screen, so the combo always starts from the stored preference.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shortcut dialog class
 * 
 * Lists the keyboard shortcuts. When opened inside a document (DLE), it also lets the user choose the Enter key behavior.
 */
public class KeyboardShortcutsDialog {
    /**
     * Primary style of almost every label cell in both grids; some methods write the same literal
     * instead of this constant.
     */
    private static final String SHORTCUTS_DIALOG_INPUT_LABEL_CELL = "cydevia-KeyboardShortcutsDialog-InputLabelCell";
    private static final String SHORTCUTS_DIALOG_UNDERLINED_CELL = "cydevia-KeyboardShortcutsDialog-UnderlinedCell";
    /**
     * Public so other code can find the Enter behavior combo through its debug id, which
     * createEnterBehaviorSettingRow sets.
     */
    public static final String ENTER_BEHAVIOR_COMBO_ID = "cydevia-dle-enter-behavior";

    /**
     * Supplies widget factories, localized strings, browser checks and the stored UI properties;
     * both constructors set it.
     */
    @NotNull
    private UiContext context;
    private SharedDialog dialog;
    private SharedGrid inputGrid;
    private SharedGrid shortcutsGrid;
    private SharedButton buttonOK;
    private SharedButton buttonCancel;
    /**
     * Exists only in document mode; setKeyboardPrefToUIData reads its selected index.
     */
    private SharedCombo<SharedItem> preferenceCombo;

    /**
     * Set only by the document constructor and passed to dialog.show; the other constructor leaves
     * it null.
     */
    private SharedDockLayoutPanel referenceWidget;
    /**
     * Decides whether the input grid, the document-only shortcut rows and the Cancel button are
     * built, and whether OK saves the preference.
     */
    private boolean isInDocument;

    /**
     * in the Document side, DLE case
     */
    public KeyboardShortcutsDialog(@NotNull DleModel model, @NotNull SharedDockLayoutPanel referenceWidget) {
        // Only the model's UiContext is kept; the model itself is not stored.
        this.referenceWidget = referenceWidget;
        this.context = model.getUiContext();
        this.isInDocument = true;
    }

    /**
     * outside of a Document
     */
    public KeyboardShortcutsDialog(@NotNull UiContext uiContext) {
        // referenceWidget stays null in this mode.
        this.context = uiContext;
        this.isInDocument = false;
    }

    /**
     * Does nothing while the current dialog is attached, so repeated calls do not stack dialogs; a
     * closed or never-built dialog is rebuilt from scratch.
     */
    public void show() {
        // Every reopen discards the old widgets, so the combo is reselected from the current
        // enterBehavior value.
        if (dialog == null || !dialog.isAttached()) {
            createDialog();
            dialog.show(referenceWidget);
        }
    }

    /**
     * Safe to call before show(); once the dialog exists it is closed but kept, and show() later
     * replaces it.
     */
    public void close() {
        if (dialog != null) {
            dialog.close();
        }
    }

    /**
     * Assembles the dialog: a vertical container inside a 350px scroll panel, then the optional
     * input grid and the shortcuts grid in that order, with the buttons added to the dialog
     * itself.
     */
    private void createDialog() {
        SharedPanel container = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-KeyboardShortcutsDialog-Container");
        final SharedScrollPanel scrollContainer = context.create().composite().scroll().setContent(container).setHeight(350).setVerticalScrollbarCanBeVisible(true);

        // The dialog must exist before createButtonsGrid runs, because the buttons are added
        // through dialog.addGreenButton and dialog.addButton.
        dialog = context.create().composite().dialog().setResizeable(true).setModal(true)
                .title(context.localization().getString("dialog.keyboardShortcuts.title")).setWidth(600).setHeight(500);
        // Keeps the scroll area 200px shorter than the dialog's client area after each resize or
        // move; for example a client height of 600 gives a scroll height of 400.
        dialog.setResizeMoveHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                scrollContainer.setHeight(dialog.getClientHeight() - 200);
            }
        });
        // The scroll panel is the content, so both grids scroll together while the buttons stay on
        // the dialog.
        dialog.setContent(scrollContainer);
        // only inside a document
        if (isInDocument) {
            // Added before the shortcuts grid so the Enter setting appears at the top of the list.
            createInputGrid();
            container.add(inputGrid);
        }
        // add shortcut dialog
        createShortcutsGrid();
        // add OK cancel buttons
        createButtonsGrid();
        // Added last so it sits below the input grid when that grid exists.
        container.add(shortcutsGrid);
    }

    /**
     * Fills all seven rows of a two-column grid: row 0 is the subtitle, rows 1–2 the Ctrl+Enter
     * entry and its description, rows 3–4 the Shift+Enter entry and its description, rows 5–6 the
     * Enter combo and its description.
     */
    private void createInputGrid() {
        // Column 0 is fixed at 400 so the labels line up with the shortcuts grid, which uses the
        // same width.
        inputGrid = context.create().composite().grid().resize(7, 2).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputGrid").setColumnWidth(0, "400");

        createSubTitleGridRow();
        createNewWIRow();
        createNewLineRow();

        createEnterBehaviorSettingRow();
    }

    /**
     * Only column 0 of row 0 is filled; the bold label serves as the section title.
     */
    private void createSubTitleGridRow() {
        inputGrid.getCell(0, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.workItems")).addStyleName("cydevia-KeyboardShortcutsDialog-Bold"))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL);
    }

    /**
     * The localized Ctrl+Enter text receives the platform's Ctrl label as an argument, so the
     * shown key name follows the user's platform.
     */
    private void createNewWIRow() {
        inputGrid.getCell(1, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.addNewWI")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL);
        inputGrid.getCell(1, 1).setWidget(
                context.create().simple()
                        .label(context.localization().getString("dialog.keyboardShortcuts.CTRLEnter", context.localization().getPlatformCtrlLabel()))
                        .addStyleName("cydevia-KeyboardShortcutsDialog-Bold"))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL);
        // The description rows use the underlined, small grey style, so each entry ends with a
        // dividing line under its description.
        inputGrid.getCell(2, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.addNewWI.description")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
        // This cell has no widget, but it gets the same styles as the description cell next to it,
        // so the row looks the same across both columns.
        inputGrid.getCell(2, 1).setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
    }

    /**
     * Same layout as createNewWIRow: a label and key row with 10px top padding, then an underlined
     * grey description row.
     */
    private void createNewLineRow() {
        inputGrid.getCell(3, 0)
                .setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.addNewLine")).setStyleProperty("paddingTop", "10px"))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL);
        inputGrid.getCell(3, 1)
                .setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.shiftEnter")).setStyleProperty("paddingTop", "10px"))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName("cydevia-KeyboardShortcutsDialog-Bold");
        inputGrid.getCell(4, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.addNewLine.description")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
        // The empty cell is styled to match the description beside it, as in row 2.
        inputGrid.getCell(4, 1).setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
    }

    /**
     * Builds the Enter key combo for row 5 and its description for row 6; the item order is a rule
     * that setKeyboardPrefToUIData depends on.
     */
    private void createEnterBehaviorSettingRow() {
        // Index 0 means Enter adds a new work item and index 1 means Enter adds a new line;
        // reordering these breaks both the preselection below and the save.
        ImmutableStrictList<SharedItem> items = new ImmutableStrictList<>(new SharedItem[] {
                new SharedItemImpl(context.localization().getString("dialog.keyboardShortcuts.addNewWI")),
                new SharedItemImpl(context.localization().getString("dialog.keyboardShortcuts.addNewLine")) });
        preferenceCombo = (SharedCombo<SharedItem>) context.create().input().combo().setItems(items).setWidth(160).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-Normal")
                .setStyleProperty("paddingTop", "4px");
        // Gives tests and other code a fixed id for finding this combo.
        preferenceCombo.ensureDebugId(ENTER_BEHAVIOR_COMBO_ID);

        // Preselects from the stored property: isNewWI selects index 0, and every other state
        // selects index 1.
        if (context.uiData().getProperties().enterBehavior().isNewWI()) {
            preferenceCombo.selectByIndex(0);
        } else {
            preferenceCombo.selectByIndex(1);
        }

        // The combo goes in column 0 and the plain Enter key label in column 1, the reverse of the
        // rows above, where the action is on the left.
        inputGrid.getCell(5, 0).setWidget(preferenceCombo).setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL);
        inputGrid.getCell(5, 1)
                .setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.enter")).setStyleProperty("paddingTop", "4px"))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName("cydevia-KeyboardShortcutsDialog-Bold");
        inputGrid.getCell(6, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.comboBoxDescription")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
        // Styled like the other empty description cells, so the last row of the input grid is
        // underlined across both columns.
        inputGrid.getCell(6, 1).setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName(SHORTCUTS_DIALOG_UNDERLINED_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-SmallGrey");
    }

    /**
     * Writes subtitle and shortcut rows one after another, using rowIndex as a cursor that each
     * added row moves forward by one; optional rows simply skip the increment.
     */
    private void createShortcutsGrid() {
        // Rows are zero-based; the last row written is selectAll, at index rowCount - 1 when every
        // optional row is present.
        int rowIndex = 0;
        // 42 is the exact count in document mode on a non-Mac browser: 6 subtitles plus 36
        // entries. Outside a document the 4 heading rows, add comment, find and replace and print
        // are left out, giving 35. On Mac the remove format row is skipped, so the last grid row
        // stays empty.
        if (isInDocument) {
            // the grid rows are 42, 2 columns
            shortcutsGrid = context.create().composite().grid().resize(42, 2).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputGrid").setColumnWidth(0, "400");
        } else {
            // fewer rows outside of a document
            // the grid rows are 35, 2 columns
            shortcutsGrid = context.create().composite().grid().resize(35, 2).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputGrid").setColumnWidth(0, "400");
        }

        // add text formatting section
        shortcutsGrid.getCell(rowIndex, 0)
                .setWidget(context.create().simple()
                .label(context.localization().getString("dialog.keyboardShortcuts.textFormatting")))
                .setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputLabelCell")
                .addStyleName("cydevia-KeyboardShortcutsDialog-Subtitle");
        // The subtitle takes one row with no column 1 widget, so the entries start at row 1.
        rowIndex++;

        // add Bold rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.bold.tooltip"));
        // The Shortcut overload turns the Shortcuts constant into its label text for this context.
        createSecondColumnCell(rowIndex, Shortcuts.bold);
        rowIndex++;

        // add italic rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.italic.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.italic);
        rowIndex++;

        // add underline rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.underline.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.underline);
        rowIndex++;

        // add strike rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.strikeThrough.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.strikeThrough);
        rowIndex++;

        // add superscript rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.superscript.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.superscript);
        rowIndex++;

        // add subscript rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.subscript.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.subscript);
        rowIndex++;

        // remove format rows. Do not support Remove Formatting for Macos
        if (!context.browserProxy().isMac()) {
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.removeFormat.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.removeFormating);
            rowIndex++;
        }

        // add font1 rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.font"));
        createSecondColumnCell(rowIndex, Shortcuts.font1);
        rowIndex++;

        shortcutsGrid.getCell(rowIndex, 0)
                .setWidget(context.create().simple()
                .label(context.localization().getString("dialog.keyboardShortcuts.paragraphFormatting")))
                .setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputLabelCell")
                .addStyleName("cydevia-KeyboardShortcutsDialog-Subtitle");
        // The paragraph subtitle's row index depends on whether the remove format row was added: 9
        // on non-Mac, 8 on Mac.
        rowIndex++;

        // in the document case
        if (isInDocument) {
            // add Normal rows to the grid
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paragraph.normal.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.styleNormal);
            rowIndex++;

            // add Heading1 rows to the grid
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paragraph.heading1.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.styleHeading1);
            rowIndex++;

            // add Heading2 rows to the grid
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paragraph.heading2.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.styleHeading2);
            rowIndex++;

            // add Heading3 rows to the grid
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paragraph.heading3.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.styleHeading3);
            rowIndex++;
        }

        // add alignLeft rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.alignLeft.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.alignLeft);
        rowIndex++;

        // add alignCenter rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.alignCenter.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.alignCenter);
        rowIndex++;

        // add alignRight rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.alignRight.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.alignRight);
        rowIndex++;

        // add orderedList rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.insertOrderedList.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.orderedList);
        rowIndex++;

        // add unorderedList rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.insertUnorderedList.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.unorderedList);
        rowIndex++;

        // add indent rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.indent.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.indent);
        rowIndex++;

        // add outdent rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.outdent.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.outdent);
        rowIndex++;

        shortcutsGrid.getCell(rowIndex, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.tables"))).setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL)
                .addStyleName("cydevia-KeyboardShortcutsDialog-Subtitle");
        // The table rows that follow use the same cursor, so their positions shift with every
        // optional row above.
        rowIndex++;

        // add tableCutRow rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.cutrows.label"));
        createSecondColumnCell(rowIndex, Shortcuts.cutRows);
        rowIndex++;
        // add tableCopyRow rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.copyrows.label"));
        createSecondColumnCell(rowIndex, Shortcuts.copyRows);
        rowIndex++;
        // add tablePasteRow rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.pasterows.label"));
        createSecondColumnCell(rowIndex, Shortcuts.pasteRows);
        rowIndex++;

        // add switch to the next table cell
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.moveNext.label"));
        // Moving between table cells has no Shortcuts constant, so the key text comes from a
        // localized string through the String overload.
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.moveNext.shortcut"));
        rowIndex++;
        // add switch to the previous table cell
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.movePrevious.label"));
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.movePrevious.shortcut"));
        rowIndex++;
        // add indent the selected paragraphs in the cell to the right
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.indentInTable.label"));
        // Indent and outdent inside a table cell use localized key texts, unlike the general
        // indent and outdent rows, which use Shortcuts constants.
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.indentInTable.shortcut"));
        rowIndex++;
        // add outdent the selected paragraphs in the cell to the left
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.outdentInTable.label"));
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.table.outdentInTable.shortcut"));
        rowIndex++;

        shortcutsGrid.getCell(rowIndex, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.editing")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName("cydevia-KeyboardShortcutsDialog-Subtitle");
        rowIndex++;

        // add CommentAdd rows to the grid
        if (isInDocument) {
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.addComment.tooltip"));
            createSecondColumnCell(rowIndex, Shortcuts.addComment);
            rowIndex++;
        }

        // add InsertLink rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.insertLink.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.insertLink);
        rowIndex++;

        // add FindAndReplace rows to the grid
        if (isInDocument) {
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.operations.findAndReplace"));
            createSecondColumnCell(rowIndex, Shortcuts.findReplace);
            rowIndex++;
        }

        shortcutsGrid.getCell(rowIndex, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.keyboardShortcuts.other")))
                .setStylePrimaryName(SHORTCUTS_DIALOG_INPUT_LABEL_CELL).addStyleName("cydevia-KeyboardShortcutsDialog-Subtitle");
        rowIndex++;
        // add save rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.save.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.save);
        rowIndex++;
        // add print rows to the grid
        if (isInDocument) {
            createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.operations.print"));
            createSecondColumnCell(rowIndex, Shortcuts.print);
            rowIndex++;
        }
        // add undo rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.undo.tooltip"));
        createSecondColumnCell(rowIndex, Shortcuts.undo);
        rowIndex++;
        // add redo rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.redo.tooltip"));
        // according to the operation system
        if (context.browserProxy().isMac()) {
            createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.redoOnMac.shortcut"));
        } else {
            createSecondColumnCell(rowIndex, Shortcuts.redo);
        }
        rowIndex++;

        // add cut rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.cut.tooltip"));
        // according to the operation system
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.cut.shortcut", context.localization().getPlatformCtrlLabel()));
        rowIndex++;
        // add copy rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.copy.tooltip"));
        // according to the operation system
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.copy.shortcut", context.localization().getPlatformCtrlLabel()));
        rowIndex++;
        // add paste rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paste.tooltip"));
        // according to the operation system
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.paste.shortcut", context.localization().getPlatformCtrlLabel()));
        rowIndex++;

        // add select all rows to the grid
        createFirstColumnCell(rowIndex, context.localization().getString("richtext.toolbar.selectAll.tooltip"));
        // according to the operation system
        createSecondColumnCell(rowIndex, context.localization().getString("richtext.toolbar.selectAll.shortcut", context.localization().getPlatformCtrlLabel()));
    }

    /**
     * Column 0 cell: a plain label with the underlined style, so each entry is separated from the
     * next.
     */
    private void createFirstColumnCell(int rowIndex, @NotNull String label) {
        shortcutsGrid.getCell(rowIndex, 0).setWidget(context.create().simple().label(label)).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputLabelCell")
                .addStyleName("cydevia-KeyboardShortcutsDialog-UnderlinedCell");
    }

    /**
     * Column 1 cell: the key text in bold with the same underline; both overloads end here.
     */
    private void createSecondColumnCell(int rowIndex, @NotNull String label) {
        shortcutsGrid.getCell(rowIndex, 1).setWidget(context.create().simple().label(label)).setStylePrimaryName("cydevia-KeyboardShortcutsDialog-InputLabelCell")
                .addStyleName("cydevia-KeyboardShortcutsDialog-Bold").addStyleName("cydevia-KeyboardShortcutsDialog-UnderlinedCell");
    }

    /**
     * Resolves the shortcut's label through the context, so the shown text can depend on the
     * context, for example on the platform, before it goes to the String overload.
     */
    private void createSecondColumnCell(int rowIndex, @NotNull Shortcut shortcut) {
        createSecondColumnCell(rowIndex, shortcut.getLabel(context));
    }

    /**
     * OK is always present; Cancel only makes sense in document mode, where OK saves a setting
     * that Cancel can skip.
     */
    private void createButtonsGrid() {
        createOKButton();
        if (isInDocument) {
            createCancelButton();
        }
    }

    private void createOKButton() {
        // Adds the OK button to the dialog and gives it the fixed debug id ok-button.
        buttonOK = dialog.addGreenButton(context.localization().getString("dialog.keyboardShortcuts.OK"), false).addStyleName("cydevia-KeyboardShortcutsDialog-FirstLeftButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Outside a document there is no combo, so the save is skipped and OK only
                        // closes the dialog.
                        if (isInDocument) {
                            setKeyboardPrefToUIData();
                        }
                        close();
                    }
                })
                .ensureDebugId("ok-button");
        buttonOK.setEnabled(true);
    }

    /**
     * Saves the combo choice into the UI properties. It needs preferenceCombo, which is created
     * only when the dialog is built in document mode. Index 1 sets new line; any other result sets
     * new work item, including -1 when nothing is selected.
     */
    public void setKeyboardPrefToUIData() {
        int index = -1;
        SharedItem selectedItem = preferenceCombo.getSelectedItem();
        if (selectedItem != null) {
            // The index is looked up in the combo's own item list, so it follows the item order
            // set in createEnterBehaviorSettingRow.
            index = preferenceCombo.getItems().indexOf(preferenceCombo.getSelectedItem());
        }
        // Checking against 1 instead of 0 makes new work item the default: an empty selection,
        // which leaves index at -1, also saves new work item.
        if (index != 1) {
            context.uiData().getProperties().enterBehavior().setNewWI();
        } else {
            context.uiData().getProperties().enterBehavior().setNewLine();
        }
    }

    /**
     * Closes the dialog without writing anything, so the stored Enter behavior stays as it was;
     * show() rebuilds the combo from that stored value on the next open.
     */
    private void createCancelButton() {
        buttonCancel = dialog.addButton(context.localization().getString("dialog.keyboardShortcuts.cancel"), false).addStyleName("cydevia-KeyboardShortcutsDialog-FirstLeftButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Unlike OK, this handler never calls setKeyboardPrefToUIData.
                        close();
                    }
                })
                .ensureDebugId("cancel-button");
        buttonCancel.setEnabled(true);
    }
}
