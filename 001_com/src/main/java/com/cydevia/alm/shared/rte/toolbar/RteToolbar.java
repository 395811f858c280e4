/*
 * Builds the rich text editor's toolbar as a row of button groups: undo/redo, inline formatting
 * and colours, font name and size, clearing, lists, indent/outdent, alignment, image/link/diagram
 * insertion, tables, and an expandable area. fillToolbar creates every item in that order. Most
 * buttons subclass RteFormattingToolbarButton and build a fresh FormattingAction from the current
 * RteEventContext in createAction. A few instead override createCommand or execute. The undo and
 * redo buttons are also kept in fields so updateUndoAndRedo can refresh them, and
 * setFixedPosition/removeFixedPosition toggle a dependent style on the inherited toolbarPanel.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WIImageAlignmentAction;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.actions.AlignmentActionHelper;
import com.cydevia.alm.shared.rt.actions.BooleanSpanBasedFormattingActionsFactory;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.actions.list.ListIndentAction;
import com.cydevia.alm.shared.rt.actions.list.ListOutdentAction;
import com.cydevia.alm.shared.rt.actions.list.RteListActionAdapter;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.impl.commands.ConvertToPlainTextCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.RemoveFormattingCommand;
import com.cydevia.alm.shared.rt.toolbar.DiagramEditorUtil;
import com.cydevia.alm.shared.rt.toolbar.RichTextDiagramButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextLayoutFormattingOracle;
import com.cydevia.alm.shared.rt.toolbar.RichTextTableButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarBase;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.rt.toolbar.SimpleActionToolbarButton;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.actions.RteAlignmentAction;
import com.cydevia.alm.shared.rte.actions.RteIndentAction;
import com.cydevia.alm.shared.rte.actions.RteInsertImageAction;
import com.cydevia.alm.shared.rte.actions.RteInsertLinkAction;
import com.cydevia.alm.shared.rte.actions.RteOutdentAction;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteToolbar extends RichTextToolbarBase<RteEventContext> {

    /**
     * Debug ids passed to individual button constructors; only bold, remove formatting, convert to
     * plain text, the two list buttons and indent/outdent get one, while italic, alignment and the
     * other buttons are built without an id.
     */
    public static final String ID_INDENT = "cydevia-RTE-toolbar-indent-debug-id";
    public static final String ID_OUTDENT = "cydevia-RTE-toolbar-outdent-debug-id";

    public static final String ID_BOLD = "cydevia-RTE-toolbar-bold-debug-id";

    public static final String ID_REMOVE_FORMATTING = "cydevia-RTE-toolbar-remove-formatting-debug-id";

    public static final String ID_CONVERT_TO_PLAIN_TEXT = "cydevia-RTE-toolbar-convert-to-plain-text-debug-id";

    public static final String ID_NUMBERLIST = "cydevia-RTE-toolbar-numberlist-debug-id";
    public static final String ID_BULLETLIST = "cydevia-RTE-toolbar-bulletlist-debug-id";

    /**
     * The one editor every button is built against; it supplies the UI context, undo stack, model
     * and primary attachments manager used below.
     */
    @NotNull
    private final RichTextEditor editor;
    /**
     * Read only by the image button, which yields FormattingAction.FAKE when this equals "excel";
     * any other value, including null, leaves image insertion to the read-only check.
     */
    private final String liveDocType;
    /**
     * Both fields stay null until fillToolbar assigns them, so updateUndoAndRedo must not run
     * before the toolbar is filled or it throws a NullPointerException.
     */
    private RteUndoButton undoButton;
    private RteRedoButton redoButton;

    public RteToolbar(@NotNull RichTextEditor editor, String liveDocType) {
        super(editor.getUiContext());
        this.editor = editor;
        this.liveDocType = liveDocType;
    }

    @Override
    @NotNull
    protected String getStylePrimaryName() {
        return "cydevia-rte-ToolbarPanel";
    }

    /**
     * Refreshes only the two history buttons, which read the editor's undo stack; the other
     * buttons are updated through the base class.
     */
    public void updateUndoAndRedo(@NotNull RteEventContext eventContext) {
        undoButton.update(eventContext);
        redoButton.update(eventContext);
    }

    @Override
    protected void fillToolbar() {
        // The assignments inside the argument list store each button in its field while adding
        // both as the first group, so the fields and the visible buttons are the same instances.
        addGroupOfItems(
                undoButton = new RteUndoButton(editor, context),
                redoButton = new RteRedoButton(editor, context));

        addSimpleFormatting();

        addGroupOfItems(
                new RteFontNameToolbarMenu(editor),
                new RteFontSizeToolbarCombo(editor));

        addClearFormatting();
        addLists();
        addIndentOutdent();
        addAligment();
        addOtherActions();

        addGroupOfItems(new RichTextTableButton(editor));

        addExpandableArea();
    }

    /**
     * Each of the six inline buttons rebuilds its action on every createAction call from the
     * context's current formatting ranges, so the action always covers the selection at click time
     * rather than the one at construction. The group ends with the font colour and background
     * colour buttons.
     */
    private void addSimpleFormatting() {
        final RichTextToolbarItem boldButton = new RteFormattingToolbarButton(editor, Shortcuts.bold,
                "/cydevia/ria/images/dle/bold.png", localization().getString("richtext.toolbar.bold.tooltip"),
                ID_BOLD) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.bold(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        final RichTextToolbarItem emphasisButton = new RteFormattingToolbarButton(
                editor,
                Shortcuts.italic,
                "/cydevia/ria/images/dle/italic.png",
                localization().getString("richtext.toolbar.italic.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.italic(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        final RichTextToolbarItem underlineButton = new RteFormattingToolbarButton(
                editor,
                Shortcuts.underline,
                "/cydevia/ria/images/dle/underline.png",
                localization().getString("richtext.toolbar.underline.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.underline(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        final RichTextToolbarItem strikethroughButton = new RteFormattingToolbarButton(
                editor,
                Shortcuts.strikeThrough,
                "/cydevia/ria/images/dle/strike.png",
                localization().getString("richtext.toolbar.strikeThrough.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.strike(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        final RichTextToolbarItem superscriptButton = new RteFormattingToolbarButton(
                editor,
                Shortcuts.superscript,
                "/cydevia/ria/images/dle/superscript.png",
                localization().getString("richtext.toolbar.superscript.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.superscript(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        final RichTextToolbarItem subscriptButton = new RteFormattingToolbarButton(
                editor,
                Shortcuts.subscript,
                "/cydevia/ria/images/dle/subscript.png",
                localization().getString("richtext.toolbar.subscript.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return BooleanSpanBasedFormattingActionsFactory.subscript(context.getFormattingRanges(),
                        ImmutableStrictList.EMPTY);
            }
        };

        addGroupOfItems(boldButton, emphasisButton, underlineButton, strikethroughButton, superscriptButton,
                subscriptButton, new RteFontColorButton(editor), new RteBackgroundColorButton(editor));
    }

    /**
     * Adds two buttons: one removes formatting, the other converts the body to plain text. Both
     * override createCommand instead of createAction.
     */
    private void addClearFormatting() {
        final SimpleActionToolbarButton removeFormattingSimpleActionToolbarButton = new SimpleActionToolbarButton(
                "/cydevia/ria/images/dle/remove_formatting.png",
                localization().getString("richtext.toolbar.removeFormat.tooltip"),
                editor,
                ID_REMOVE_FORMATTING) {

            @Override
            protected RteCommand createCommand(@NotNull RteEventContext context) {
                // The command receives two range sets: the selection's formatting ranges and a
                // single range spanning the whole body's contents.
                final ImmutableStrictList<HtmlRange> removeFormattingRanges = new ImmutableStrictList<HtmlRange>(
                        HtmlRange.createForNodeContents(context.getBody()));
                return new RemoveFormattingCommand.Impl(context.getBody(), context.getSelection(),
                        context.getFormattingRanges(), removeFormattingRanges);
            }

            // Enabled for every context; the context is not consulted.
            @Override
            public void update(@NotNull RteEventContext context) {
                setEnabled(true);
            }
        };
        removeFormattingSimpleActionToolbarButton.setShortcut(Shortcuts.removeFormating);

        final SimpleActionToolbarButton convertToPlainSimpleActionToolbarButton = new SimpleActionToolbarButton(
                "/cydevia/ria/images/dle/convert_to_plain_text.png",
                localization().getString("richtext.toolbar.convertToPlainText.tooltip"),
                editor,
                ID_CONVERT_TO_PLAIN_TEXT) {

            @Override
            protected RteCommand createCommand(@NotNull RteEventContext context) {
                return new ConvertToPlainTextCommand.Simple(context.getBody());
            }

            @Override
            @NotNull
            protected SharedButton configureButton(@NotNull SharedButton button) {
                // The button starts disabled and stays that way until the first update call
                // enables it.
                super.configureButton(button).setEnabled(false);
                return button;
            }

            @Override
            public void update(@NotNull RteEventContext context) {
                // not available inside a test steps table
                final HtmlNode table = context.findTestStepsTable();
                // For example, when findTestStepsTable returns a node the button is disabled, and
                // when it returns null the button is enabled.
                setEnabled(table == null);
            }
        };

        addGroupOfItems(removeFormattingSimpleActionToolbarButton, convertToPlainSimpleActionToolbarButton);
    }

    private void addLists() {
        // One adapter instance is captured by both list buttons; each click asks it for an ordered
        // or unordered list action built from the body and the current selection.
        final RteListActionAdapter adapter = new RteListActionAdapter();

        addGroupOfItems(new RteFormattingToolbarButton(
                editor,
                Shortcuts.orderedList,
                "/cydevia/ria/images/dle/ordered_list.png",
                localization().getString("richtext.toolbar.insertOrderedList.tooltip"),
                ID_NUMBERLIST) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return adapter.createOlAction(context.getBody(), context.getSelection());
            }
        }, new RteFormattingToolbarButton(
                editor,
                Shortcuts.unorderedList,
                "/cydevia/ria/images/dle/unordered_list.png",
                localization().getString("richtext.toolbar.insertUnorderedList.tooltip"),
                ID_BULLETLIST) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return adapter.createUlAction(context.getBody(), context.getSelection());
            }
        });
    }

    /**
     * Indent and outdent share the same dispatch: a RichTextLayoutFormattingOracle classifies the
     * context, and the first true check wins in the order paragraph, list, table cell, top level.
     */
    private void addIndentOutdent() {
        addGroupOfItems(new RteFormattingToolbarButton(editor, Shortcuts.outdent,
                "/cydevia/ria/images/dle/outdent.png", localization().getString("richtext.toolbar.outdent.tooltip"),
                ID_OUTDENT) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                final RichTextLayoutFormattingOracle oracle = new RichTextLayoutFormattingOracle(context);

                // Order matters: if the oracle reported both a paragraph and a table cell, this
                // branch would win and the paragraph, not the cell, would be outdented.
                if (oracle.isParagraph()) {
                    return new RteOutdentAction(oracle.getRange(), oracle.getParagraph());
                } else if (oracle.isListCase()) {
                    // List outdent works from the selection alone; null is passed as its first
                    // argument.
                    return new ListOutdentAction(null, context.getSelection());
                } else if (oracle.isTableCellCase()) {
                    return new RteOutdentAction(oracle.getRange(), oracle.getTableCell());
                } else if (oracle.isTopLevelCase()) {
                    return new RteOutdentAction(oracle.getRange(), context.getBody());
                }

                // No case matched, so the no-op FAKE action is returned instead of null, which
                // keeps the @NotNull contract.
                return FormattingAction.FAKE;
            }
        }, new RteFormattingToolbarButton(editor, Shortcuts.indent, "/cydevia/ria/images/dle/indent.png",
                localization().getString("richtext.toolbar.indent.tooltip"), ID_INDENT) {

            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                final RichTextLayoutFormattingOracle oracle = new RichTextLayoutFormattingOracle(context);

                // Same case order as the outdent button, so for a given context both buttons act
                // on the same element.
                if (oracle.isParagraph()) {
                    return new RteIndentAction(oracle.getRange(), oracle.getParagraph());
                } else if (oracle.isListCase()) {
                    return new ListIndentAction(null, context.getSelection());
                } else if (oracle.isTableCellCase()) {
                    return new RteIndentAction(oracle.getRange(), oracle.getTableCell());
                } else if (oracle.isTopLevelCase()) {
                    return new RteIndentAction(oracle.getRange(), context.getBody());
                }

                return FormattingAction.FAKE;
            }
        });
    }

    /**
     * The three buttons differ only in the TextAlign they pass to the static align method.
     */
    private void addAligment() {
        addGroupOfItems(new RteFormattingToolbarButton(editor, Shortcuts.alignLeft,
                "/cydevia/ria/images/dle/align_left.png",
                localization().getString("richtext.toolbar.alignLeft.tooltip")) {

            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return align(context, TextAlign.LEFT);
            }

        }, new RteFormattingToolbarButton(editor, Shortcuts.alignCenter,
                "/cydevia/ria/images/dle/align_center.png",
                localization().getString("richtext.toolbar.alignCenter.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return align(context, TextAlign.CENTER);
            }

        }, new RteFormattingToolbarButton(editor, Shortcuts.alignRight,
                "/cydevia/ria/images/dle/align_right.png",
                localization().getString("richtext.toolbar.alignRight.tooltip")) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull RteEventContext context) {
                return align(context, TextAlign.RIGHT);
            }
        });
    }

    /**
     * Public and static, so any code that holds an RteEventContext can build the same alignment
     * action. Lists, tables and paragraphs are checked before the top-level case, so a list at top
     * level gets the part-based PartAlignmentAction over the formatting ranges, not
     * RteAlignmentAction.
     */
    @NotNull
    public static FormattingAction align(@NotNull RteEventContext context, @NotNull TextAlign textAlign) {
        final RichTextLayoutFormattingOracle oracle = new RichTextLayoutFormattingOracle(context);

        if (oracle.isListCase() || oracle.isTableCase() || oracle.isParagraph()) {
            return new PartAlignmentAction(new AlignmentActionHelper(context.getFormattingRanges(), context.getBody()),
                    context.getFormattingRanges(), textAlign, null);
        } else if (oracle.isTopLevelCase()) {
            // Top-level text is aligned through the oracle's range within the body.
            return new RteAlignmentAction(oracle.getRange(), context.getBody(), textAlign);
        }

        // The fallback when no layout case applies is the work item image alignment action over
        // the formatting ranges, so this method never returns FAKE.
        return new WIImageAlignmentAction(context.getFormattingRanges(), textAlign,
                ImmutableStrictList.EMPTY);
    }

    /**
     * Builds the group dynamically: the image and diagram buttons exist only when the editor has a
     * primary attachments manager, and the link button is always added. The group therefore holds
     * one to three items, in the order image, link, diagram.
     */
    private void addOtherActions() {
        final ArrayList<RichTextToolbarItem> items = new ArrayList<RichTextToolbarItem>();
        final AttachmentsManager attachmentsMgr = editor.getPrimaryAttachmentsManager();
        if (attachmentsMgr != null) {
            // The tooltip is chosen once, when the toolbar is built, while the enabled state below
            // is re-evaluated on every update.
            final String tooltip = attachmentsMgr.canModifyAttachments() ? localization().getString(
                    "richtext.toolbar.insertAttachment.tooltip") : localization().getString(
                    "richtext.toolbar.cannotInsertAttachment");
            items.add(new RteFormattingToolbarButton(editor, null, "/cydevia/ria/images/dle/image.png", tooltip) {
                @Override
                @NotNull
                protected FormattingAction createAction(@NotNull RteEventContext context) {
                    // A click yields the no-op FAKE action for "excel" documents or a read-only
                    // model; otherwise it builds a new image action bound to this editor and
                    // attachments manager.
                    return "excel".equals(liveDocType) || editor.getModel().isReadOnly() ? FormattingAction.FAKE
                            : new RteInsertImageAction(editor, attachmentsMgr);
                }

                @Override
                public void update(@NotNull RteEventContext eventContext) {
                    // The superclass update runs first, then its enabled state is overwritten, so
                    // attachment permission decides whether the button is enabled.
                    super.update(eventContext);
                    setEnabled(attachmentsMgr.canModifyAttachments());
                }
            });
        }
        // A plain toolbar button, not a formatting one: a throwaway RteInsertLinkAction decides
        // the enabled state on each update, and a click creates another one to execute.
        final RichTextToolbarButton<RteEventContext> linkToolbarButton = new RichTextToolbarButton<RteEventContext>(
                "/cydevia/ria/images/dle/insert/link.png", localization().getString("richtext.toolbar.insertLink.tooltip"),
                null) {
            @Override
            public void update(@NotNull RteEventContext eventContext) {
                setEnabled(new RteInsertLinkAction(editor).isEnabled());
            }

            @Override
            protected void execute() {
                // The insertion runs through executeInContextInternal; the callback ignores its
                // context argument and returns null as its Void result.
                editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>() {

                    @Nullable
                    @Override
                    public Void run(@NotNull RteEventContext context) {
                        new RteInsertLinkAction(editor).execute(false);
                        return null;
                    }
                });
            }
        };
        linkToolbarButton.setShortcut(Shortcuts.insertLink);
        items.add(linkToolbarButton);
        if (attachmentsMgr != null) {
            // For example, a count of 0 means no diagram button is added even though an
            // attachments manager exists; any positive count adds exactly one.
            int count = DiagramEditorUtil.getDiagramEditorCount(context);
            if (count > 0) {
                items.add(new RichTextDiagramButton(editor) {
                    @Override
                    public void update(@NotNull RteEventContext eventContext) {
                        super.update(eventContext);
                        setEnabled(attachmentsMgr.canModifyAttachments());
                    }
                });
            }
        }
        // Passing a correctly sized array lets toArray fill it directly and return it.
        addGroupOfItems(items.toArray(new RichTextToolbarItem[items.size()]));
    }

    /**
     * Adds the "fixedPosition" dependent style and sets the CSS top from the argument, e.g. 40
     * gives "40px".
     */
    public void setFixedPosition(int top) {
        toolbarPanel.addStyleDependentName("fixedPosition");
        toolbarPanel.setStyleProperty("top", top + "px");
    }

    /**
     * Only the style name is removed; the top property set earlier stays on the panel.
     */
    public void removeFixedPosition() {
        toolbarPanel.removeStyleDependentName("fixedPosition");
    }

}
