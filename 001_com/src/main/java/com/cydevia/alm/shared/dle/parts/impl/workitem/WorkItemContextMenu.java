/*
 * Builds the context menu for one work item part in the document editor and connects each entry to
 * its handler. create decides which entries appear: Open only for items that are not new, and
 * Freeze and Overwrite only for external items. Unmark, Copy Work Item, Freeze and Overwrite are
 * left out in a read-only model. Handlers hide the menu and then run inside a focused event
 * context, where delete and unmark go onto the command stack as hybrid commands with prepare,
 * execute, undo and redo steps. Delete also keeps the sidebar's list of deleted work item
 * references in step with undo and redo.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.impl.commands.OverwriteWorkItemsCommand;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemContextMenu extends WorkItemOrHeadingContextMenuBase<WorkItemPart> {

    public WorkItemContextMenu(@NotNull ContextMenuBuilder builder, @NotNull WorkItemPart part) {
        super(builder, part);
    }

    @NotNull
    private SharedMenuItem createOpenItem() {
        return factory.menuItem(context.localization().getString("richtext.typeicon.openItem"))
                .setTooltip(context.localization().getString("richtext.typeicon.openItemTooltip"))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleOpenItem();
                    }
                });
    }

    @Override
    @NotNull
    protected SharedMenuItem createCopyItem() {
        SharedMenuItem copyItem = factory.menuItem(context.localization().getString("richtext.typeicon.copy"));
        buildCopyMenu(copyItem);
        return copyItem;
    }

    /**
     * Fills the copy submenu in this order: copy ID, copy work item, copy link. The work item
     * entry is left out for read-only models.
     */
    @Override
    protected void buildCopyMenu(@NotNull SharedMenuItem copyItem) {
        createCopyIdItem(copyItem);
        createCopyWorkItem(copyItem);
        createCopyLinkItem(copyItem);
    }

    private void createCopyWorkItem(@NotNull SharedMenuItem copyItem) {
        if (!model.isReadOnly()) {
            copyItem.addMenuItem(
                    factory.menuItem(context.localization().getString("richtext.typeicon.copyWorkItem"))
                    .setTooltip(context.localization().getString("richtext.typeicon.copyWorkItem.tooltip"))
                    .setSelectionHandler(new Runnable() {
                        @Override
                        public void run() {
                            handleCopy();
                        }
                    }));
        }
    }

    /**
     * Returns null in a read-only model, and create passes that result straight to addMenuItem.
     */
    @Nullable
    private SharedMenuItem createUnmarkItem() {
        if (model.isReadOnly()) {
            return null;
        }
        return factory.menuItem(context.localization().getString("richtext.typeicon.unmark"))
                .setTooltip(context.localization().getString("richtext.typeicon.unmark"))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleUnmark();
                    }
                });
    }

    /**
     * The menu is hidden before the focused context that performs the deletion is entered.
     */
    @Override
    protected void handleDelete() {
        hideMenu();
        model.executeInContext().withFocus(
                new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        handleDeleteImpl(context);
                    }
                });
    }

    /**
     * On Internet Explorer the cursor is first moved to the start of the part, before the removal
     * command runs.
     */
    private void handleDeleteImpl(@NotNull final DleEventContext context) {
        final WorkItemPart part = getPart(context);
        if (context.getUiContext().browserType().isIE()) {
            part.getSelectionHelper().moveCursor(context).toStart();
        }
        model.getDleModel().getCommandStack().executeHybridCommand(new CommonHybridCommand() {

            private CommonUndoableCommand childCommand;

            // Registers the part for removal with the transaction and always returns true.
            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForRemove(part);
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                // The transaction's event context is used here, not the menu's. The child command
                // it yields is kept so that undo and redo can be handed on to it.
                DleEventContext context = (DleEventContext) transaction.getEventContext();
                childCommand = context.getMediator().createUndoableCommand();
                // The next part is read before the removal, so the cursor can be placed relative
                // to it afterwards.
                final DlePart nextPart = (DlePart) part.getNextPart();
                part.remove();
                context.getMediator().partRemoved(part);
                // The removed item's reference is added to the sidebar's deleted work items. Undo
                // removes it again and redo adds it back, each time before handing on to the child
                // command.
                model.getDleModel().getSidebarModel().getDeletedWorkItems().add(getReferences());
                context.setCursorOnNextAppropriatePlace(transaction, null, nextPart);
            }

            // Builds a one-element collection from the part's current work item reference on every
            // call, so execute, undo and redo each pass a fresh collection.
            @NotNull
            private Collection<WorkItemReference> getReferences() {
                return Collections.singleton(part.getIdHandler().getWorkItemReference());
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                model.getDleModel().getSidebarModel().getDeletedWorkItems().remove(getReferences());
                childCommand.undo(context);
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                model.getDleModel().getSidebarModel().getDeletedWorkItems().add(getReferences());
                childCommand.redo(context);
            }
        });
    }

    /**
     * Adds the entries in menu order. Open appears only for items that are not new, and Freeze and
     * Overwrite only for external items.
     */
    @Override
    public void create() {
        if (!idHandler.isNew()) {
            addMenuItem(createOpenItem());
        }
        addMenuItem(createCopyItem());
        addMenuItem(createCutItem());
        addMenuItem(createUnmarkItem());
        addMenuItem(createDeleteItem());
        if (idHandler.isExternal()) {
            addFreezeItem();
            addOverwriteItem();
        }
        addMenuItem(createPropertiesItem());
        addMenuItem(createInsertParagraphItem());
    }

    /**
     * The pin/unpin action is built once here and reused for the label, the tooltip and the
     * selection handler. The entry is skipped when the model is read-only or the action reports
     * itself disabled.
     */
    private void addFreezeItem() {
        if (model.isReadOnly()) {
            return;
        }

        final DlePinUnpinAction pinUnpinAction = createPinUnpinAction();

        if (!pinUnpinAction.isEnabled()) {
            return;
        }

        String label = pinUnpinAction.getItemLabel(context);
        String tooltip = pinUnpinAction.getItemTooltip(context);

        addMenuItem(factory.menuItem(label)
                .setTooltip(tooltip)
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu();
                        pinUnpinAction.execute();
                    }
                }));
    }

    /**
     * Creates the action inside an event context, for this part alone. notNull requires that
     * withResult returns a value.
     */
    @NotNull
    private DlePinUnpinAction createPinUnpinAction() {
        return ObjectUtils.notNull(model.executeInContext().withResult(
                new RunnableInContextWithResult<DleEventContext, DlePinUnpinAction>() {
                    @Override
                    @Nullable
                    public DlePinUnpinAction run(@NotNull DleEventContext context) {
                        return new DlePinUnpinAction(new ImmutableStrictList<>(getPart(context)), model.getDleModel(), context);
                    }
                }));
    }

    /**
     * Permission is checked twice. When the menu is built, the user must be able to create some
     * work item type. When the entry is selected, the type of this part's layout is checked, and
     * nothing happens if that type is not allowed.
     */
    private void addOverwriteItem() {
        if (model.isReadOnly()) {
            return;
        }
        DleModel dleModel = model.getDleModel();
        if (!dleModel.getPermissions().canCreateWorkItemOfSomeType()) {
            return;
        }

        String label = context.localization().getString("richtext.typeicon.branch");
        String tooltip = context.localization().getString("richtext.typeicon.branchTooltip");

        addMenuItem(factory.menuItem(label)
                .setTooltip(tooltip)
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu();
                        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
                            @Override
                            public void run(@NotNull DleEventContext context) {
                                WorkItemPart part = getPart(context);
                                String typeId = part.getLayoutWorkItemType().getId();
                                if (model.getDleModel().getPermissions().canCreateWorkItemOfType(typeId)) {
                                    model.getDleModel().getCommandStack().executeHybridCommand(new OverwriteWorkItemsCommand(
                                            new ImmutableStrictList<>(part), model.getDleModel()));
                                }
                            }
                        });
                    }
                }));
    }

    /**
     * Resolves the item's reference against the document revision before it builds the link and
     * navigates.
     */
    private void handleOpenItem() {
        hideMenu();
        WorkItemReference referenceWithDocumentRevision = model.getDleModel().getNavigationHelper().getReferenceWithDocumentRevision(idHandler.getWorkItemReference());
        context.browserProxy().navigateTo(referenceWithDocumentRevision.createLink(context), true);
    }

    /**
     * The menu is hidden before the focused context that performs the unmark is entered.
     */
    private void handleUnmark() {
        hideMenu();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                handleUnmarkImpl(context);
            }
        });
    }

    /**
     * Same flow as delete: prepare registers the part for removal, and on Internet Explorer the
     * cursor is moved first. Here, though, execute calls unmark on the part, and undo and redo
     * only hand on to the child command, with no change to the sidebar.
     */
    private void handleUnmarkImpl(@NotNull final DleEventContext context) {
        final WorkItemPart part = getPart(context);
        if (context.getUiContext().browserType().isIE()) {
            part.getSelectionHelper().moveCursor(context).toStart();
        }
        model.getDleModel().getCommandStack().executeHybridCommand(new CommonHybridCommand() {

            private CommonUndoableCommand childCommand;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForRemove(part);
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                DleEventContext context = (DleEventContext) transaction.getEventContext();
                childCommand = context.getMediator().createUndoableCommand();
                part.unmark(transaction);
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                childCommand.undo(context);
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                childCommand.redo(context);
            }
        });
    }

    /**
     * Uses the referenced-item delete label when the part's ID handler marks it as external,
     * reading the part inside an event context. Otherwise it falls back to the base label.
     */
    @Override
    @NotNull
    protected String getDeleteItemLabel() {
        boolean externalWorkItem = model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Boolean>() {
            @Override
            public Boolean run(@NotNull DleEventContext context) {
                WorkItemPart part = getPart(context);
                return part.getIdHandler().isExternal();
            }
        });
        return externalWorkItem ? context.localization().getString("richtext.typeicon.deleteReferenced") : super.getDeleteItemLabel();
    }
}
