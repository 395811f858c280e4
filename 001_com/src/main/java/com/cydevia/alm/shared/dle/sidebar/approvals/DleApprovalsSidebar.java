/*
 * Hosts the approvals panel inside the document editor and keeps it in step with the selection,
 * the command stack and the deleted work items list. When the document is saved, it turns the
 * panel's state into a DleApprovalsSaveRequest. show and update lazily build the panel context,
 * the dock container and the panel, so panel stays null until one of them runs. The constructor
 * registers for model initialization, and onInitialize then hooks command stack events whose added
 * or removed element ids are mapped to work item URIs with headings dropped. A secured flag set
 * through setSecured applies to a single save request only.
 */
package com.cydevia.alm.shared.dle.sidebar.approvals;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandStackEvent;
import com.cydevia.alm.shared.commands.CommonCommandStackListener;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.decorators.DleDecoratorProxy;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DeletedWorkItems;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPanel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.sidebar.DocumentSidebarPanelContextImpl;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleApprovalsSidebar extends AbstractDleSidebar implements DleInitializationListener {
    /**
     * Built on the first show or update. Together with panel and panelContext it is transient, so
     * these UI objects are skipped by Java serialization, while the flags and list below are not.
     */
    private transient SharedDockLayoutPanel panelContainer;
    public static final String ID = "approvals";
    private transient ApprovalsPanel panel;
    private transient SidebarPanelContext panelContext;
    /**
     * Read once from the transaction in the constructor and exposed through
     * isSecuredApprovalsEnabled.
     */
    private boolean isSecuredApprovalsEnabled;
    /**
     * Set by setSecured and reset to false after every createSaveRequest, so it affects only the
     * next save.
     */
    private boolean secured;
    /**
     * Passed unchanged into each save request. Unlike secured, it is not cleared after a save, so
     * it stays until setSecuredItemsToComment replaces it.
     */
    private StrictList<WorkItemReference> securedItemsToComment;

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Deprecated
    private DleApprovalsSidebar() {
    }

    /**
     * The secure approvals setting is read from the transaction only here. Registering as an
     * initialization listener lets the model call onInitialize, which installs the command stack
     * listener.
     */
    public DleApprovalsSidebar(@NotNull final DleSidebarModel sidebarModel, @NotNull final InternalReadOnlyTransaction transaction) {
        this.sidebarModel = sidebarModel;
        this.isSecuredApprovalsEnabled = transaction.workItems().isSecureApprovalsEnabled();
        getDleModel().addInitializationListener(this);
    }

    public boolean isSecuredApprovalsEnabled() {
        return isSecuredApprovalsEnabled;
    }

    @Override
    public void show() {
        // The panel context must exist before the container block, because
        // createAndAddApprovalsPanel passes it to the ApprovalsPanel constructor.
        if (this.panelContext == null) {
            this.panelContext = new DocumentSidebarPanelContextImpl(this.sidebarModel);
        }
        // The container and panel are built together on the first call only. Later calls reuse
        // them and just show the container again.
        if (this.panelContainer == null) {
            this.panelContainer = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
            createAndAddApprovalsPanel(context);
        }
        sidebarModel.showSidebar(this, panelContainer);
    }

    /**
     * Must run after panelContainer is assigned, because it calls setCenter on it. The panel is
     * registered as a component with changes, given callbacks for filtering and closing, fed
     * decorations, and given a site context carrying the mediator's scope plus the current
     * navigation parameters.
     */
    private void createAndAddApprovalsPanel(@NotNull UiContext context) {
        this.panel = new ApprovalsPanel(this.panelContext);
        getComponentWithChangesImpl().add(this.panel);
        this.panel.setCallback(new SidebarCallback() {
            @Override
            public void opened() {

            }

            @Override
            public void filtered(String query) {
                getDleModel().getNavigationHelper().setQuery(query);
            }

            @Override
            public boolean closed() {
                // Closing the panel closes the whole sidebar model and reports the close as
                // accepted by returning true.
                sidebarModel.close();
                return true;
            }
        });
        this.panel.addDecorationListener(getDleModel().getDecorationModel().getDecorationListener());
        this.panelContainer.setCenter(this.panel.getUiProxy(context));
        this.panel.setParameters(new PortalSiteContext(false, null, null, null, getDleModel().getMediator().getScope(), null), null, getDleModel().getNavigationHelper().getParameters().toMap());
        this.sidebarModel.getDeletedWorkItems().addListener(new DeletedWorkItems.Listener() {

            @Override
            public void changed(@NotNull Collection<WorkItemReference> references, boolean added) {
                // Only references entering the deleted set are forwarded. When references leave it
                // (added is false), the panel is not told.
                if (added) {
                    panel.instancesDeleted(JSWorkItem.getUrisFromReferences(references));
                }
            }
        });
    }

    @Override
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        // Requires show or update to have built panel and panelContext first. The panel receives
        // the URIs the context reports as selected.
        this.panel.instancesSelected(panelContext.getSelectedUris());
    }

    @Override
    @NotNull
    public DleSubSaveRequest createSaveRequest() {
        // The finally block resets secured after the request is built, whether or not a panel
        // exists. A secured save must therefore be armed again with setSecured before the next
        // one.
        try{
            if (panel != null) {
                return panel.getSaveRequest(secured, securedItemsToComment);
            } else {
                // Without a panel there are no approvals. The empty map and empty user id mean
                // this request persists only if securedItemsToComment has entries.
                return new DleApprovalsSaveRequest(new HashMap<>(), "", secured, securedItemsToComment);
            }
        } finally {
            secured = false;
        }
    }

    @Override
    @NotNull
    protected String getSidebarIcon() {
        // Throws on every call. Only the menu icon and label are defined for this sidebar.
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/approvals.png";
    }

    @Override
    @NotNull
    protected String getMenuLabel(@NotNull UiContext context) {
        return context.localization().getString("richtext.sidebar.panel.approvals");
    }

    @Override
    @Nullable
    public DleDecorator getDecorator() {
        // A new proxy is created on each call around the current panel value, which is null before
        // show or update.
        return new DleDecoratorProxy(panel);
    }

    public void resetState() {
        // Does nothing before the panel is built.
        if (panel != null) {
            panel.resetContent();
        }
    }

    @Override
    public void onInitialize() {
        // Each handled command reports added and removed element ids. Both are mapped to
        // non-heading work item URIs and forwarded, added first and removed second. Events are
        // ignored until the panel exists.
        sidebarModel.getDleModel().getCommandStack().addListener(new CommonCommandStackListener.Adapter() {
            @Override
            public void handled(@NotNull CommonCommandStackEvent notification) {
                if (panel != null) {
                    handleInstancesAdded(notification);
                    handleInstancesRemoved(notification);
                }
            }
        });

        // Runs after the listener is installed, so a panel that is already built starts from empty
        // content.
        resetState();
    }

    @Override
    public void onHide() {
        // Drops the "sidebar" key that getParameters adds, so the navigation parameters no longer
        // name this sidebar once it is hidden.
        sidebarModel.getDleModel().getNavigationHelper().getParameters().remove("sidebar");
    }

    private void handleInstancesRemoved(CommonCommandStackEvent notification) {
        ImmutableStrictList<String> removed = notification.removed();
        if (!removed.isEmpty()) {
            Set<String> uris = getNonHeadingWorkItemUris(removed);
            if (!uris.isEmpty()) {
                panel.instancesDeleted(uris);
            }
        }
    }

    private void handleInstancesAdded(CommonCommandStackEvent notification) {
        ImmutableStrictList<String> added = notification.added();
        if (!added.isEmpty()) {
            Set<String> uris = getNonHeadingWorkItemUris(added);
            if (!uris.isEmpty()) {
                panel.instancesCreated(uris);
            }

        }
    }

    /**
     * Each element id is parsed against the document's project, and ids that are neither a valid
     * work item nor a heading are skipped. The set removes duplicate references before
     * filterHeadings drops headings.
     */
    private Set<String> getNonHeadingWorkItemUris(ImmutableStrictList<String> elementIds) {
        Set<WorkItemReference> references = new HashSet<WorkItemReference>();
        for(String id : elementIds) {
            DocumentWorkItemElementIdHandler handler = new DocumentWorkItemElementIdHandler(id, sidebarModel.getDleModel().getDocumentReference().projectId());
            if (handler.isValidWorkItemOrHeading()) {
                references.add(handler.getWorkItemReference());
            }
        }
        return filterHeadings(references);
    }

    @NotNull
    private Set<String> filterHeadings(Set<WorkItemReference> references) {
       // Returns early when nothing matched, so the model context is not entered for an empty set.
       if (references.isEmpty()) {
           return Collections.emptySet();
       }
       // Runs inside the model's event context to look up the parts for the references. Only
       // WorkItemPart instances contribute a URI, so heading parts are left out.
       return ObjectUtils.notNull(sidebarModel.getDleModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Set<String>>() {
           @Override
           @Nullable
           public Set<String> run(@NotNull DleEventContext context) {
               Set<String> uris = new HashSet<String>();
               StrictListImpl<WorkItemOrHeadingPart> parts = context.getParts().find().workItemParts(references);
               for(WorkItemOrHeadingPart part : parts) {
                   if (part instanceof WorkItemPart) {
                       WorkItemPart workItemPart = (WorkItemPart) part;
                       uris.add(JSWorkItem.getSubteraURI(workItemPart.getIdHandler().getWorkItemReference()));
                   }
               }
               return uris;
           }
       }));
   }

    /**
     * Replaces the context used by a later show or update. A panel already built keeps the context
     * it was constructed with.
     */
    public void setPanelContext(SidebarPanelContext panelContext) {
        this.panelContext = panelContext;
    }

    @Override
    public void update(@NotNull DleSidebarModel upToDateModel) {
        if (this.panelContext == null) {
            this.panelContext = new DocumentSidebarPanelContextImpl(this.sidebarModel);
        }
        if (this.panelContainer == null) {
            this.panelContainer = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
            createAndAddApprovalsPanel(context);
        }
    }

    @Nullable
    @Override
    public Map<String, String> getParameters() {
        // "sidebar" is put first, so a panel parameter with the same key overrides it. For
        // example, with no panel the result is just sidebar=approvals.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("sidebar", getId());
        if (panel != null) {
            parameters.putAll(this.panel.getParameters());
        }
        return parameters;
    }

    @Nullable
    public ApprovalsPanel getPanel() {
        return panel;
    }

    /**
     * Arms only the next createSaveRequest, which resets the flag afterwards.
     */
    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public void setSecuredItemsToComment(@NotNull StrictList<WorkItemReference> securedItemsToComment) {
        this.securedItemsToComment = securedItemsToComment;
    }
}
