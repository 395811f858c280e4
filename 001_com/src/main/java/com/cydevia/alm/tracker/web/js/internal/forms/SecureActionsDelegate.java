/*
 * Decides whether saving work items or a document needs an electronic signature and, when it does,
 * shows a SecureActionsDialog before the caller's SecureRunnable is told the outcome. A work item
 * counts when its status value is a workflow action requiring an e-signature or, if secure
 * approvals are enabled in the init data, when one of its approvals was actively changed. Each
 * such reason becomes a Commenter, which builds a secure comment or a work item reference. For
 * documents, handleForDle collects changed URIs from the sidebars and sends a Request to the
 * server, whose initialize loads the matching work items before commenters are built from them.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.dle.sidebar.approvals.DleApprovalsSidebar;
import com.cydevia.alm.shared.dle.sidebar.document.DleDocumentPropertiesSidebar;
import com.cydevia.alm.shared.dle.sidebar.wi.DleWorkItemPropertiesSidebar;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsDetails;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPanel;
import com.cydevia.alm.shared.tracker.signatures.SecureActionsDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowObject;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SecureActionsDelegate {

    /**
     * Created on the first css() call and shared by every instance afterwards.
     */
    private static CssBundle CSSB;

    /**
     * The stylesheet is injected only when the bundle is first created, so later calls just return
     * the same resource.
     */
    public final static CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String LabelStyleClass();
    }

    /**
     * Pairs a work item with the title of one secure comment. An item gets one Commenter per
     * reason to sign, so one action plus two changed approvals give three Commenters for the same
     * item.
     */
    private static class Commenter {

        @NotNull
        private final JSWorkItem item;
        @NotNull
        private final String commentTitle;

        /**
         * Uses the standard secure approvals comment title from the init data.
         */
        Commenter(@NotNull JSWorkItem item) {
            this(item, Workbench.getInstance().getInitData().secureApprovalsComment);
        }

        Commenter(@NotNull JSWorkItem item, @NotNull String commentTitle) {
            this.item = item;
            this.commentTitle = commentTitle;
        }

        @NotNull
        JSWorkItem getItem() {
            return item;
        }

        /**
         * Each call builds a new comment authored by the current user, with empty text, flagged as
         * added and as secure.
         */
        @NotNull
        JSComment createComment() {
            JSComment comment = new JSComment();
            comment.setAuthor(NavigationControler.getInstance().getCurrentUser());

            comment.setTitle(commentTitle);
            comment.setText("");
            comment.setAdded(true);
            comment.secure = true;
            return comment;
        }

        @NotNull
        WorkItemReference createItemReference() {
            // Only the project and id are filled in; the other two reference parts stay null.
            return new WorkItemReference(item.getProjectId(), item.getId(), null, null);
        }

    }

    @SuppressWarnings("restriction")
    protected interface CssBundle extends ClientBundle {
        @ClientBundle.Source("SecureActionsDelegate.css")
        CSS css();
    }

    /**
     * Wraps the single item in a list and uses the list variant.
     */
    public void handle(@NotNull JSWorkItem workitem, @NotNull SecureRunnable callback) {
        ArrayList<JSWorkItem> list = new ArrayList<>();
        list.add(workitem);
        handle(list, callback);
    }

    public void handle(@NotNull List<JSWorkItem> workitems, @NotNull SecureRunnable callback)
    {
        // The references collected for commenting go into a list made here, so this caller never
        // receives them.
        handle(workitems, new StrictListImpl<WorkItemReference>(), callback);
    }

    public void handle(@NotNull List<JSWorkItem> workitems,
                       @NotNull final StrictList<WorkItemReference> securedItemsToComment,
                       @NotNull final SecureRunnable callback) {
        // No commenters means no signature is needed, so the callback runs with false and no
        // dialog is shown.
        final List<Commenter> commenters = createCommenters(workitems);
        if (!commenters.isEmpty()) {

            final SecureActionsDialog dialog = new SecureActionsDialog(UiContextFactory.getInstance(), new Runnable() {

                @Override
                public void run() {
                    // Comments are added before the callback runs, so the callback sees items
                    // already carrying their secure comments.
                    addComments(commenters, securedItemsToComment);
                    callback.run(true);
                }
            });
            dialog.show(null);
        } else {
            callback.run(false);
        }
    }

    public void handleSecureAction(@NotNull JSWorkflowObject wfObject,
                                   @NotNull final SecureRunnable callback) {
        // The decision rests only on the object's status value; approvals are not checked on this
        // path.
        boolean secure = executesSecureAction(wfObject);
        handleSecureAction(secure, callback);
    }

    private void handleSecureAction(boolean secure, @NotNull final SecureRunnable callback) {
        if (secure) {
            // No cancel callback is passed, so cancelling the dialog calls nothing from here.
            handleSecureActionInternal(callback, null);
        } else {
            callback.run(false);
        }
    }

    public void handleSecureActionInternal(@NotNull final SecureRunnable okCallback, @Nullable final IJSCallback cancelCallback) {
        SecureActionsDialog secureActionsDialog = new SecureActionsDialog(UiContextFactory.getInstance(), new Runnable() {

            @Override
            public void run() {
                okCallback.run(true);
            }
        });

        // The dialog's cancel hook is set only when a cancel callback was supplied.
        if (cancelCallback != null) {
            secureActionsDialog.setCancelCallback(new Runnable() {

                @Override
                public void run() {
                    cancelCallback.callBack();
                }
            });
        }
        secureActionsDialog.show(null);
    }


    /**
     * Wraps the server-loaded map in save data and lets the part editor and approvals details fill
     * it. Because data.workItems is the same map object as request.workItems, anything they write
     * to it shows in the returned items; the heading and element-ID maps are discarded. The result
     * follows the map's insertion order.
     */
    private List<JSWorkItem> getWorkItems(@NotNull Request request,
                                          @Nullable MHPEWorkItems mhpe,
                                          @Nullable ApprovalsDetails details) {
        JSModuleHomeSaveData data = new JSModuleHomeSaveData();
        data.workItems = request.workItems;
        data.headings = new LinkedHashMap<>();
        data.wiElementIDs = new LinkedHashMap<>();
        if (mhpe != null) {
            mhpe.fillDataForSave(data);
        }
        if (details != null) {
            details.fillDataForSave(data);
        }
        return new LinkedList<>(request.workItems.values());
    }


    /**
     * Sent to the server by handleForDle with the changed URIs; initialize runs only on the server
     * and fills in the work items for those URIs and the test flag.
     */
    public static class Request implements CanBeInitializedOnServer {
        Set<String> uris;
        LinkedHashMap<JSObjectId, JSWorkItem> workItems;
        boolean runningFromTests;

        private Request() {
        }

        private Request(@NotNull Set<String> uris) {
            this.uris = uris;
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            workItems = transaction.workItems().getWorkItemsForSecureApprovals(uris);
            runningFromTests = CydeviaProperties.RUNNING_FROM_TESTS;
        }

    }

    /**
     * Receives true after the dialog confirms a signature, and false when no signature was needed
     * or when running from tests.
     */
    public interface SecureRunnable {

        void run(boolean secured);
    }

    private void addComments(@NotNull List<Commenter> commenters,
                             @NotNull final StrictList<WorkItemReference> securedItemsToComment) {
        for (Commenter commenter : commenters) {
            JSComment newComment = commenter.createComment();
            JSWorkItem item = commenter.getItem();
            // Comments are stored under the "comments" key; when none exist a new list is made,
            // and setValue stores it back on the item.
            List<JSComment> value = (List<JSComment>) item.getValue("comments");
            if (value == null) {
                value = new ArrayList<>();
            }
            value.add(newComment);
            item.setValue("comments", value);
            String uri = item.getUri();
            // The reference is parsed from the item's URI here, whereas createItemReference uses
            // the item's fields. An item with several commenters is added once per commenter.
            securedItemsToComment.add(new WorkItemReference(JSWorkItem.getProjectIdFromSubteraURI(uri), JSWorkItem.getIDFromSubteraURI(uri), null, null));
        }
    }

    @NotNull
    private List<Commenter> createCommenters(@NotNull List<JSWorkItem> workitems) {
        InitData initData = Workbench.getInstance().getInitData();

        List<Commenter> result = new ArrayList<>();
        // Action commenters come first, then approval commenters, so one item may appear in both
        // groups.
        result.addAll(createActionCommenters(workitems));
        // Approval changes count only when secure approvals are switched on in the init data.
        if (initData.secureApprovals) {
            result.addAll(createApprovalCommenters(workitems));
        }
        return result;
    }

    @NotNull
    private List<Commenter> createActionCommenters(@NotNull List<JSWorkItem> workItems) {
        List<Commenter> result = new ArrayList<>();
        for (JSWorkItem workItem : workItems) {
            if (executesSecureAction(workItem)) {
                result.add(new Commenter(workItem));
            }
        }
        return result;
    }

    /**
     * Returns true only when the status value is a JSWorkflowAction that requires an e-signature;
     * a plain status, a null or any other type gives false.
     */
    public boolean executesSecureAction(@NotNull JSWorkflowObject wfObject) {
        Object status = wfObject.getValue("status");
        if (status instanceof JSWorkflowAction) {
            JSWorkflowAction wfAction = (JSWorkflowAction) status;

            return wfAction.requiresESignature();
        }
        return false;
    }

    @NotNull
    private List<Commenter> createApprovalCommenters(@NotNull List<JSWorkItem> workitems) {
        List<Commenter> result = new ArrayList<>();
        for (Object element : workitems) {
            JSWorkItem workItem = (JSWorkItem) element;
            // Items without an "approvals" value are skipped.
            List<JSApproval> approvals = (List<JSApproval>) workItem.getValue("approvals");
            if (approvals != null) {
                // A commenter is made only for a non-null approval that has a user, is modified,
                // and has a state whose id is not "waiting"; an approval changed back to waiting
                // therefore yields no comment.
                for (JSApproval approval : approvals) {
                    if (approval != null) {
                        if (approval.user != null) {
                            if (approval.isModified()) {
                                if (approval.state != null) {
                                    if (!"waiting".equals(approval.state.id)) {
                                        //we're creating comment only if user actively changes approval
                                        result.add(new Commenter(workItem, getCommentTitle(approval)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @NotNull
    private String getCommentTitle(@NotNull JSApproval approval) {
        // When the approval's user id is set and differs from the logged-in user's id, the
        // on-behalf-of title is used; a null user or id falls through to the standard title.
        if ((approval.user != null) && (approval.user.getId() != null) && !approval.user.getId().equals(Workbench.getInstance().getInitData().user.getId())) {
            String title = Workbench.getInstance().getInitData().secureApprovalsCommentOnBehalfOf;
            String userName = approval.user.getName();
            if (userName == null) {
                userName = approval.user.getUnresolvableLabel();
            }
            // Every occurrence of the placeholder is replaced with the name, or with the
            // unresolvable label when the name is null.
            return title.replace("$otheruser", userName);
        } else {
            return Workbench.getInstance().getInitData().secureApprovalsComment;
        }
    }


    /**
     * Collects changed work item URIs from both sidebars and checks for document-level signing
     * reasons, asks the server for the matching work items, and shows the dialog only if some item
     * or the document itself needs a signature.
     */
    public void handleForDle(@NotNull UiContext context, @NotNull DleModel dleModel, @NotNull final SecureRunnable secureRunnable) {
        final DleSidebarModel sidebarModel = dleModel.getSidebarModel();
        final DleApprovalsSidebar approvalsSidebar = sidebarModel.getApprovalsSidebar();
        final DleWorkItemPropertiesSidebar workItemSidebar = sidebarModel.getWorkItemPropertiesSidebar();

        final List<String> urisFromWorkItemSidebar = getChangedUrisFromWorkItemSidebar(workItemSidebar);
        final List<String> urisFromApprovalsSidebar = getChangedUrisFromApprovalsSidebar(approvalsSidebar);
        // The document itself needs a signature when a verdict is set in the signatures sidebar or
        // its status change requires an e-signature.
        final boolean secureSignatureForDocument = isVerdictSet(sidebarModel) || isSecureWorkflowTransition(sidebarModel);

        // A set is used so a URI changed in both sidebars is requested once.
        final Set<String> changedUris = new HashSet<>();
        changedUris.addAll(urisFromWorkItemSidebar);
        changedUris.addAll(urisFromApprovalsSidebar);

        // With nothing changed and no document-level reason, the server round trip is skipped.
        if (changedUris.isEmpty() && !secureSignatureForDocument) {
            secureRunnable.run(false);
            return;
        }

        // The popup shows the localized saving label while the server call runs.
        SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
        context.service().universalService().initialize(new Request(changedUris), new RPCWidgetCallback<Request>(null, rpcPopupPanel, false) {
            @Override
            public void callback(Request result) {
                // When the server reports it is running from tests, the dialog is skipped and the
                // callback gets false.
                if (result.runningFromTests) {
                    secureRunnable.run(false);
                } else {
                    // The part editor is fetched only when the work item sidebar had changes; the
                    // mediator is cast to ModuleHomeMediatorProxy.
                    final MHPEWorkItems mhpe = !urisFromWorkItemSidebar.isEmpty() ? ((ModuleHomeMediatorProxy) dleModel.getMediator()).getWorkItemsPartEditor() : null;
                    // A non-empty approvals list comes only from
                    // getChangedUrisFromApprovalsSidebar after it found a panel, which is why the
                    // panel is treated as non-null here.
                    final ApprovalsDetails details = !urisFromApprovalsSidebar.isEmpty() ? ObjectUtils.notNull(approvalsSidebar.getPanel()).getApprovalsModel().getDetails() : null;
                    List<JSWorkItem> workItems = getWorkItems(result, mhpe, details);
                    List<Commenter> commenters = createCommenters(workItems);
                    final StrictList<WorkItemReference> itemsToCommentReferences = new StrictListImpl<>();
                    for (Commenter commenter : commenters) {
                        itemsToCommentReferences.add(commenter.createItemReference());
                    }

                    // A document-level reason alone is enough to show the dialog, even when no
                    // work item needs a comment.
                    if (itemsToCommentReferences.isEmpty() && !secureSignatureForDocument) {
                        secureRunnable.run(false);
                    } else {
                        final SecureActionsDialog dialog = new SecureActionsDialog(UiContextFactory.getInstance(), new Runnable() {

                            @Override
                            public void run() {
                                // Unlike handle, no comments are added to items here; the secured
                                // flag and references are passed to the approvals sidebar before
                                // the callback runs.
                                approvalsSidebar.setSecured(true);
                                approvalsSidebar.setSecuredItemsToComment(itemsToCommentReferences);
                                secureRunnable.run(true);
                            }
                        });
                        dialog.show(null);
                    }
                }
            }
        });
    }

    private static boolean isVerdictSet(@NotNull DleSidebarModel sidebarModel) {
        // Reads the verdict flag from the signatures sidebar's model.
        return sidebarModel.getSignaturesSidebar().getModel().isVerdictSet();
    }

    private static boolean isSecureWorkflowTransition(@NotNull DleSidebarModel sidebarModel) {
        DleDocumentPropertiesSidebar documentSidebar = sidebarModel.getDocumentPropertiesSidebar();
        // The changed status value is cast to a workflow action; a null value means the status
        // does not count as a secure transition.
        JSWorkflowAction workflowAction = (JSWorkflowAction) documentSidebar.getChangedFieldValue("status");
        if (workflowAction != null && workflowAction.requiresESignature()) {
            return true;
        }
        return false;
    }


    /**
     * Turns each changed work item reference from the sidebar into its URI, keeping the sidebar's
     * order.
     */
    public List<String> getChangedUrisFromWorkItemSidebar(@NotNull DleWorkItemPropertiesSidebar workItemSidebar) {
        List<String> uris = new ArrayList<>();
        for (WorkItemReference workItemReference : workItemSidebar.getChangedWorkItemIds()) {
            uris.add(JSWorkItem.getSubteraURI(workItemReference));
        }
        return uris;
    }

    /**
     * Returns the details' items for approval only when secured approvals are enabled and required
     * and the panel, model and details all exist; otherwise it returns a new empty list.
     */
    public List<String> getChangedUrisFromApprovalsSidebar(@NotNull DleApprovalsSidebar approvalsSidebar) {
        final ApprovalsPanel panel = approvalsSidebar.getPanel();
        if (approvalsSidebar.isSecuredApprovalsEnabled()
                && panel != null
                && panel.isSecuredApprovalsRequired()
                && panel.getApprovalsModel() != null
                && panel.getApprovalsModel().getDetails() != null) {
            final ApprovalsDetails details = ObjectUtils.notNull(panel).getApprovalsModel().getDetails();
            return details.getItemsForApproval();
        } else {
            return new ArrayList<>();
        }
    }
}
