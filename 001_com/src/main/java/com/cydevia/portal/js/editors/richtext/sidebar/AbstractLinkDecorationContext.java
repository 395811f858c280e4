/*
 * Supplies a linking decorator with document-side services: the project, edit checks, labels and
 * saving links. Both the mediator and its work items part editor are used. Subclasses map a work
 * item URI to its document element and provide its title, type and the document name. Saving first
 * resolves the source work item: it is prepared locally when its element id marks it as new, and
 * loaded otherwise. It then fetches save data for the links and attaches a work item to each
 * target before calling addWorkItemLinks. Outcomes reach the caller as true on success or false on
 * error.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.tracker.linking.CreatedIdsMap;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.tracker.linking.LinkingModel;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.JSUIObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractLinkDecorationContext implements LinkingDecorator.LinkDecorationContext {

    @NotNull
    private ModuleHomeMediatorProxy mediator;
    @NotNull
    private UiContext context;
    @NotNull
    private MHPEWorkItems workItemsPartEditor;

    /**
     * Set by setListener and available to subclasses.
     */
    protected LinkingDecorator.LinkDecorationContextListener listener;

    public AbstractLinkDecorationContext(@NotNull ModuleHomeMediatorProxy mediator, @NotNull UiContext context) {
        this.mediator = mediator;
        this.context = context;
        this.workItemsPartEditor = mediator.getWorkItemsPartEditor();
    }

    public abstract Element getDecoratedItemElement(String uri);

    @Override
    public void setListener(LinkingDecorator.LinkDecorationContextListener listener) {
        this.listener = listener;
    }

    @Override
    public String getProjectId() {
        return mediator.getScope().getProjectId();
    }

    @Override
    public abstract String getTitle(String uri);

    @Override
    public abstract JSEnumOption getType(String uri);

    /**
     * Calls back with null when the mediator reports the item as not editable, and with the loaded
     * work item otherwise. The check runs only after the load finishes.
     */
    @Override
    public void isReadOnly(final String uri, final ICallback<JSWorkItem> callback) {
        final JSObjectId id = JSWorkItem.getObjectIDFromSubterraURI(uri);
        workItemsPartEditor.loadDataForEditingExistingWI(id, null, new RPCCallback<JSWorkItem>() {
            @Override
            public void callback(JSWorkItem result) {
                if (!mediator.isWIEditable(id)) {
                    callback.callback(null);
                } else {
                    callback.callback(result);
                }
            }
        });
    }

    @Override
    public String getStructureLinkRoleId() {
        return mediator.getStructureLinkRoleId();
    }

    /**
     * The second-to-last path segment is the space name. For "a/Space1/Doc" this gives "Space1 / "
     * plus the title; a "_default" space gives just the title. The path needs at least two
     * segments.
     */
    @Override
    public String getSourceDocumentLabel() {
        final String[] pathParts = mediator.getScope().getDSPath().split("/");
        final String spaceName = pathParts[pathParts.length - 2];
        final String documentTitle = getDocumentTitleOrName();
        return "_default".equals(spaceName) ? documentTitle : spaceName + " / " + documentTitle;
    }

    @NotNull
    protected abstract String getDocumentTitleOrName();

    @Override
    public void save(final LinkingModel model, final ICallback<Boolean> resultCallback) {
        final JSObjectId sourceObjectId = model.getSourceWorkItemId().getJSObjectId();
        // The source must have a decorated element in the document, because its id is read right
        // away.
        final Element sourceElement = getDecoratedItemElement(JSWorkItem.getSubteraURI(sourceObjectId));
        final DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(sourceElement.getId(), mediator.getScope().getProjectId());
        // A new id means the source has no stored data yet, so it is prepared from the element
        // instead of loaded.
        if (idHandler.isNew()) {
            JSWorkItem sourceWorkItem = workItemsPartEditor.prepareForEditingNewWI(sourceElement, sourceObjectId, idHandler);
            save(sourceWorkItem, model, resultCallback);
        } else {
            workItemsPartEditor.loadDataForEditingExistingWI(sourceObjectId, null, new RPCCallback<JSWorkItem>() {
                @Override
                public void callback(JSWorkItem sourceWorkItem) {
                    save(sourceWorkItem, model, resultCallback);
                }

                @Override
                public boolean handleError(Throwable caught) {
                    // Reports failure to the caller, then falls back to the default error
                    // handling.
                    resultCallback.callback(false);
                    return super.handleError(caught);
                }
            });
        }
    }

    /**
     * Runs after the source work item is known, whether it was prepared locally or loaded.
     */
    private void save(final JSWorkItem sourceWorkItem, final LinkingModel model, final ICallback<Boolean> resultCallback) {
        context.service().workItems().getLinkPanelSaveData(model.getLinks(), new RPCCallback<List<JSLinkedWorkItem>>() {

            @Override
            public void callback(List<JSLinkedWorkItem> linkedWorkItems) {
                for (JSLinkedWorkItem linkedWorkItem : linkedWorkItems) {
                    final Element targetElement = getDecoratedItemElement(linkedWorkItem.workitemURI);
                    // A target with no element in this document gets a placeholder work item built
                    // from the linking model.
                    if (targetElement == null) {
                        linkedWorkItem.workitem = getJSWorkItem(linkedWorkItem.workitemURI, model);
                    } else {
                        DocumentWorkItemElementIdHandler idHandler =
                                new DocumentWorkItemElementIdHandler(targetElement.getId(), mediator.getScope().getProjectId());
                        if (idHandler.isNew()) {
                            JSObjectId targetId = JSWorkItem.getObjectIDFromSubterraURI(linkedWorkItem.workitemURI);
                            linkedWorkItem.workitem = workItemsPartEditor.prepareForEditingNewWI(targetElement, targetId, idHandler);
                            // For a new target, the URI is cleared so that only the prepared work
                            // item identifies it.
                            linkedWorkItem.workitemURI = null;
                        }
                    }
                }

                workItemsPartEditor.addWorkItemLinks(sourceWorkItem, linkedWorkItems);
                resultCallback.callback(true);
            }

            // If several links share the target id, the last one wins. With no match, the work
            // item carries only its URI and an empty value map.
            private JSWorkItem getJSWorkItem(String targetURI, LinkingModel model) {
                final JSRevisionObjectId targetId = JSWorkItem.getRevisionObjectIDFromSubterraURI(targetURI);
                LinkingModel.WorkItemData data = null;
                for (LinkingModel.Link link : model.getLinks()) {
                    if (link.getTargetWorkItem().getId().equals(targetId)) {
                        data = link.getTargetWorkItem();
                    }
                }

                Map<String, Object> values = new HashMap<String, Object>();

                if (data != null) {
                    values.put("id", targetId.getId());
                    values.put("project", getJSProject(targetId.getProjectId()));
                    values.put("type", data.getType());
                    values.put("title", data.getTitle());
                }

                return new JSWorkItem(targetURI, values);
            }

            // Builds a project object that carries only its id.
            private Object getJSProject(String projectId) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("id", projectId);
                return new JSProject(JSUIObject.getProjectSubteraURI(projectId), values);
            }

            @Override
            public boolean handleError(Throwable caught) {
                resultCallback.callback(false);
                return super.handleError(caught);
            }
        });
    }

    @Override
    public void updateSavedLinkRole(final LinkingModel.Link oldLink, final LinkingModel.Link newLink, final LinkingModel newModel) {
        // Links that are equal are skipped, so nothing changes for an unchanged role.
        if (!oldLink.equals(newLink)) {
            workItemsPartEditor.updateLinkRole(oldLink, newLink, newModel.getSourceWorkItemId().getJSObjectId());
        }
    }

    @Override
    public void newIdsCreated(CreatedIdsMap createdIds) {
        if (workItemsPartEditor != null) {
            workItemsPartEditor.updateLinkTargets(createdIds);
        }
    }

    @Override
    public boolean isFullSave() {
        return false;
    }

    @Override
    public void linkingModeChanged(boolean on) {
        // Link editing in the properties panel is disabled while linking mode is on and enabled
        // again when it turns off.
        mediator.getPropertiesPanel().disableLinkEditing(on);
    }

    @Override
    public boolean hasExternalUnsavedLinks() {
        return workItemsPartEditor.hasExternalTemporaryLinks();
    }
}
