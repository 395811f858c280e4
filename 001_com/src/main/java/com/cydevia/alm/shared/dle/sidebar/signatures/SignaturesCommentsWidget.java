/*
 * Embeds the comments section of the signatures sidebar, built around a comments controller that
 * is fetched asynchronously. getUiProxy builds a dock layout with a button strip on top and an
 * RPC-aware panel in the center, then calls fillContent to request the controller from the sidebar
 * model. When the callback runs inside the DLE model's normal event context, the controller is
 * stored, its add button and content are installed, and the sidebar header's options menu is
 * refreshed. Until then the controller field is null, and every delegating method does nothing or
 * returns false, null or an empty list.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentModel;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentsController;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesCommentsWidget {

    /**
     * Stays null until the callback in fillContent runs, which is why every method that uses it
     * checks for null first.
     */
    private DleCommentsController commentsController;
    @NotNull
    private final DleSignaturesSidebar sidebar;

    @NotNull
    private final UiContext context;
    /**
     * Null until getUiProxy runs; it is then passed to the controller request and filled by the
     * callback.
     */
    private SharedRpcAwarePanel rpcPanel;

    SignaturesCommentsWidget(@NotNull DleSignaturesSidebar sidebar, @NotNull UiContext context) {
        this.sidebar = sidebar;
        this.context = context;
    }

    @NotNull
    private DleSignaturesSidebar getSidebar() {
        return sidebar;
    }

    /**
     * Returns false in every case, whatever the controller holds.
     */
    public boolean isChanged() {
        return false;
    }

    /**
     * Builds a request only when a controller has loaded here and the comments sidebar has no
     * controller of its own; in every other case it returns null.
     */
    @Nullable
    public DleSubSaveRequest createSaveRequest() {
        // if commentsSidebar is proceeded its createSaveRequest will be called, there will be no duplicates
        return commentsController != null && getSidebar().getSidebarModel().getCommentsSidebar().getCommentsController() == null ? commentsController.createSaveRequest() : null;
    }

    /**
     * Each call builds a new widget tree and starts a new controller request. rpcPanel must be
     * created before fillContent, because it is passed to the RPC call and the callback writes
     * into it. The north strip is 56 units high.
     */
    @NotNull
    public SharedWidget<?> getUiProxy() {
        SharedDockLayoutPanel panel = context.create().composite().dockLayoutPanel();
        SharedPanel buttonPanel = context.create().composite().horizontalPanel().horizontalAlignment().center()
                .setStylePrimaryName("cydevia-SignaturePanel-commentButtonPanel")
                .addStyleName("cydevia-dle-SidebarSignatures-CommentSectionTop");
        panel.addNorth(buttonPanel, 56);
        rpcPanel = context.create().composite().rpcAwarePanel();
        panel.setCenter(rpcPanel);
        fillContent(buttonPanel);
        return panel;
    }

    /**
     * Does nothing before getUiProxy has run or before the controller has arrived. Unlike
     * fillContent, it requires a header through ObjectUtils.notNull instead of skipping a missing
     * one.
     */
    void updateContent() {
        if (rpcPanel != null && commentsController != null) {
            rpcPanel.setContent(commentsController.getUiProxy(getSidebar().getSignatureTargetStatus()));

            ObjectUtils.notNull(getSidebar().getHeader()).setOptionsMenuItems(getHeaderMenuItems());
        }

    }

    /**
     * The RPC result is applied inside the DLE model's normal execution context, so the controller
     * field and the widgets change inside a DleEventContext. Each call adds one more add button to
     * the given buttonPanel.
     */
    private void fillContent(@NotNull final SharedPanel buttonPanel) {
        getSidebar().getSidebarModel().getCommentsController(new RPCCallback<DleCommentsController>() {
            @Override
            public void callback(final DleCommentsController result) {
                getSidebar().getSidebarModel().getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext eventContext) {
                        commentsController = result;
                        buttonPanel.add(commentsController.getAddButtonForSignaturesComments());
                        rpcPanel.setContent(commentsController.getUiProxy(getSidebar().getSignatureTargetStatus()));

                        SidebarPanelHeader header = getSidebar().getHeader();
                        if (header != null) {
                            header.setOptionsMenuItems(getHeaderMenuItems());
                        }
                    }
                });
            }
        }, rpcPanel);
    }

    @Nullable DleCommentsController getCommentsController() {
        return commentsController;
    }

    /**
     * With no controller loaded, it returns a new empty list, so the header gets no options
     * instead of null.
     */
    @NotNull
    public StrictList<SharedMenuItem> getHeaderMenuItems() {
        return commentsController != null ? commentsController.getHeaderMenuItems() : new StrictListImpl<SharedMenuItem>();
    }

    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        if (commentsController != null) {
            commentsController.updateForChangedSelection(eventContext);
        }

    }

    /**
     * Returns true only if a controller is loaded and the marker belongs to a signature comment
     * for the current target workflow status; only then is the click forwarded.
     */
    public boolean handleClickOnCommentMarker(@NotNull String elementId) {
        if (commentsController != null && isSignatureCommentFromCurrentContext(elementId)) {
            commentsController.handleClickOnCommentMarker(elementId);
            return true;
        }
        return false;
    }

    /**
     * Turns the marker element id into a comment id and asks the controller. It relies on the
     * controller being non-null, which handleClickOnCommentMarker checks before calling this.
     */
    private boolean isSignatureCommentFromCurrentContext(@NotNull String elementId) {
        String id = RichTextCommentMarker.getCommentIdFromElementId(elementId);
        return commentsController.isSignatureCommentForContext(id, sidebar.getModel().getTargetWorkflowStatus());
    }
    
    public void insertComment(@Nullable SharedSignatureData data) {
        if (commentsController != null) {
            commentsController.insertComment(data);
        }
    }

    public void onResolvedCommentsSwitched() {
        if (commentsController != null) {
            commentsController.onResolvedCommentsSwitched(context);
        }
    }

    public void removeAddedComment(@Nullable SharedSignatureData data) {
        if (commentsController != null) {
            commentsController.removeAddedComment(data);
        }
    }

    /**
     * Returns false while the controller has not loaded, the same answer as for a comment that is
     * not filled.
     */
    public boolean hasFilledAddedComment(@Nullable SharedSignatureData data) {
        if (commentsController != null) {
            return commentsController.hasFilledAddedComment(data);
        }
        return false;
    }

    /**
     * Returns null while no controller is loaded, so callers cannot tell that case apart from a
     * null answer by the controller.
     */
    public @Nullable List<DleCommentModel> getUnresolvedVerdictComments(@Nullable SharedSignatureData data, @Nullable String authorId) {
        if (commentsController != null) {
            return commentsController.getUnresolvedVerdictComments(data, authorId);
        }
        return null;
    }

    /**
     * Returns null both when no controller is loaded and when the controller finds no comment.
     */
    public @Nullable DleCommentModel getActualVerdictComment(@Nullable SharedSignatureData data, @Nullable String authorId) {
        if (commentsController != null) {
            return commentsController.getActualVerdictComment(data, authorId);
        }
        return null;
    }

}
