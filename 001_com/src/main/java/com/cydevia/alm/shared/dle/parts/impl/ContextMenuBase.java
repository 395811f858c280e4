/*
 * Provides the shared core of a document part's context menu: it builds cut, copy, delete and
 * insert-paragraph items and runs their actions against the document model. The constructor takes
 * the UI context, model and widget factory from the builder and stores a node reference to the
 * part's element, so actions find the current part later through getPart instead of holding the
 * part object. Cut, copy and insert actions first close the menu via the builder's close callback,
 * then run inside the model's focused context. Subclasses implement create and handleDelete.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.ContextMenu;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertParagraphCommand;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ContextMenuBase<T extends DlePart> implements ContextMenu {

    @NotNull
    protected final ContextMenuBuilder builder;

    /**
     * Obtained once in the constructor; getPart resolves it against whichever event context an
     * action runs in.
     */
    private final HtmlNodeReference<HtmlElement, CommonEventContextWithParts> partElementReference;

    @NotNull
    protected final UiContext context;

    @NotNull
    protected final DleContentModel model;

    @NotNull
    protected final SharedSimpleWidgetFactory factory;

    public ContextMenuBase(@NotNull final ContextMenuBuilder builder, @NotNull final T part) {
        this.builder = builder;
        this.context = builder.getUiContext();
        this.model = builder.getPageModel();
        this.factory = builder.getUiContext().create().simple();
        // Runs in a model event context because node references are created by the event context.
        this.partElementReference = model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, HtmlNodeReference>() {

            @Override
            public HtmlNodeReference run(@NotNull DleEventContext eventContext) {
                return eventContext.getNodeReference(part.getElement());
            }
        });
    }

    /**
     * Skips null items, which the create methods return in read-only mode or when deletion is not
     * permitted.
     */
    protected void addMenuItem(@Nullable SharedMenuItem menuItem) {
        if (menuItem != null) {
            builder.addMenuItem(menuItem);
        }
    }

    protected void hideMenu() {
        builder.getCloseCallback().run();
    }

    /**
     * Resolves the element reference in the given context and looks up the part for it; the result
     * passes through ObjectUtils.notNull, and the unchecked cast assumes the part is of type T.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    protected T getPart(@NotNull CommonEventContextWithParts eventContext) {
        return (T) ObjectUtils.notNull(eventContext.getParts().getPartFor(partElementReference.get(eventContext)));
    }

    /**
     * Returns null when the model is read-only; otherwise a parent Insert item whose submenu holds
     * the paragraph above and below entries, in that order.
     */
    @Nullable
    protected SharedMenuItem createInsertParagraphItem() {
        if (model.isReadOnly()) {
            return null;
        }
        SharedMenuItem insertItem = factory.menuItem(context.localization().getString("richtext.typeicon.insert"));
        createInsertParagraphAbove(insertItem);
        createInsertParagraphBelow(insertItem);
        return insertItem;
    }

    private void createInsertParagraphBelow(@NotNull SharedMenuItem insertItem) {
        insertItem.addMenuItem(new CommonMenuActionsProvider(context).paragraphBelowAction(new Runnable() {
            @Override
            public void run() {
                insertParagraph(false);
            }
        }));
    }

    private void createInsertParagraphAbove(@NotNull SharedMenuItem insertItem) {
        SharedMenuItem paragraphAbove = new CommonMenuActionsProvider(context).paragraphAboveAction(new Runnable() {
            @Override
            public void run() {
                insertParagraph(true);
            }
        });
        insertItem.addMenuItem(paragraphAbove);
    }

    /**
     * Called from the delete item's selection handler; subclasses perform the removal.
     */
    protected abstract void handleDelete();

    /**
     * Subclasses can override this to label the delete item differently.
     */
    @NotNull
    protected String getDeleteItemLabel() {
        return context.localization().getString("richtext.typeicon.delete");
    }

    @Nullable
    protected SharedMenuItem createCutItem() {
        if (model.isReadOnly()) {
            return null;
        }
        return factory.menuItem(context.localization().getString("richtext.typeicon.cut")
            ).setTooltip(context.localization().getString("richtext.typeicon.cut")
            ).setSelectionHandler(new Runnable() {

                @Override
                public void run() {
                    handleCut();
                }
            });
    }

    /**
     * Closes the menu, then in a focused model context passes the current part to
     * handleCutOrCopyPart with true for cut; handleCopy differs only by passing false.
     */
    private void handleCut() {
        hideMenu();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext eventContext) {
                model.handleCutOrCopyPart(true, getPart(eventContext), eventContext);
            }
        });
    }

    @Nullable
    protected SharedMenuItem createCopytItem() {
        if (model.isReadOnly()) {
            return null;
        }
        return factory.menuItem(context.localization().getString("richtext.typeicon.copy")
            ).setTooltip(context.localization().getString("richtext.typeicon.copy")
            ).setSelectionHandler(new Runnable() {

                @Override
                public void run() {
                    handleCopy();
                }
            });
    }

    /**
     * Protected, unlike handleCut, so subclasses can override the copy action.
     */
    protected void handleCopy() {
        hideMenu();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext eventContext) {
                model.handleCutOrCopyPart(false, getPart(eventContext), eventContext);
            }
        });
    }

    /**
     * Closes the menu, then executes an InsertParagraphCommand through the model's command stack
     * rather than editing directly; insertAbove true places the paragraph above the part.
     */
    private void insertParagraph(final boolean insertAbove) {
        hideMenu();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {
                model.getDleModel().getCommandStack().executeCommand(new InsertParagraphCommand(getPart(context), insertAbove));
            }
        });
    }

    /**
     * Built inside a model context because the part is looked up from the stored element
     * reference; only work item parts carry a work item reference, so other parts are judged by
     * read-only state alone.
     */
    @Nullable
    protected SharedMenuItem createDeleteItem() {
        return model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, SharedMenuItem>() {

            @Nullable
            @Override
            public SharedMenuItem run(@NotNull DleEventContext context) {
                T part = getPart(context);
                WorkItemReference workItemToDelete = part instanceof WorkItemPart ? ((WorkItemPart) part).getIdHandler().getWorkItemReference() : null;
                if (model.isReadOnly() || !canDeleteWorkItem(workItemToDelete)) {
                    return null;
                }
                String text = getDeleteItemLabel();
                return factory.menuItem(text).setTooltip(text).setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        handleDelete();
                    }
                });
            }
        });
    }

    /**
     * A null reference, as for a non-work-item part, is always deletable; otherwise the model's
     * permissions decide, so a heading part passes null and gets true.
     */
    private boolean canDeleteWorkItem(@Nullable WorkItemReference workItemToDelete) {
        if (workItemToDelete != null) {
            if (!model.getDleModel().getPermissions().isWIDeletable(workItemToDelete)) {
                return false;
            }
        }
        return true;
    }

}
