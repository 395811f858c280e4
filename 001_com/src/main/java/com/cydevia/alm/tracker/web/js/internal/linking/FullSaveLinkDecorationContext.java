/*
 * Gives the linking decorator a client-side view of the work items shown in a tree. It also saves
 * the whole linking model in a single server call. addNode and addWorkItem register items under
 * revision-qualified URIs. isReadOnly fetches items from the server when needed and caches them,
 * and getTitle and getType prefer those loaded copies. Resize and dispose events reach the single
 * listener either from the tree or from explicit resized and disposed calls. Events that arrive
 * before setListener is called are dropped.
 */
package com.cydevia.alm.tracker.web.js.internal.linking;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.tracker.linking.CreatedIdsMap;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.tracker.linking.LinkingModel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardTree;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FullSaveLinkDecorationContext implements LinkingDecorator.LinkDecorationContext {
    /**
     * RPC proxy used for loading single work items and for saving the linking model.
     */
    private final WorkItemDataServiceAsync wiService = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    /**
     * Keyed by the URI rebuilt from object id plus revision. A later item with the same key
     * replaces the earlier one.
     */
    private final Map<String, JSWorkItem> uris = new LinkedHashMap<String, JSWorkItem>();
    /**
     * Filled by isReadOnly with server results. A null result is stored as null, so the next
     * lookup misses and loads it again.
     */
    private final Map<String, JSWorkItem> loadedUris = new LinkedHashMap<String, JSWorkItem>();
    private LinkingDecorator.LinkDecorationContextListener listener;

    /**
     * The listener is checked when each event fires, so it may be set after construction.
     */
    public FullSaveLinkDecorationContext(TrackerCardTree tree) {
        tree.addListener(new TrackerCardTree.Listener() {
            @Override
            public void sizeChanged() {
                if (listener != null) {
                    listener.onResize();
                }
            }

            @Override
            public void disposed() {
                if (listener != null) {
                    listener.onDispose();
                }
            }
        });
    }

    /**
     * With no tree to observe, the owner must call resized and disposed itself.
     */
    public FullSaveLinkDecorationContext() {
    }

    public void resized() {
        if (listener != null) {
            listener.onResize();
        }
    }

    public void disposed() {
        if (listener != null) {
            listener.onDispose();
        }
    }

    /**
     * Only tree rows holding RowData whose object is a JSWorkItem are registered; all other nodes
     * are ignored.
     */
    public <T> void addNode(JTreeModelNode<T> node) {
        T data = node.getData();
        if (data instanceof RowData) {
            IJSUIObject object = ((RowData) data).object;
            if (object instanceof JSWorkItem) {
                addWorkItem((JSWorkItem) object);
            }
        }
    }

    /**
     * The URI is parsed into an object id and rebuilt with the item's revision. The same item at
     * two revisions therefore gets two distinct keys.
     */
    public void addWorkItem(JSWorkItem workItem) {
        String uri = workItem.getUri();
        String revision = workItem.getRevision();
        JSObjectId objectId = JSWorkItem.getObjectIDFromSubterraURI(uri);
        JSRevisionObjectId revObjectId = new JSRevisionObjectId(objectId, revision);
        String processedUri = JSWorkItem.getSubteraURI(revObjectId);
        uris.put(processedUri, workItem);
    }

    /**
     * The reference point is the bottom-right corner of the browser window's client area.
     */
    public JSUtil.Point getReferencePoint() {
        return new JSUtil.Point(Window.getClientWidth(), Window.getClientHeight());
    }

    public void setListener(LinkingDecorator.LinkDecorationContextListener listener) {
        this.listener = listener;
    }

    /**
     * A copy loaded from the server wins over the one taken from the tree. An unknown URI gives
     * null.
     */
    public String getTitle(String uri) {
        JSWorkItem object = loadedUris.get(uri);
        if (object != null) {
            return object.getTitle();
        }
        object = uris.get(uri);
        return object != null ? object.getTitle() : null;
    }

    public JSEnumOption getType(String uri) {
        JSWorkItem object = loadedUris.get(uri);
        if (object != null) {
            return object.getType();
        }
        object = uris.get(uri);
        return object != null ? object.getType() : null;
    }

    /**
     * The callback gets the work item when it may be modified. It gets null when cannotModify is
     * true or the server returned nothing. Cached items answer at once, and others answer after an
     * asynchronous load using the current role and scope.
     */
    public void isReadOnly(final String uri, final ICallback<JSWorkItem> callback) {
        final JSWorkItem wi = loadedUris.get(uri);
        if (wi != null) {
            if (wi.cannotModify()) {
                callback.callback(null);
            } else {
                callback.callback(wi);
            }
        } else {
            PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
            wiService.loadWorkitem(uri, null, null, false, context.getRole(), true, context.getScope(), new RPCCallback<JSWorkItem>() {
                @Override
                public void callback(JSWorkItem workItem) {
                    // The result is cached before the callback runs, so a repeated query for the
                    // same URI is answered from the cache.
                    loadedUris.put(uri, workItem);
                    if (workItem != null && workItem.cannotModify()) {
                        callback.callback(null);
                    } else {
                        callback.callback(workItem);
                    }
                }
            });
        }
    }

    public String getProjectId() {
        return NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
    }

    public String getStructureLinkRoleId() {
        return null;
    }

    public void linkingModeChanged(boolean on) {
        // do nothing
    }

    @Nullable
    @Override
    public String getSourceDocumentLabel() {
        return null;
    }

    /**
     * Full-save mode goes together with save below, which sends the whole model in one request.
     */
    @Override
    public boolean isFullSave() {
        return true;
    }

    @Override
    public void save(LinkingModel model, final ICallback<Boolean> resultCallback) {
        // Success reports true and an error reports false. The default error handling still runs
        // through super.handleError.
        wiService.saveLinkPanel(model, new RPCRegisteredCallback<Void>() {
            @Override
            public void callback(Void result) {
                resultCallback.callback(true);
            }

            @Override
            public boolean handleError(Throwable caught) {
                resultCallback.callback(false);
                return super.handleError(caught);
            }
        });
    }

    @Override
    public void updateSavedLinkRole(LinkingModel.Link oldLink, LinkingModel.Link newLink, LinkingModel newModel) {
        // Changing the role of a saved link is not supported in this context and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void newIdsCreated(CreatedIdsMap createdIdsExtended) {
    }

    @Override
    public boolean hasExternalUnsavedLinks() {
        return false;
    }
}
