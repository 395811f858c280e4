/*
 * Provides the document editor toolbar button that applies a chosen work item layout to the
 * selected part, or moves an existing work item part to another layout or type. getUiProxy builds
 * the menu button once and fills it with one item per visible layout from the layout resolver, and
 * the menu is rebuilt whenever the layouts model reports that layouts have loaded. update() reads
 * each new selection, enables the button and its items, and sets the icon and tooltips. A click
 * either opens the menu or calls execute() with selectedLayout. execute() runs MarkUnmarkWICommand
 * directly, or for a layout change on a work item part it sends DleChangeWorkItemType to the
 * server and then swaps the part through ChangeTypeCommand. The menu handlers, update() and
 * execute() all share selectedLayout, level and lastSelectedLayoutInfo.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.unreferenced.DleUnreferencedWorkItem;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.MarkUnmarkWICommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerWorkItems;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.JSObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleMarkWorkItemButton implements RichTextToolbarItem<DleEventContext> {
    /**
     * Debug id that getUiProxy sets on the menu button; it is public, so code outside this class
     * can refer to it.
     */
    public static final String DEBUG_ID = "cydevia-DLE-toolbar-mark-debug-id";
    /**
     * CSS class that updateForSelectedPart adds to the layout item matching the selected work item
     * part and removes from every other layout item.
     */
    private static final String HIGHLIGHT_CLASS = "cydevia-dle-markWorkItem-menuItem-highlighted";
    private final DleModel model;
    /**
     * context and menuButton are set together on the first getUiProxy call; the menu builders and
     * updateForSelectedPart dereference both, so they must not run before getUiProxy.
     */
    private UiContext context;
    private SharedMenuButton menuButton;
    /**
     * layoutItems and layoutIndexes are parallel lists: layoutItems.get(i) is the menu item for
     * resolver layout layoutIndexes.get(i). Hidden layouts are skipped, so a list position can
     * differ from the resolver index; for example, if layout 1 is hidden, position 1 holds layout
     * 2.
     */
    private final StrictListImpl<SharedMenuItem> layoutItems = new StrictListImpl<SharedMenuItem>();
    private final StrictListImpl<Integer> layoutIndexes = new StrictListImpl<Integer>();
    /**
     * Resolver index of the layout that a click applies. -1 means none, and then a click only
     * opens the menu.
     */
    private int selectedLayout = -1;
    /**
     * Nesting level read from the work item part in execute() and sent to the server by
     * remarkWorkItem().
     */
    private int level = 0;
    /**
     * Layout choice that updateForSelectedPart restores when the selection is not a work item
     * part.
     */
    private LastSelectedLayoutInfo lastSelectedLayoutInfo;

    public DleMarkWorkItemButton(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The button is built only on the first call; later calls return the same instance and
        // ignore the context passed in.
        if (this.menuButton == null) {
            this.context = context;
            this.menuButton = context.create().button().menuButton().withArrow();
            this.menuButton.setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu-Steady").addStyleName("cydevia-dle-toolbar-ButtonWithMenu-WithSeparator");
            this.menuButton.setIcon("/cydevia/ria/images/enums/type_requirement.gif");
            this.menuButton.ensureDebugId(DEBUG_ID);

            // The button starts disabled until update() finds a selection it can act on.
            this.menuButton.setEnabled(false);
            this.menuButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    handleClick();
                }
            });
            // buildMenu needs the button to exist already; the callback registered next rebuilds
            // the menu each time the layouts model reports that layouts have loaded.
            buildMenu();
            setLayoutsLoadedCallback();
        }
        return menuButton;
    }

    private void handleClick() {
        // With no selected layout the click only opens the menu; otherwise it applies
        // selectedLayout at once without showing the menu.
        if (this.selectedLayout < 0) {
            menuButton.showMenu();
        } else {
            execute();
        }
    }

    private void execute() {
        // Focus goes back to the editor area first; the work then runs with focus through the
        // model, whose event context supplies the current selection.
        model.getContentModel().setFocusToArea();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                CommonRichTextPart part = null;
                CommonSelectionWithParts selection = context.getSelection();

                // Only a selection inside one editable part, or a selection of exactly one part,
                // gives a target part. Any other selection leaves part null, and null is still
                // passed to MarkUnmarkWICommand below.
                if (selection instanceof SelectionInsideEditablePart) {
                    part = ((SelectionInsideEditablePart) selection).getPart();
                } else if (selection instanceof SelectionOfParts) {
                    SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
                    if (selectionOfParts.isOnlyOne()) {
                        part = selectionOfParts.getStartPart();
                    }
                }

                // Check for change Work Item type on executable part Work Item part
                boolean isLayoutChange = false;
                if (part instanceof WorkItemPart) {
                    WorkItemPart workItemPart = (WorkItemPart) part;
                    final DocumentWorkItemElementIdHandler wiIdHandler = workItemPart.getIdHandler();
                    int currentLayout = wiIdHandler.getLayout();
                    // level is stored in the field so that remarkWorkItem can send it with the
                    // request.
                    level = wiIdHandler.getLevel();
                    // this is not only Layout change but as well value change, Work Item type change
                    isLayoutChange = currentLayout != selectedLayout && selectedLayout != -1;
                    // Unsaved edits count either as changed properties on the part or as the
                    // part's id in the command stack's set of changed parts.
                    boolean partIsChange = model.getCommandStack().getChangedPartsIds().contains(workItemPart.getId());
                    // If the part has unsaved edits, the user must confirm with a message that
                    // names the work item id; if they decline, no command runs.
                    if (isLayoutChange && (workItemPart.hasChangedProperties(model) || partIsChange) &&
                            !model.getUiContext().browserProxy().confirm(
                                    DleMarkWorkItemButton.this.context.localization().getString("richtext.toolbar.markWI.typeChangeDiscardChanges", wiIdHandler.getId()))) {
                        // discard
                        return;
                    }
                }

                // A layout change on a work item part goes through the server in remarkWorkItem.
                // Every other case, including re-applying the part's own layout, runs
                // MarkUnmarkWICommand with selectedLayout on the command stack.
                if (isLayoutChange && part instanceof WorkItemPart) {
                    remarkWorkItem((WorkItemPart) part);
                } else {
                    model.getCommandStack().executeHybridCommand(new MarkUnmarkWICommand(model, selectedLayout, part));
                }
            }
        });
    }

    private void setLayoutsLoadedCallback() {
        model.getLayoutsModel().setLayoutsLoadedCallback(new Runnable() {
            @Override
            public void run() {
                // Both parallel lists and the button's items are cleared before the rebuild, so no
                // item appears twice. selectedLayout is not reset, so an earlier choice stays
                // active after the rebuild.
                layoutItems.clear();
                layoutIndexes.clear();
                menuButton.clearItems();
                buildMenu();
            }
        });
    }

    private void buildMenu() {
        WorkItemLayoutResolver layoutResolver = model.getLayoutsModel().getLayoutResolver();
        // One call per resolver index, with hidden layouts dropped inside createLayoutItem. The
        // configure item follows, and the insert item comes last, behind a separator, only when
        // inserting referenced work items is permitted.
        for (int i = 0; i < layoutResolver.getLayoutCount(); i++) {
            createLayoutItem(i, layoutResolver.getLayout(i));
        }

        createConfigureItem();
        if (model.getPermissions().canInsertReferencedWorkItems()) {
            menuButton.addSeparator();
            createInsertExternalItem();
        }
    }

    private void createConfigureItem() {
        // Selecting this item opens the layouts configuration dialog of the layouts model.
        SharedMenuItem item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.configure"));
        item.setTooltip(context.localization().getString("richtext.toolbar.configureWorkItemPresentation"));
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                model.getLayoutsModel().showDialog();
            }
        });
        menuButton.addMenuItem(item);
    }

    private void createInsertExternalItem() {
        // Selecting this item runs DleInsertExternalWorkItemAction on the same model.
        SharedMenuItem item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.markWI.insertWI"));
        item.setTooltip(context.localization().getString("richtext.toolbar.markWI.insertWI.tooltip"));
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                new DleInsertExternalWorkItemAction(model).execute();
            }
        });
        menuButton.addMenuItem(item);
    }

    private void createLayoutItem(final int index, WorkItemLayout layout) {
        // A hidden layout never enters layoutItems or layoutIndexes, so update() never touches it.
        if (layout.isHidden()) {
            // hidden layouts are not offered in the menu
            return;
        }

        // The icon URL is encoded relative to the context base URL. It is computed once and
        // captured by the handler and by any LastSelectedLayoutInfo made here.
        final String iconUrl = layout.getIconUrl().toEncodedRelativeUrl(context.baseUrl());
        final String label = layout.getLabel();
        final String tooltip = createLayoutItemTooltip(label);
        SharedMenuItem menuItem = context.create().button().menuItem(label).setIcon(iconUrl).setTooltip(tooltip);

        menuItem.setSelectionHandler(new Runnable() {
            @Override
            public void run() {

                // The choice is stored as the fallback only when it differs from the current
                // selectedLayout and its index is still listed. Choosing the layout that update()
                // has just taken from a selected work item part therefore leaves the stored
                // fallback as it was.
                if (selectedLayout != index && layoutIndexes.contains(index)) {
                    lastSelectedLayoutInfo = new LastSelectedLayoutInfo(index, iconUrl, tooltip);
                }

                // Picking an item makes it the button's default and also applies it at once.
                layoutSelected(index, iconUrl, tooltip);
                execute();
            }
        });
        menuButton.addMenuItem(menuItem);
        layoutItems.add(menuItem);
        layoutIndexes.add(index);

        // The first visible layout becomes both the default and the fallback while nothing is
        // selected. For example, if layout 0 is hidden and layout 1 is visible, layout 1 is
        // chosen; later items then see selectedLayout >= 0 and skip this step.
        if (selectedLayout < 0) {
            lastSelectedLayoutInfo = new LastSelectedLayoutInfo(index, iconUrl, tooltip);
            layoutSelected(index, iconUrl, tooltip);
        }
    }

    @NotNull
    private String createLayoutItemTooltip(@NotNull String label) {
        // Localized tooltip text with the layout label as its parameter.
        return context.localization().getString("richtext.toolbar.markUnmark.tooltip", label);
    }

    /**
     * Keeps the button's icon and title in step with selectedLayout.
     */
    private void layoutSelected(int index, @NotNull String iconUrl, @NotNull String tooltip) {
        this.selectedLayout = index;
        menuButton.setIcon(iconUrl);
        menuButton.setTitle(tooltip);
    }

    @Override
    public void update(@NotNull DleEventContext eventContext) {
        // The menu is closed on every context update.
        menuButton.hideMenu();

        // A selection of several parts enables the button with no single part. A single part, or a
        // selection inside a part, passes that part. Anything else passes null, which disables the
        // button.
        CommonSelectionWithParts selection = eventContext.getSelection();
        if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            if (selectionOfParts.isOnlyOne()) {
                updateForSelectedPart(false, selectionOfParts.getStartPart());
            } else {
                updateForSelectedPart(true, null);
            }
        } else if (selection instanceof RichTextSelectionInsidePart) {
            updateForSelectedPart(false, ((RichTextSelectionInsidePart) selection).getPart());
        } else {
            updateForSelectedPart(false, null);
        }
    }

    private void updateForSelectedPart(boolean multiplePartsSelected, @Nullable CommonRichTextPart selectedPart) {
        // Enabled for any selection of several parts, or for a single part that is a NormalPart or
        // a WorkItemPart.
        boolean canBeExecuted = multiplePartsSelected || (selectedPart != null && canBeExecutedOnPart(selectedPart));
        menuButton.setEnabled(canBeExecuted);

        final int selectedPartLayout;
        Integer allowOnlyLayout = null;
        String selectedWorkItemType = null;
        boolean canConvert = true;

        if (selectedPart instanceof WorkItemPart) {
            final DocumentWorkItemElementIdHandler wiIdHandler = ((WorkItemPart) selectedPart).getIdHandler();
            // A new or external work item may only keep its current layout, so the loop below
            // disables every other layout item.
            if (wiIdHandler.isNew() || wiIdHandler.isExternal()) {
                allowOnlyLayout = wiIdHandler.getLayout();
            }
            selectedPartLayout = wiIdHandler.getLayout();
            // Converting to another type needs the work item to be editable; items of the same
            // type stay available in the loop even when it is not.
            canConvert = model.getPermissions().isWIEditable(wiIdHandler.getWorkItemReference());
            WorkItemLayoutResolver layoutResolver = model.getLayoutsModel().getLayoutResolver();
            WorkItemLayout layout = layoutResolver.getLayout(selectedPartLayout);
            selectedWorkItemType = layout.getWorkItemType().getId();
            // For a work item part the button shows that part's layout, which replaces
            // selectedLayout, and a click reapplies it.
            layoutSelected(selectedPartLayout, layout.getIconUrl().toEncodedRelativeUrl(context.baseUrl()), createLayoutItemTooltip(layout.getLabel()));
        } else if (lastSelectedLayoutInfo != null) {
            // Otherwise the stored layout comes back, and selectedPartLayout -1 leaves no item
            // highlighted.
            lastSelectedLayoutInfo.applyToMenuButton(menuButton);
            selectedLayout = lastSelectedLayoutInfo.lastSelectedLayout;
            selectedPartLayout = -1;
        } else {
            // With no stored layout nothing is selected, so a click opens the menu.
            selectedPartLayout = -1;
            selectedLayout = -1;
        }

        for (int i = 0; i < layoutItems.size(); i++) {
            final SharedMenuItem item = layoutItems.get(i);
            final Integer layoutIndex = layoutIndexes.get(i);
            final boolean isSelectedPartLayout = selectedPartLayout == layoutIndex.intValue();
            // Without allowOnlyLayout every layout passes this check; with it only the matching
            // index passes.
            final boolean enabledForLayout = allowOnlyLayout != null ? layoutIndex.equals(allowOnlyLayout) : true;
            final WorkItemLayout layout = model.getLayoutsModel().getLayoutResolver().getLayout(layoutIndex);
            final String workItemType = layout.getWorkItemType().getId();

            // && binds tighter than ||. An item is enabled only if the button is enabled, the item
            // passes allowOnlyLayout, and either its type may be created and the work item is
            // convertible, or its type equals the selected part's type. Example: a non-editable
            // work item of type A keeps only the type A layouts enabled.
            item.setEnabled(
                    canBeExecuted && enabledForLayout &&
                            (model.canCreateWorkItemType(workItemType) && canConvert ||
                                    StringUtils.areEqual(workItemType, selectedWorkItemType)));

            // The part's own layout is highlighted and gets the plain tooltip. A layout of the
            // same type gets the switch-layout text, and a layout of another type gets the
            // change-type text with that type's label. With no work item part selected, every item
            // gets the plain tooltip.
            if (isSelectedPartLayout) {
                item.addStyleName(HIGHLIGHT_CLASS);
                item.setTooltip(createLayoutItemTooltip(layout.getLabel()));
            } else {
                item.removeStyleName(HIGHLIGHT_CLASS);
                if (selectedWorkItemType != null) {
                    if (StringUtils.areEqual(selectedWorkItemType, workItemType)) {
                        item.setTooltip(context.localization().getString("richtext.toolbar.markUnmark.switchLayout.tooltip", layout.getLabel()));
                    } else {
                        item.setTooltip(context.localization().getString("richtext.toolbar.markUnmark.changeType.tooltip", layout.getWorkItemType().getLabel()));
                    }
                } else { // new Work Item
                    item.setTooltip(createLayoutItemTooltip(layout.getLabel()));
                }
            }
        }
    }

    /**
     * Accepts only NormalPart and WorkItemPart instances; updateForSelectedPart uses this to
     * enable the button.
     */
    public static boolean canBeExecutedOnPart(@NotNull CommonRichTextPart part) {
        if (!(part instanceof NormalPart) && !(part instanceof WorkItemPart)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        // The button has no keyboard shortcut and reports every event as unhandled.
        return false;
    }

    /**
     * Snapshot of a layout choice (index, icon URL, tooltip) that updateForSelectedPart restores
     * when no work item part is selected.
     */
    private static class LastSelectedLayoutInfo {
        public int lastSelectedLayout;
        @Nullable
        public String iconUrl;
        @Nullable
        public String tooltip;

        public LastSelectedLayoutInfo(int lastSelectedLayout, @Nullable String iconUrl, @Nullable String tooltip) {
            this.lastSelectedLayout = lastSelectedLayout;
            this.iconUrl = iconUrl;
            this.tooltip = tooltip;
        }

        /**
         * Restores only the icon and title; the caller sets selectedLayout itself.
         */
        public void applyToMenuButton(@NotNull SharedMenuButton menuButton) {
            menuButton.setIcon(iconUrl);
            menuButton.setTitle(tooltip);
        }

    }

    /**
     * Sends the work item reference, selectedLayout and level to the universal service while a
     * loading popup is shown. On error the result shows its own message; otherwise the part is
     * found again by reference in a new event context and replaced through ChangeTypeCommand.
     */
    private void remarkWorkItem(@NotNull final WorkItemPart workItemPart) {
        final WorkItemReference workItemReference = workItemPart.getIdHandler().getWorkItemReference();
        final SharedRpcPopupPanel rpcPopupPanel = model.getUiContext().create().composite().rpcPopupPanel(model.getUiContext().localization().getString("definition.loadingBig"));

        model.getUiContext().service().universalService().initializeWithRollback(
                new DleChangeWorkItemType(model.getDocumentReference(), workItemReference, selectedLayout, level),
                new RPCWidgetCallback<DleChangeWorkItemType>(null, rpcPopupPanel, false) {
                    @Override
                    public void callback(final DleChangeWorkItemType result) {
                        if (result.hasError()) {
                            result.showErrorMessage(model.getUiContext());
                        } else {
                            model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
                                @Override
                                public void run(@NotNull DleEventContext context) {
                                    model.getContentModel().setFocusToArea();
                                    // find by reference
                                    final DlePart part = ObjectUtils.notNull(context.getParts().find().workItemPart(workItemReference));
                                    DleMarkWorkItemButton.this.model.getCommandStack().executeHybridCommand(new ChangeTypeCommand(result, (WorkItemPart) part));
                                }
                            });
                        }
                    }
                });
    }

    public static class DleChangeWorkItemType extends DleUnreferencedWorkItem {
        private int newLayout;
        private int level;

        private DleChangeWorkItemType() {
        }

        /**
         * Copy constructor that reuses the inherited document and work item references together
         * with this class's two fields.
         */
        protected DleChangeWorkItemType(@NotNull DleChangeWorkItemType other) {
            this(other.documentReference, other.wiReference, other.newLayout, other.level);
        }

        public DleChangeWorkItemType(@NotNull DocumentReference documentReference, @NotNull WorkItemReference reference, int newLayout,
                                     int level) {
            super(documentReference, reference, false);
            this.newLayout = newLayout;
            this.level = level;
        }

        @Override
        protected int getLayoutNumber() {
            return newLayout;
        }

        @Override
        public int getLevel() {
            return level;
        }

        /**
         * Set by changeWiType and false until that method runs; ChangeTypeCommand reads it to
         * choose how to update the sidebar.
         */
        public boolean isTypeChanged() {
            return typeChanged;
        }

        @Override
        @GwtIncompatible
        @NotNull
        protected InternalWorkItem changeWiType(@NotNull InternalWorkItem originalWorkItem) {
            InternalWorkItem workItemForPermissionInitialize = originalWorkItem;
            // The type of the target layout is compared with the inherited workItemTypeId. Only
            // when they differ is the work item in the transaction overwritten with one prepared
            // for the new type; otherwise the original is returned unchanged.
            typeChanged = !getLayout().getWorkItemType().getId().equals(workItemTypeId);
            if (typeChanged) {
                InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) originalWorkItem.transaction();
                workItemForPermissionInitialize = getWorkItemForPermissionInitialize(transaction);
                transaction.workItems().overwriteWorkItem(this.wiReference, workItemForPermissionInitialize);
            }
            return workItemForPermissionInitialize;
        }

        @NotNull
        @GwtIncompatible
        protected InternalWorkItem getWorkItemForPermissionInitialize(@NotNull InternalReadOnlyTransaction transaction) {
            // The steps run in order: load the work item through the old API, build its JSObjectId
            // from its project and id, load editor data for the type change for the current UI
            // role, apply that data through IJSObjectTransformer, and wrap the result in a
            // ProxyWorkItem on the same transaction.
            IWorkItem wi = transaction.workItems().getBy().reference(this.wiReference).getOldApi();
            JSObjectId jsObjectId = JSObjectId.fromIds(wi.getProjectId(), wi.getId());
            JSWorkItem wiWithChangedType = ModuleHandlerWorkItems.loadEditorDataForTypeChange(jsObjectId, this.layoutNumber, transaction.context().currentUiRole());
            jsWorkItem = ModuleHandlerWorkItems.loadEditorDataForTypeChange(jsObjectId, this.layoutNumber, transaction.context().currentUiRole());
            IJSObjectTransformer transformer = (IJSObjectTransformer) wi.adapt(IJSObjectTransformer.class);
            transformer.updateFromJS(wiWithChangedType);
            ProxyWorkItem workItem = new ProxyWorkItem(wi, transaction);
            return workItem;
        }

    }

    /**
     * Undoable command that replaces the old work item part with a new referenced part built from
     * the server result.
     */
    private final class ChangeTypeCommand implements CommonHybridCommand {
        @NotNull
        private final DleChangeWorkItemType convertedWorkItem;
        @NotNull
        private WorkItemPart workItemPartToRemove;
        private CommonUndoableCommand childCommand;
        private CommonUndoableCommand permissionsCommand;

        public ChangeTypeCommand(@NotNull DleChangeWorkItemType externalWorkItem, @NotNull WorkItemPart workItemPart) {
            this.convertedWorkItem = externalWorkItem;
            this.workItemPartToRemove = workItemPart;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            // Registers the old part as changing; preparation always succeeds.
            transaction.partForChange(workItemPartToRemove);
            return true;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            // When the result carries permissions, they are applied for the work item's current
            // reference, and that command is kept for undo and redo.
            DlePermissions dlePermissions = convertedWorkItem.getDlePermissions();
            if (dlePermissions != null) {
                permissionsCommand = model.getPermissions().updateForWorkItems(
                        new StrictMapImpl<>(workItemPartToRemove.getIdHandler().getWorkItemReference().getCurrent(), dlePermissions));
            }
            // childCommand is created before the new part is inserted and the old one removed;
            // undo and redo delegate the part swap to it.
            childCommand = ((DleEventContext) transaction.getEventContext()).getMediator().createUndoableCommand();

            // The new part is created before the old one and the old one is then removed, so the
            // new part takes the old part's place in the document.
            WorkItemPart workItemPart = ((DleEventContext) transaction.getEventContext()).getParts().createBefore(workItemPartToRemove).referencedWorkItem(convertedWorkItem);
            workItemPartToRemove.remove();

            // After a type change the sidebar receives the converted work item and the new part's
            // element; otherwise that work item's sidebar data is cleared.
            if (convertedWorkItem.isTypeChanged()) {
                model.getSidebarModel().getWorkItemPropertiesSidebar().addWorkItemWithTypeChange(convertedWorkItem.getWorkItem(), workItemPart.getElement());
            } else {
                model.getSidebarModel().getWorkItemPropertiesSidebar().clearWorkItemData(convertedWorkItem.getWorkItem().getObjectId());
            }
            // The cursor moves to the start of the new part, then the sidebar is shown and the
            // part's type icon and decoration are displayed.
            workItemPart.getSelectionHelper().moveCursor(transaction.getEventContext()).toStart();
            model.getSidebarModel().getWorkItemPropertiesSidebar().show(context);
            model.getContentModel().showTypeIconAndDecoration(workItemPart);
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            // Permissions are undone before the part swap, and redo keeps the same order.
            // childCommand is only set in execute, so undo and redo rely on execute having run.
            if (permissionsCommand != null) {
                permissionsCommand.undo(context);
            }
            childCommand.undo(context);
            // The sidebar is refreshed only when it is already shown.
            if (model.getSidebarModel().getWorkItemPropertiesSidebar().isShown()) {
                model.getSidebarModel().getWorkItemPropertiesSidebar().show(context.getUiContext());
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts context) {
            if (permissionsCommand != null) {
                permissionsCommand.redo(context);
            }
            childCommand.redo(context);
        }

    }

    @Nullable
    public static CommonRichTextPart getReferencePartForInsert(CommonSelectionWithParts selection) {
        CommonRichTextPart part;

        CommonRichTextPart currentPart;
        if (selection instanceof EmptySelection) {
            part = null;
        } else if (selection instanceof SelectionOfParts) {
            currentPart = ((SelectionOfParts) selection).getStartPart();
            part = currentPart;
        } else if (selection instanceof RichTextSelectionInsidePart) {
            currentPart = ((RichTextSelectionInsidePart) selection).getPart();
            part = currentPart;
        } else {
            throw new IllegalStateException("Unexpected type of selection:" + selection);
        }
        return part;
    }

}
