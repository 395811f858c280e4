package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.dle.toolbar.KeyboardShortcutsDialog;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.widgets.ContextHelpMenuItem;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preview form for a single work item, or several in bulk mode. It adds its own toolbar, an
 * actions menu with separate single and bulk item lists, and document editing buttons.
 */
public class WorkItemPreview extends PreviewForm<JSWorkItem,WorkItemModel,WorkItemLayouter> implements ICustomFieldAccesor {
    
    
    
    private ToolbarButton editInWordButton;
    private JIconAction editInWordHelp;
    private ToolbarButton editInExcellButton;
    private JIconAction editInExcelHelp;
    private ToolbarButton editInModuleButton;
    private HTMLContainer liveDocButtonsContainer;
    
    
    private ToolbarPopupButton actionsButton;
    private ContextMenuItem voteItem;
    private ContextMenuItem watchItem;
    private ContextMenuItem openInNewWindowItem;
    
    private ContextMenuItem keyboardShortcutsItem;
    private KeyboardShortcutsDialog keyboardShortcutsDialog;
    
    public ContextSubMenu linkedSubmenu2;
    public ContextSubMenu linkingSubmenu2;
    public ContextSubMenu siblingSubmenu2;
    
    private ToolbarButton customEditButton;
    private ContextMenuItem printItem;
    private ContextMenuItem changeTypeMenuItem;
    private ContextSubMenu changeTypeSubmenu;
    private ContextMenuItem moveMenuItem;
    private ArrayList<IContextMenuItem> normalActionsItems;
    private ArrayList<IContextMenuItem> bulkActionsItems;
    
    private ToolbarButton showCurrentButton;
    
    private ContextMenuItem duplicateMenuItem;
    private ContextMenuItem deleteMenuItem;
    
    private ContextMenuItem copyIdsItem;
    private ContextMenuItem copyLinkItem;
    
    private ContextMenuItem createLinkedItem2;
    private ContextMenuItem createLinkingItem2;
    private ContextMenuItem createSiblingItem2;
    
    protected WorkItemFormActionsDelegate actionsDelegate;
    /**
     * One asynchronous proxy per form. Vote and watch requests go through it.
     */
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    
    private ToolbarButton filterButton;
    
    
    private ToolbarSplitter afterActionsSplitter;
    
    private ToolbarPopupButton customSaveButton;
    private ToolbarPopupButton editInModulesButton;
    private ToolbarPopupButton openInExternalModulesButton;
    
    /**
     * Both flags are ignored. This form always builds its own edit and save buttons and then asks
     * the base class for everything except those two, so the base must not create its own copies.
     * Controls appear in the toolbar in the order they are added.
     */
    @Override
    protected void createToolbarButtons(boolean createEditButton, boolean createSaveButton) {
        customEditButton = new ToolbarButton(Localization.getString("definition.edit"), "/cydevia/ria/images/actions/edit.gif",
                 Localization.getString("form.workitem.button.edit.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                edit();
            }
        }, false);
        toolbar.addControl(customEditButton);
        
