/*
 * Carries out table menu operations in a rich text editor. Each operation first enters the
 * editor's event context to read the current selection, and changes to the document run as
 * commands on the editor's undo stack. Menu items, inserting a paragraph beside a table and
 * deleting a table all find their target from the selection at the moment they run. The action
 * factories and element lookup return values computed inside the context, while paste clean-up
 * rewrites a clipboard container element in place.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.table.CopyPasteRowItem;
import com.cydevia.alm.shared.rt.actions.table.InsertNewLineAroundTableCommand;
import com.cydevia.alm.shared.rt.actions.table.RichTextEditTableAction;
import com.cydevia.alm.shared.rt.actions.table.RichTextInsertTableAction;
import com.cydevia.alm.shared.rt.actions.table.TableMenuItem;
import com.cydevia.alm.shared.rt.actions.table.TableMenuProxy;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProvider;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProviderImpl;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextTableMenuProxy implements TableMenuProxy
{
    /**
     * The editor whose context, undo stack and current object reference back every operation here.
     */
    @NotNull
    private final RichTextEditor editor;

    public RichTextTableMenuProxy(@NotNull RichTextEditor editor)
    {
        this.editor = editor;
    }
    
    @Override
    public void execute(@NotNull final TableMenuItem item)
    {
        // The item runs inside the editor context, which is what supplies the selection that
        // executeCommand passes on.
        editor.executeInContext(new RunnableInContext<RteEventContext>()
        {
            @Override
            public void run(@NotNull final RteEventContext context)
            {
                executeCommand(item, context);
            }
        });
    }

    /**
     * The copy-row item is executed directly, without an undo command;
     * all other items are executed through the undo stack.
     * 
     * @param item the menu item responsible for creating the proper command 
     * @param context of editor in which command can be executed
     */
    private void executeCommand(@NotNull final TableMenuItem item, final @NotNull RteEventContext context)
    {
        // A CopyPasteRowItem that is not a copy falls into the else branch, so it goes onto the
        // undo stack like any other item.
        if (item instanceof CopyPasteRowItem && ((CopyPasteRowItem)item).isCopy()) {
            item.execute(context.getSelection());
        } else {
            editor.getUndoStack().execute(new RteCommand()
            {
                @Override
                @Nullable
                public HtmlRange execute()
                {
                    // The selection is read when the undo stack runs the command, not when the
                    // command object is created.
                    return item.execute(context.getSelection());
                }
            });
        }
    }

    @Override
    @NotNull
    public FormattingAction createInsertAction()
    {
        // The action is built from the selection inside the editor context; the result passes
        // through ObjectUtils.notNull because run is declared nullable.
        return ObjectUtils.notNull(editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, FormattingAction>()
        {
            @Override
            @Nullable
            public FormattingAction run(@NotNull RteEventContext context)
            {
                return new RichTextInsertTableAction(context.getSelection(), editor);
            }
        }));
    }

    @Override
    @NotNull
    public FormattingAction createEditAction()
    {
        // Same pattern as createInsertAction, but it builds an edit action for the table at the
        // current selection.
        return ObjectUtils.notNull(editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, FormattingAction>()
        {
            @Override
            @Nullable
            public FormattingAction run(@NotNull RteEventContext context)
            {
                return new RichTextEditTableAction(context.getSelection(), editor);
            }
        }));
    }

    @Override
    @NotNull
    @Deprecated
    public HtmlElement getElement(@NotNull final Element element)
    {
        return ObjectUtils.notNull(editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, HtmlElement>()
        {
            @Override
            @Nullable
            public HtmlElement run(@NotNull RteEventContext context)
            {
                // Maps the raw browser element to its HtmlElement counterpart through the editor
                // context.
                return context.getElement(element);
            }
        }));
    }

    @Override
    public void executeInsertParagraph(final boolean above)
    {
        editor.executeInContext(new RunnableInContext<RteEventContext>()
        {
            @Override
            public void run(@NotNull RteEventContext context)
            {
                // Without a selected table, insertion fails with IllegalStateException, unlike
                // executeDeleteTable, which returns quietly.
                HtmlElement selectedTable = TableMenuItem.getSelectedTable(context.getSelection());
                if (selectedTable == null) {
                    throw new IllegalStateException("No selected table found.");
                }

                // The command goes on the undo stack, and the above flag is passed to it
                // unchanged.
                editor.getUndoStack().execute(new InsertNewLineAroundTableCommand(selectedTable, above));
            }
        });
    }

    @Override
    public void executeDeleteTable()
    {
        editor.executeInContext(new RunnableInContext<RteEventContext>()
        {
            @Override
            public void run(@NotNull final RteEventContext context)
            {
                final HtmlElement selectedTable = TableMenuItem.getSelectedTable(context.getSelection());
                // No table in the selection makes the delete a no-op.
                if (selectedTable == null) {
                    return;
                }

                deleteTable(context, selectedTable);
            }
        });
    }

    /**
     * Removes the table as one undoable command whose result is a caret range placed in the
     * content before the table.
     */
    protected void deleteTable(@NotNull final RteEventContext context, @NotNull final HtmlElement selectedTable)
    {
        editor.getUndoStack().execute(new RteCommand()
        {
            @Override
            @Nullable
            public HtmlRange execute()
            {
                // The range is built before the removal because its end is positioned relative to
                // the table, which must still be in the tree. It runs from the start of the body
                // up to the table, is shrunk to content at both ends and then collapsed to one
                // point.
                HtmlRange newRange = HtmlRange.startOf(context.getBody()).before(selectedTable)
                        .shrinkBoundariesToContent(true, true).collapse(false);

                selectedTable.removeFromParent();
                return newRange;
            }
        });
    }
    
    @Override
    public boolean cleanUpForPasting(final HtmlElement element)
    {
        editor.executeInContext(new RunnableInContext<RteEventContext>()
        {
            @Override
            public void run(@NotNull RteEventContext context)
            {
                // The element is treated as a clipboard container and processed for pasting in
                // place, with image processing switched off.
                SourceOfPasteProvider pasteProvider = SourceOfPasteProviderImpl.createForClipboardContainer(element);
                RichTextPasteContext<CommonEventContextBase> pasteContext = new RichTextPasteContext<>(context, pasteProvider);
                pasteContext.setProcessImages(false);
                new RichTextFragment(new RichTextNodeFactory(element), new SimpleRichTextChildNodesProxy(element)).processForPasting(pasteContext);
            }
        });
        // True is returned regardless of what the processing did.
        return true;
    }

    @Override
    public ModelObjectReference getReference()
    {
        // Delegates to the editor, so the reference follows whatever object the editor currently
        // shows.
        return editor.getCurrentObjectReference();
    }

}
