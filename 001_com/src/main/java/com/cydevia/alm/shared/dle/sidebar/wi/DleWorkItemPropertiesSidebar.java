/*
 * Sidebar that shows and edits the properties of the work items selected in the document editor,
 * using a properties panel it gets from the mediator. show resets the cached selection, pushes the
 * focused selection into the panel, and installs a save callback once. On the first show it builds
 * the container with a header and the wrapped panel, and each show hands that container to the
 * sidebar model. The header's options menu offers a field-selection item, enabled only when
 * exactly one resolvable work item is selected and the layouts have no major changes. Choosing it
 * opens a field configuration dialog for that item's layout or the heading layout; on confirm the
 * layout is stored and the document saved, with a prompt first when other unsaved changes exist.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.alm.client.widget.composite.ClientSimplePanel;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.layouts.LayoutEditorProvider;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutProxy;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.DleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.js.editors.richtext.sidebar.WorkItemRTEditorSideBarPanel;
import com.cydevia.portal.shared.JSObjectId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemPropertiesSidebar implements DleSidebar {
    /**
     * Identifier returned by getId.
     */
    public static final String ID = "work-item";

    /**
     * The only field not marked transient; every UI field below is built or set lazily in show.
     */
    private DleSidebarModel sidebarModel;

    private transient UiContext context;

    private transient SharedDockLayoutPanel container;

    private transient SidebarPanelHeader header;

    /**
     * Key set of the selection last pushed into the panel; null forces the next selection update
     * to reload it.
     */
    private transient Set<JSObjectId> lastSelectedWorkItemIds;

    private transient SharedMenuItem settingsItem;

    public DleWorkItemPropertiesSidebar(@NotNull DleSidebarModel sidebarModel, @NotNull InternalReadOnlyTransaction transaction) {
        this.sidebarModel = sidebarModel;
    }

    private DleWorkItemPropertiesSidebar() {
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    @NotNull
    public SharedMenuItem createMenuItem(@NotNull final UiContext context) {
        // The menu label is reused as the argument of the tooltip string.
        String menuLabel = context.localization().getString("richtext.sidebar.panel.workItemProperties");
        return context.create().button().menuItem(menuLabel)
                .setTooltip(context.localization().getString("richtext.sidebar.panel.tooltip", new String[]{menuLabel}))
                .setIcon("/cydevia/ria/images/sidebars/workitems.png")
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        show(context);
                    }
                });
    }

    @Override
    public boolean isShown() {
        // Identity check: shown only when the model's current sidebar is this instance.
        if (sidebarModel.getShownSidebar() == this) {
            return true;
        }
        return false;
    }

    @Override
    public void show(@NotNull final UiContext context) {
        // Clearing the cache makes updateForChangedSelection push the selection even if it equals
        // the previous one.
        lastSelectedWorkItemIds = null;
        sidebarModel.getDleModel().executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                updateForChangedSelection(context);
            }
        });
        final WorkItemRTEditorSideBarPanel propertiesPanel = getPropertiesPanel();
        if (propertiesPanel != null) {
            // Installed only once, so repeated shows keep an existing callback; the callback saves
            // only when there are unsaved changes.
            if (propertiesPanel.getSaveCallback() == null) {
                propertiesPanel.setSaveCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (sidebarModel.getDleModel().getNavigationHelper().getComponentWithChanges().areThereChangesForSave()) {
                            sidebarModel.getDleModel().save();
                        }
                    }
                });
            }
            propertiesPanel.onShow(); // onShow after setting save callback ...
            // The container is null until the first show; context is stored here before
            // createHeader, which reads it. If the properties panel is null, nothing is built or
            // shown.
            if (container == null) {
                this.context = context;
                container = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
                container.addNorth(createHeader(), 42.0);
                createWrapperWidgets();
            }
            // settingsItem exists here because createHeader made it. This coarse rule (any
            // selection) is refined each time the options menu opens.
            settingsItem.setEnabled(getMediator().getSelectedWorkItems().size() > 0);
            sidebarModel.showSidebar(this, container);
        }
    }

    /**
     * Wraps the properties panel in a styled GWT widget placed in the center of the container.
     */
    private void createWrapperWidgets() {
        SharedSimplePanel panel = context.create().composite().simplePanel();
        // The cast assumes the simple panel is the client implementation; any other type would
        // throw ClassCastException.
        SimplePanel gwtPanel = ((ClientSimplePanel) panel).getGwtWidget();
        J2JStoGWTWidget widget = new J2JStoGWTWidget(getPropertiesPanel());
        widget.setStylePrimaryName("cydevia-dle-SidebarWorkItem-Wraper");
        gwtPanel.setWidget(widget);
        container.setCenter(panel);
    }

    private SharedWidget<?> createHeader() {
        String title = context.localization().getString("richtext.sidebar.panel.workItemProperties");
        // Refresh does nothing; close closes the whole sidebar model.
        header = new SidebarPanelHeader(title, "/cydevia/ria/images/sidebars/workitemsIcon.png", false, new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            @Override
            public void refresh() {

            }

            @Override
            public void close() {
                sidebarModel.close();
            }
        });
        // Must be created before addOptionsShowHandler, whose handler reads it.
        settingsItem = createSettingsItem();
        header.setOptionsMenuItems(new StrictListImpl<SharedMenuItem>(new SharedMenuItem[]{settingsItem}));
        addOptionsShowHandler();
        return header.getUiProxy(context);
    }

    private void addOptionsShowHandler() {
        header.addOptionsMenuBeforeShowHandler(new Runnable() {
            @Override
            public void run() {
                // Enabled state and tooltip are recomputed each time the options menu is about to
                // open, from the current selection and layout state.
                if (settingsItem != null) {
                    Map<JSObjectId, Element> selectedWorkItems = getMediator().getSelectedWorkItems();
                    JSWorkItem currentWorkItem = getPropertiesPanel().getCurrentWorkItem();
                    boolean hasMajorChanges = sidebarModel.getDleModel().getLayoutsModel().getLayoutsEditorProvider().hasMajorChanges();
                    boolean workItemSelectionValid = isWorkItemSelectionValid(selectedWorkItems, currentWorkItem);
                    settingsItem.setEnabled(!hasMajorChanges && workItemSelectionValid);
                    String tooltip = getSelectFieldsTooltip(hasMajorChanges, workItemSelectionValid);
                    settingsItem.setTooltip(tooltip);
                }
            }

            @NotNull
            private String getSelectFieldsTooltip(boolean hasMajorChanges, boolean workItemSelectionValid) {
                // Later checks override earlier ones, so when both conditions hold, the
                // invalid-selection tooltip wins over the major-changes tooltip.
                String tooltip = context.localization().getString("richtext.sidebar.workItemProperties.selectFields.tooltip");
                if (hasMajorChanges) {
                    tooltip = context.localization().getString("richtext.sidebar.workItemProperties.selectFields.tooltip.majorChanges");
                }
                if (!workItemSelectionValid) {
                    tooltip = context.localization().getString("richtext.sidebar.workItemProperties.selectFields.tooltip.invalidSelection");
                }
                return tooltip;
            }

            private boolean isWorkItemSelectionValid(@NotNull Map<JSObjectId, Element> selectedWorkItems, @Nullable JSWorkItem currentWorkItem) {
                // Invalid when there is no current work item, the item is unresolvable, or the
                // selection count is not exactly one (for example, two selected items).
                if (currentWorkItem == null ||
                        currentWorkItem.isUnresolvable() ||
                        selectedWorkItems.size() != 1) {
                    return false;
                }
                return true;
            }
        });
    }

    @NotNull
    private SharedMenuItem createSettingsItem() {
        return context.create().button().menuItem(context.localization().getString("richtext.sidebar.workItemProperties.selectFields")).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // The dialog is opened inside a DLE event context without a toolbar update.
                sidebarModel.getDleModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        openConfigureFieldsDialog(context);
                    }
                });
            }
        });
    }

    @Override
    public void onHide() {
        // Unlike show, this does not check the properties panel for null.
        getPropertiesPanel().onHide();
    }

    private WorkItemRTEditorSideBarPanel getPropertiesPanel() {
        return getMediator().getPropertiesPanel();
    }

    @NotNull
    private ModuleHomeMediatorProxyNew getMediator() {
        // Assumes the model's mediator is a ModuleHomeMediatorProxyNew, otherwise the cast throws.
        return (ModuleHomeMediatorProxyNew) getDleModel().getMediator();
    }

    @NotNull
    public Set<WorkItemReference> getChangedWorkItemIds() {
        return getMediator().getChangedWorkItemIds();
    }

    @NotNull
    public DleModel getDleModel() {
        return sidebarModel.getDleModel();
    }

    @Override
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        Map<JSObjectId, Element> selectedWorkItems = getMediator().getSelectedWorkItems();
        WorkItemRTEditorSideBarPanel propertiesPanel = getPropertiesPanel();
        // setWorkItems is skipped only when a cached key set exists and equals the new one. For
        // example, reselecting the same two items does nothing, while any added or removed item
        // reloads the panel.
        if (propertiesPanel != null && !(lastSelectedWorkItemIds != null && lastSelectedWorkItemIds.equals(selectedWorkItems.keySet()))) // if selection changed ...
        {
            propertiesPanel.setWorkItems(selectedWorkItems);
            // Caches the key set of the mediator's map as returned.
            lastSelectedWorkItemIds = selectedWorkItems.keySet();
        }
        // The settings menu is hidden on every selection update, so a menu opened for the old
        // selection does not stay open.
        if (header != null) {
            header.hideSettingsMenu();
        }
    }

    private void openConfigureFieldsDialog(@NotNull DleEventContext context) {
        JSWorkItem currentWorkItem = getPropertiesPanel().getCurrentWorkItem();
        if (currentWorkItem != null) {
            WorkItemOrHeadingPart workItemPart = context.getParts().find().workItemPart(currentWorkItem.getReference());
            if (workItemPart != null) {
                // -2 marks the heading layout and is tested again in setupDialogCallback.
                int layout = -1;
                WorkItemLayout renderingLayout = null;
                JSModuleRenderingLayout layoutData = null;
                if (workItemPart instanceof HeadingPart) {
                    layout = -2;
                    layoutData = sidebarModel.getDleModel().getLayoutsModel().getLayoutsEditorProvider().getHeadingLayout();
                    renderingLayout = layoutData.createWorkItemLayoutProxy(true);
                } else {
                    layout = workItemPart.getIdHandler().getLayout();
                    renderingLayout = sidebarModel.getDleModel().getLayoutsModel().getLayoutsEditorProvider().getLayout(layout, true);
                    // layoutData is taken only from a WorkItemLayoutProxy; otherwise it stays null
                    // and is passed on as null.
                    if (renderingLayout instanceof WorkItemLayoutProxy) {
                        layoutData = ((WorkItemLayoutProxy) renderingLayout).getLayout();
                    }
                }
                DleFieldConfigurationDialog dialog = new DleFieldConfigurationDialog(context.getUiContext(), sidebarModel.getDleModel(),
                        renderingLayout, new PropertiesPanelProviderImpl(sidebarModel.getDleModel()), layout, false);
                setupDialogCallback(layout, layoutData, dialog);
                dialog.show();
            }
        }
    }

    private void setupDialogCallback(final int layout, final JSModuleRenderingLayout layoutData, @NotNull final DleFieldConfigurationDialog dialog) {
        dialog.setDefaultCallback(new Runnable() {
            @Override
            public void run() {
                final DleModel dleModel = sidebarModel.getDleModel();
                // Read before the dialog's data is stored, so it reflects only changes that
                // existed before this dialog.
                boolean wasModified = dleModel.getNavigationHelper().getComponentWithChanges().areThereChangesForSave();
                // The dialog writes its field choices into layoutData, which is then set back on
                // the provider under the heading slot or the layout number.
                dialog.storeRenderingLayoutData(layoutData);
                LayoutEditorProvider layoutsEditorProvider = dleModel.getLayoutsModel().getLayoutsEditorProvider();
                if (layout == -2) {
                    layoutsEditorProvider.setHeadingLayoutData(layoutData);
                } else {
                    layoutsEditorProvider.setLayoutData(layout, layoutData);
                }
                // When the provider reports a modification: with no earlier changes the document
                // is saved directly; otherwise the user is asked, and choosing "don't save now"
                // runs nothing, since no cancel callback is given.
                if (layoutsEditorProvider.isModified()) {
                    if (wasModified) {
                        new DleSaveDocumentFieldsDialog(dleModel.getUiContext(), new Runnable() {
                            @Override
                            public void run() {
                                dleModel.save();
                            }
                        }, null).show(null);
                    } else {
                        dleModel.save();
                    }
                }
            }
        });
    }

    /**
     * Forwards to the properties panel only when it exists.
     */
    public void addWorkItemWithTypeChange(JSWorkItem wi, HtmlElement htmlElement) {
        WorkItemRTEditorSideBarPanel propertiesPanel = getPropertiesPanel();
        if (propertiesPanel != null) {
            getPropertiesPanel().addWorkItemWithTypeChange(wi, htmlElement);
        }
    }

    /**
     * Forwards to the properties panel only when it exists.
     */
    public void clearWorkItemData(@NotNull JSObjectId wiId) {
        WorkItemRTEditorSideBarPanel propertiesPanel = getPropertiesPanel();
        if (propertiesPanel != null) {
            getPropertiesPanel().clearWorkItemData(wiId);
        }
    }

    @NotNull
    public DleSubSaveRequest createSaveRequest(@NotNull ImmutableStrictList<DocumentWorkItemElementIdHandler> newWorkItems) {
        return new DleWorkItemPropertiesSaveRequest(newWorkItems, getMediator());
    }

    @NotNull
    public Map<JSObjectId, JSWorkItem> getWorkItemsWithChangeType() {
        // Returns the part editor's changed-type map, or a new empty map when there is no part
        // editor.
        MHPEWorkItems workItemsPartEditor = getMediator().getWorkItemsPartEditor();
        if (workItemsPartEditor != null) {
            return workItemsPartEditor.getChangedTypes();
        }
        return new HashMap ();
    }

    @Nullable
    @Override
    public DleDecorator getDecorator() {
        // No decorator or parameters are provided by this sidebar.
        return null;
    }

    @Nullable
    @Override
    public Map<String, String> getParameters() {
        return null;
    }

    @Override
    @NotNull
    public CommonComponentWithChanges getComponentWithChanges() {
        // The sidebar reports no changes of its own; its edits reach the save through
        // createSaveRequest.
        return CommonComponentWithChanges.NONE;
    }

    public void update() {
        lastSelectedWorkItemIds = null; // forces the work items to be reloaded on the next selection update
    }

}