        // Must run before the actions button is constructed, because that button takes
        // normalActionsItems as its item list.
        createActionsMenu();
        actionsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png",
                Localization.getString("definition.actions"), normalActionsItems, null);
        toolbar.addControl(actionsButton);
        
        afterActionsSplitter = new ToolbarSplitter();
        toolbar.addControl(afterActionsSplitter);
        
        String tooltip;
        // The save tooltip has a separate text on Mac.
        if (JSUtil.isMacPlatform) {
            tooltip = Localization.getString("form.workitem.button.save.tooltipOnMac");
        } else {
            tooltip = Localization.getString("form.workitem.button.save.tooltip");
        }
        customSaveButton = new ToolbarPopupButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif",
                tooltip, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        
                    }
                });
        toolbar.addControl(customSaveButton);
        
        // Passing false, false keeps the base class from adding a second edit or save button next
        // to the custom ones above.
        super.createToolbarButtons(false, false);
        
        showCurrentButton = new ToolbarButton(Localization.getString("form.workitem.button.showcurrent.label"),
                 "/cydevia/ria/images/fixed_revision.gif", Localization.getString("form.workitem.button.showcurrent.tooltip"),
                 new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showCurrent();
            }
        }, true);
        // Starts hidden. It is enabled up front so that showing it alone makes it usable.
        showCurrentButton.setVisible(false);
        showCurrentButton.setDisabled(false);
        toolbar.addControl(showCurrentButton);
        
        liveDocButtonsContainer = new HTMLContainer();
        liveDocButtonsContainer.setStyles("height:auto;");
        createLiveDocButtons();
        toolbar.addControl(liveDocButtonsContainer);
        
        createQuickScrollLinks();
        
        addHistoryInfoPanel();
        
        createFilterButton();
        
        createHistoryButton();
        
        toolbar.addWidget(new ToolbarSplitter());
        
        createIteratorButtons();
        createMultiActionButton();
        
        // Called only after every control exists, because the state update touches buttons created
        // in the steps above.
        updateButtonStates();
    }
    
    /**
     * Clicking inverts the model's current filter state instead of reading the toggle, so the two
     * stay in step even if the filter was changed elsewhere. The initial toggle mirrors the
     * navigation context's PDI filtering setting.
     */
    private void createFilterButton() {
        filterButton = new ToolbarButton(null, "/cydevia/ria/images/control/filtering.png",
                Localization.getString("form.workitem.button.filterOn.label"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                boolean isEnabled = layouter.getModel().isFilterEnabled();
                turnLiteForm(!isEnabled);
            }
        }, false);
        
        filterButton.setToggle(NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked());
        
        toolbar.addWidget(filterButton);
    }
    
    /**
     * Builds the refresh button with a popup. Clicking the button itself refreshes the form. "Open
     * in new window" and "restore" depend on the same two flags with opposite conditions, so
     * exactly one of them is ever added.
     */
    private void createMultiActionButton() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        
        if (underTable || inSecondWorkingArea) {
            openInNewWindowItem = new ContextMenuItem(Localization.getString("form.workitem.button.openInNewWindow.label"),
                    "/cydevia/ria/images/actions/openInNewWindow.png", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    if (data != null) {
                        PortalLink link = data.linkCreator(ClientUiContext.getInstance()).create();
                        if (link != null) {
                            // The link is opened as a URL fragment, so "#" must be prepended to
                            // the encoded anchor.
                            JSUtil.openInNewWindow("#" + link.toEncodedAnchor(), null);
                        }
                    }
                }
            });
            
            items.add(openInNewWindowItem);
        }
        
        if (!underTable && !inSecondWorkingArea) {
            items.add(new ContextMenuItem(Localization.getString("form.workitem.button.restore.label"),
                    "/cydevia/ria/images/actions/restoreMaximize.png", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    String urlHash = PortalService.getPortal().createWorkItemUnderTableUrlHash(getWIProjectId(), getDisplayedWIId(),
                            BaselineHelper.getBaseline());
                    NavigationControler.getInstance().navigate(urlHash);
                }
            }));
        }
        
        items.add(new ContextHelpMenuItem("item_preview"));
        
        keyboardShortcutsItem = new ContextMenuItem(Localization.getString("form.workitem.button.keyboardShortcuts.label"), null, null,
                new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // A new dialog is created on every click, and the field keeps only the most recent
                // one.
                keyboardShortcutsDialog = new KeyboardShortcutsDialog(UiContextFactory.getInstance());
                keyboardShortcutsDialog.show();
            }
        });
        items.add(keyboardShortcutsItem);
        
        ToolbarPopupButton multiAction = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/refreshBtn.png",
                Localization.getString("form.button.refresh.label"), items, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                refresh();
            }
        });
        
        toolbar.addWidget(multiAction);
    }
    
    /**
     * Builds two item lists. normalActionsItems backs the single-item actions button.
     * bulkActionsItems shares the duplicate, move and delete items, so one item object's state
     * applies to both lists, and it adds the copy-ID and copy-link items that only the bulk list
     * contains.
     */
    private void createActionsMenu() {
        normalActionsItems = new ArrayList<IContextMenuItem>();
        bulkActionsItems = new ArrayList<IContextMenuItem>();
        
        voteItem = new ContextMenuItem(Localization.getString("form.workitem.button.vote.label"), "/cydevia/ria/images/actions/vote.png",
                Localization.getString("form.workitem.button.vote.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (data == null) {
                    return;
                }
                startProgressWindow();
                // Toggles the current user's vote based on hasVoted. The progress window is opened
                // before the asynchronous call is sent.
                if (((JSWorkItem) data).hasVoted) {
                    service.unvoteWorkitem(((JSWorkItem) data).getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getVoteCallback());
                } else {
                    service.voteWorkitem(((JSWorkItem) data).getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getVoteCallback());
                }
            }
        });
        normalActionsItems.add(voteItem);
        
        watchItem = new ContextMenuItem(Localization.getString("form.workitem.button.watch.label"), "/cydevia/ria/images/actions/watch.png",
                Localization.getString("form.workitem.button.watch.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                startProgressWindow();
                // Toggles watching for the current user based on hasWatched.
                if (((JSWorkItem) data).hasWatched) {
                    service.stopWatchingWorkitem(((JSWorkItem) data).getUri(),
                            NavigationControler.getInstance().getCurrentUser().getId(), getWatchCallback());
                } else {
                    service.doWatchWorkitem(((JSWorkItem) data).getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getWatchCallback());
                }
            }
        });
        normalActionsItems.add(watchItem);
        
        printItem = new ContextMenuItem(Localization.getString("form.workitem.button.print.label"), "/cydevia/ria/images/control/print.gif",
                Localization.getString("form.workitem.button.print.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                printWorkItem();
            }
        });
        normalActionsItems.add(printItem);
        
        normalActionsItems.add(new ContextMenuSplitter());
        
        changeTypeMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.changetype.label"),
                "/cydevia/ria/images/actions/change_type.gif", Localization.getString("form.workitem.button.changetype.tooltip"), null);
        // Starts empty; updateWorkflowActionsMenu fills it with the item's other types.
        changeTypeSubmenu = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        changeTypeMenuItem.setSubMenu(changeTypeSubmenu);
        normalActionsItems.add(changeTypeMenuItem);
        
        duplicateMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.duplicate.label"),
                "/cydevia/ria/images/actions/duplicate_other.gif", Localization.getString("form.workitem.button.duplicate.tooltip"),
                new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doDuplicate();
            }
        });
        normalActionsItems.add(duplicateMenuItem);
        bulkActionsItems.add(duplicateMenuItem);
        
        // moveMenuItem stays null when modules cannot be used, so any later access must allow for
        // that.
        if (Workbench.getInstance().getInitData().canUseModules) {
            moveMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.move.label"),
                    "/cydevia/ria/images/actions/move_workitem.png", Localization.getString("form.workitem.button.move.tooltip"),
                    new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    actionsDelegate.moveWorkItems();
                }
            });
            normalActionsItems.add(moveMenuItem);
            bulkActionsItems.add(moveMenuItem);
        }
        
        deleteMenuItem = new ContextMenuItem(Localization.getString("form.button.delete.label"),
                "/cydevia/ria/images/actions/delete.gif", Localization.getString("form.button.delete.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Deletes only after checkDiscardChanges returns true. Otherwise unsaved edits are
                // kept and nothing happens.
                if (checkDiscardChanges())
                    delete();
            }
        });
        normalActionsItems.add(deleteMenuItem);
        bulkActionsItems.add(deleteMenuItem);
        
        copyIdsItem = new ContextMenuItem(Localization.getString("form.workitem.button.copyids.label"), "/cydevia/ria/images/actions/copy.gif",
                Localization.getString("form.workitem.button.copyids.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                copyIds(null);
            }
        });
        bulkActionsItems.add(copyIdsItem);
        
        copyLinkItem = new ContextMenuItem(Localization.getString("form.workitem.button.copylink.label"), "/cydevia/ria/images/actions/copy.gif",
                Localization.getString("form.workitem.button.copylink.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                copyLink(null);
            }
        });
        bulkActionsItems.add(copyLinkItem);
        
        createSiblingItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createSiblingWI.label"),
                "/cydevia/ria/images/actions/slibing_wi.gif", null, null);
        siblingSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createSiblingItem2.setSubMenu(siblingSubmenu2);
        normalActionsItems.add(createSiblingItem2);
        
        createLinkedItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createLinkedWI.label"),
                "/cydevia/ria/images/actions/linked_wi.gif", Localization.getString("form.workitem.button.createLinkedWI.tooltip"), null);
        linkedSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createLinkedItem2.setSubMenu(linkedSubmenu2);
        normalActionsItems.add(createLinkedItem2);
        
        createLinkingItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createLinkingWI.label"),
                "/cydevia/ria/images/actions/linking_wi.gif", Localization.getString("form.workitem.button.createLinkingWI.tooltip"), null);
        linkingSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createLinkingItem2.setSubMenu(linkingSubmenu2);
        normalActionsItems.add(createLinkingItem2);
    }
    
    /**
     * Redisplays the loaded item by its URI with null as the second argument. Does nothing when no
     * item is loaded.
     */
    protected void showCurrent() {
        if (data != null) {
            display(data.getUri(), null);
        }
    }
    
    /**
     * Before jumping to comments, links or attachments, the filtered lite form is switched off so
     * that the target section is rendered and can be scrolled to. The trailing 20px spacer
     * separates these links from the next toolbar group.
     */
    private void createQuickScrollLinks() {
        IJSCallback actionBeforeScrolling = new IJSCallback() {
            @Override
            public void callBack() {
                if (layouter.getModel().isFilterEnabled()) {
                    turnLiteForm(false);
                }
            }
        };
        
        createScrollToCommentsButton(actionBeforeScrolling, "comments");
        // The links button covers three sections: linked work items, linked revisions and
        // hyperlinks.
        createScrollToLinksButton(actionBeforeScrolling, "linkedWorkItems", "linkedRevisions", "hyperlinks");
        createScrollToAttachmentsButton(actionBeforeScrolling, "attachments");
        HTMLContainer blankSpace = new HTMLContainer();
        blankSpace.setStyles("width:20px;");
        blankSpace.setHTMLContent("&nbsp;&nbsp;");
        toolbar.addWidget(blankSpace);
    }
    
    /**
     * When enabled, autoSuspect is set to the string "autoSuspect"; when disabled, it is set to
     * null. Requires data to be non-null.
     */
    protected void setAutoSuspect(boolean b) {
        if (b) {
            data.setValue("autoSuspect", "autoSuspect");
        } else {
            data.setValue("autoSuspect", null);
        }
    }
    
    /**
     * Rebuilds the whole button table on every call, so all seven widgets must already exist. Each
     * help icon sits in its own cell with 2px left padding, directly after the button it belongs
     * to.
     */
    private void updateLiveDocButtons() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendTable("0", "0", null, "width:110px");
        builder.appendHTML("<tr><td>");
        editInModuleButton.render(builder);
        builder.appendHTML("</td><td>");
        editInModulesButton.render(builder);
        builder.appendHTML("</td><td>");
        openInExternalModulesButton.render(builder);
        builder.appendHTML("</td><td>");
        editInWordButton.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "padding-left:2px", null);
        editInWordHelp.render(builder);
        builder.appendHTML("</td><td>");
        editInExcellButton.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "padding-left:2px", null);
        editInExcelHelp.render(builder);
        builder.appendHTML("</td></tr></table>");
        liveDocButtonsContainer.setHTMLContent(builder.toString());
    }
    
    /**
     * Scroll links are hidden while history is shown. The attachments link is hidden in bulk mode
     * as well. Null checks are needed because the base class may not have created some of the
     * buttons.
     */
    private void updateToolbarScrollButtons() {
        final boolean isHistory = isHistoryShown();
        
        if (scrollToCommentsButton != null) {
            scrollToCommentsButton.setVisible(!isHistory);
        }
        
        if (scrollToLinksButton != null) {
            scrollToLinksButton.setVisible(!isHistory);
        }
        
        if (scrollToAttachmentsButton != null) {
            scrollToAttachmentsButton.setVisible(!isHistory && !isBulkMode());
        }
    }
    
    /**
     * Rebuilds the status actions and the change-type submenu from the current field state. While
     * the form is being edited (model non-null), allowed values come from the field models;
     * otherwise they come straight from data, which must then be non-null.
     */
    private void updateWorkflowActionsMenu() {
        final List<IContextMenuItem> actionList = new ArrayList<IContextMenuItem>();
        IAllowedValues workFlowActions = null;
        IAllowedValues types = null;
        JSEnumOption actualType = null;
        if (model != null) {
            JSEditorModel<?> fieldModel = model.getFieldModel("status");
            if (fieldModel != null) {
                workFlowActions = fieldModel.getAllowedValues();
            }
            fieldModel = model.getFieldModel("type");
            if (fieldModel != null) {
                types = fieldModel.getAllowedValues();
                actualType = (JSEnumOption) fieldModel.getData();
            }
        } else {
            workFlowActions = data.getAllowedValues("status");
            types = data.getAllowedValues("type");
            actualType = (JSEnumOption) data.getValue("type");
        }
        
        // Needs at least two allowed values, and status must be writable, before any workflow
        // action is offered.
        if (workFlowActions != null && workFlowActions.get() != null && workFlowActions.get().size() > 1) {
            if (!data.isReadOnly("status")) {
                
                // The first allowed status value is always skipped. With three entries [X, A, B],
                // only A and B become menu items, which is why fewer than two entries yields no
                // actions at all.
                ArrayList<JSWorkflowAction> workFlowActionsList = new ArrayList<JSWorkflowAction>(workFlowActions.get().subList(1,
                        workFlowActions.get().size()));
                for (final JSWorkflowAction workflowAction : workFlowActionsList) {
                    actionList.add(createWorkFlowMenuAction(workflowAction));
                }
            }
        }
        if (changeTypeSubmenu != null && !isFieldReadOnly("type")) {
            
            List<IContextMenuItem> typeList = new ArrayList<IContextMenuItem>();
            if (types != null && types.get() != null) {
                ArrayList<JSEnumOption> typesList = (ArrayList<JSEnumOption>) types.get();
                for (final JSEnumOption type : typesList) {
                    // The item's current type is left out, so the submenu only offers real
                    // changes. Types the option marks as disabled are still listed, but disabled.
                    if (!type.equals(actualType)) {
                        typeList.add(createTypeMenuAction(type));
                    }
                }
            }
            
            changeTypeMenuItem.setDisabled(false);
            
            changeTypeSubmenu.setItems(typeList);
        } else {
            if (changeTypeMenuItem != null) {
                changeTypeMenuItem.setDisabled(true);
            }
            if (changeTypeSubmenu != null) {
                changeTypeSubmenu.setItems(Collections.<IContextMenuItem> emptyList());
            }
        }
        
        // Runs on every path so that button states reflect the freshly loaded item.
        updateButtonStatesAfterDataLoaded();
    }
    
    /**
     * Label and icon come from the renderer registered for the action, so the menu matches how the
     * action is rendered elsewhere.
     */
    private ContextMenuItem createWorkFlowMenuAction(final JSWorkflowAction item) {
        IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(item);
        final ContextMenuItem menu = new ContextMenuItem(renderer.getLabel(item), renderer.getIconUrl(item), null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleMenuWFAction(item);
            }
        });
        return menu;
    }
    
    /**
     * Disabled options still appear in the menu; their disabled message is passed as the tooltip,
     * so the user can see why the option cannot be chosen.
     */
    private ContextMenuItem createTypeMenuAction(final JSEnumOption option) {
        IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(option);
        final ContextMenuItem menu = new ContextMenuItem(renderer.getLabel(option), renderer.getIconUrl(option),
                option.getDisabledMessage(), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleMenuTypeAction(option);
            }
        });
        if (option.isDisabled()) {
            menu.setDisabled(true);
        }
        return menu;
        
    }
}
