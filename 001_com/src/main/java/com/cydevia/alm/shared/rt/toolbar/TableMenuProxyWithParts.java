/*
 * Connects table menu and toolbar requests to a parts-based rich-text model. Each operation either
 * runs inside the model's event context through executeInContext or goes through the model's
 * command stack as a CommonCommand. getSelectedEditablePart finds the single editable part that a
 * table operation targets. Inserting a paragraph and deleting a table then branch on whether that
 * part is a whole TablePart or an ordinary part with an inline table found from the selection
 * range. Commands register the part they will change in prepare, and execute then edits the DOM,
 * resets the part and places the caret.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.table.CopyPasteRowItem;
import com.cydevia.alm.shared.rt.actions.table.DleEditTableAction;
import com.cydevia.alm.shared.rt.actions.table.InsertNewLineAroundTableCommand;
import com.cydevia.alm.shared.rt.actions.table.TableMenuItem;
import com.cydevia.alm.shared.rt.actions.table.TableMenuProxy;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProvider;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProviderImpl;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNotWorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertParagraphCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableMenuProxyWithParts<T extends CommonEventContextWithParts> implements TableMenuProxy {
    /**
     * The model that supplies the context runner, command stack, content area, paste context and
     * reference for every operation here.
     */
    @NotNull
    private final CommonModel<T> model;

    public TableMenuProxyWithParts(@NotNull CommonModel<T> model) {
        this.model = model;
    }

    /**
     * Focus is moved to the content area first, so the context run or command that follows acts on
     * it. A copy-row item only needs the current range and may move the selection, so it runs in a
     * plain context. Every other item is wrapped in a command.
     */
    @Override
    public void execute(@NotNull final TableMenuItem item) {
        model.getContentModel().setFocusToArea();
        if (item instanceof CopyPasteRowItem && ((CopyPasteRowItem) item).isCopy()) {
            model.executeInContext().normal(new RunnableInContext<T>() {
                @Override
                public void run(@NotNull final T context) {
                    HtmlRange range = context.getSelection().getRange();
                    // Without a range the copy does nothing.
                    if (range != null) {
                        HtmlRange newRange = item.execute(range);
                        if (newRange != null) {
                            context.setHtmlRange(newRange);
                        }
                    }
                }
            });
        } else {
            model.getCommandStack().executeCommand(new CommonCommand() {
                // Set in prepare and read in execute, so the command carries the resolved part
                // from one phase to the next.
                private EditablePart part;

                @Override
                public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                    part = getSelectedEditablePart(transaction.getEventContext());
                    if (part != null) {
                        transaction.partForChange(part);
                    }
                    // Returns false when no single editable part is selected. execute uses part
                    // without a null check, so it relies on prepare having found one.
                    return part != null;
                }

                @Override
                public void execute(@NotNull CommonCommandTransaction transaction) {
                    // Unlike the copy branch, this path takes the selection range as present and
                    // does not check it for null.
                    HtmlRange range = ObjectUtils.notNull(transaction.getEventContext().getSelection().getRange());
                    HtmlRange newRange = item.execute(range);
                    // The part is reset after the item has changed its DOM and before the caret is
                    // placed.
                    part.reset();
                    if (newRange != null) {
                        transaction.getEventContext().setHtmlRange(newRange);
                    } else {
                        // When the item yields no range, the event context picks the next
                        // appropriate caret place relative to the part.
                        transaction.getEventContext().setCursorOnNextAppropriatePlace(transaction, null, part);
                    }
                }
            });
        }
    }

    /**
     * Asks the current selection's formatter factory for its insert-table action, evaluated inside
     * the model's event context.
     */
    @Override
    @NotNull
    public FormattingAction createInsertAction() {
        return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<T, FormattingAction>() {
            @Override
            public @Nullable FormattingAction run(@NotNull final T context) {
                return context.getSelection().getFormatterFactory().insertTable(context);
            }
        }));
    }

    /**
     * Returns FormattingAction.FAKE when the selection has no range. Otherwise it builds an
     * edit-table action from the range and this model.
     */
    @Override
    @NotNull
    public FormattingAction createEditAction() {
        return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<T, FormattingAction>() {
            @Override
            public @Nullable FormattingAction run(@NotNull final T context) {
                HtmlRange range = context.getSelection().getRange();
                if (range == null) {
                    return FormattingAction.FAKE;
                }
                return new DleEditTableAction<>(range, model);
            }
        }));
    }

    /**
     * Looks up, inside the event context, the HtmlElement that the context holds for the given DOM
     * element.
     */
    @Deprecated
    @NotNull
    @Override
    public HtmlElement getElement(@NotNull final Element element) {
        return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<T, HtmlElement>() {
            @Override
            public @Nullable HtmlElement run(@NotNull T context) {
                return context.getElement(element);
            }
        }));
    }

    /**
     * Runs with focus. A TablePart gets an InsertParagraphCommand for the whole part, above or
     * below. An ordinary part gets a new line next to the table that encloses the selection range.
     * Nothing happens when no single editable part is selected, or when the range of an ordinary
     * part lies in no table.
     */
    @Override
    public void executeInsertParagraph(final boolean above) {
        model.executeInContext().withFocus(new RunnableInContext<T>() {
            @Override
            public void run(@NotNull final T context) {
                EditablePart part = getSelectedEditablePart(context);
                if (part == null) {
                    return;
                }
                if (part instanceof TablePart) {
                    // table part
                    model.getCommandStack().executeCommand(new InsertParagraphCommand(part, above));
                } else {
                    // inline table
                    HtmlElement selectedTable = TableMenuItem.getSelectedTable(ObjectUtils.notNull(context.getSelection().getRange()));
                    if (selectedTable != null) {
                        executeInsertNewLine(part, selectedTable, above);
                    }
                }
            }
        });

    }

    /**
     * Finds the target part in two ways. A selection inside one part yields that part. A selection
     * of parts yields its start part only when exactly one part is selected. In both cases the
     * part must report itself editable, otherwise the result is null.
     */
    private @Nullable EditablePart getSelectedEditablePart(@NotNull CommonEventContextWithParts context) {
        CommonSelectionWithParts selection = context.getSelection();
        if (selection instanceof SelectionInsideEditablePart) {
            EditablePart part = ((SelectionInsideEditablePart) selection).getPart();
            if (part.isEditable()) {
                return part;
            }
        }
        if (selection instanceof SelectionOfParts) {
            SelectionOfParts parts = (SelectionOfParts) selection;
            // With two or more parts selected there is no single target, so this falls through to
            // null.
            if (parts.isOnlyOne()) {
                if (parts.getStartPart().isEditable()) {
                    return (EditablePart) parts.getStartPart();
                }
            }
        }
        return null;
    }

    /**
     * Protected and overridable. prepare registers the part and always succeeds, because the
     * caller has already found both the part and the table. The caret moves only if the insert
     * command returns a range.
     */
    protected void executeInsertNewLine(@NotNull final EditablePart part, @NotNull final HtmlElement selectedTable, final boolean above) {
        model.getCommandStack().executeCommand(new CommonCommand() {
            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForChange(part);
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                InsertNewLineAroundTableCommand command = new InsertNewLineAroundTableCommand(selectedTable, above);
                HtmlRange newRange = command.execute();
                if (newRange != null) {
                    transaction.getEventContext().setHtmlRange(newRange);
                }
            }
        });

    }

    /**
     * Runs the deletion with focus inside the model's event context.
     */
    @Override
    public void executeDeleteTable() {
        model.executeInContext().withFocus(new RunnableInContext<T>() {
            @Override
            public void run(@NotNull final T context) {
                executeDeleteTableImpl(context);
            }
        });

    }

    /**
     * Follows the same branching as executeInsertParagraph. A TablePart is removed as a whole
     * part, while an ordinary part only loses the table around the selection. Nothing happens
     * without a single editable part or an enclosing table.
     */
    private void executeDeleteTableImpl(@NotNull final CommonEventContextWithParts context) {
        EditablePart part = getSelectedEditablePart(context);
        if (part == null) {
            return;
        }
        if (part instanceof TablePart) {
            deleteTablePart(part);
        } else {
            HtmlElement selectedTable = TableMenuItem.getSelectedTable(ObjectUtils.notNull(context.getSelection().getRange()));
            if (selectedTable != null) {
                deleteTableInPart(part, selectedTable);
            }
        }
    }

    /**
     * Removes the entire part by running a DeleteNotWorkItemPart command on the command stack.
     */
    protected void deleteTablePart(@NotNull EditablePart part) {
        model.getCommandStack().executeCommand(new DeleteNotWorkItemPart(part));
    }

    /**
     * Deletes one inline table from a part that otherwise stays in place, declaring the part as
     * changed in prepare.
     */
    protected void deleteTableInPart(@NotNull final EditablePart part, @NotNull final HtmlElement selectedTable) {
        model.getCommandStack().executeCommand(new CommonCommand() {
            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForChange(part);
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                // The caret range is built before the table is removed, because
                // before(selectedTable) needs the table still in the part. The range runs from the
                // part's start up to the table, is shrunk to content and is collapsed to a single
                // point.
                final HtmlRange range = HtmlRange.startOf(part.getElement()).before(selectedTable).shrinkBoundariesToContent(true, true).collapse(false);
                transaction.getEventContext().setHtmlRange(range);
                selectedTable.removeFromParent();
                // The part is reset only after its DOM has lost the table.
                part.reset();
            }
        });

    }

    /**
     * Prepares a clipboard container element in place for pasting. It builds a paste context whose
     * source is that element, then runs a RichTextFragment over the element's child nodes. The
     * runnable itself always answers true.
     */
    @Override
    public boolean cleanUpForPasting(final HtmlElement element) {
        RunnableInContextWithResult<T, Boolean> runnable = new RunnableInContextWithResult<T, Boolean>() {
            @Override
            public Boolean run(final @NotNull T context) {
                SourceOfPasteProvider pasteProvider = SourceOfPasteProviderImpl.createForClipboardContainer(element);
                RichTextPasteContext<T> pasteContext = model.getPasteContext(context, pasteProvider);
                // Image processing is switched off for this clean-up pass.
                pasteContext.setProcessImages(false);

                RichTextFragment processor = new RichTextFragment(new RichTextNodeFactory(element), new SimpleRichTextChildNodesProxy(element));
                processor.processForPasting(pasteContext);
                return true;
            }
        };
        return model.executeInContext().withResult(runnable);
    }

    /**
     * Hands back the model's own reference.
     */
    @Override
    public ModelObjectReference getReference() {
        return model.getReference();
    }
}
