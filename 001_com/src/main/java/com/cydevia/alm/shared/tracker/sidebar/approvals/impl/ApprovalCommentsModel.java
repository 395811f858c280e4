/*
 * Owns the root approval comments of one work item and acts on that item's approvals model.
 * Creating, replying to and removing comments updates the comment tree, the comments view and the
 * approvals details, then fires change events on the approvals model. cleanUp drops unsaved blank
 * comments, and updateComments copies unsaved text from the text areas into the comment data. The
 * approvals model and view are transient, so the methods that use them work only after the
 * constructor with the model has run and the view has been created.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ApprovalCommentsModel implements CanBeInitializedOnServer, HasUiProxy, IsSerializable, Serializable {

    private String wiUri;

    List<ApprovalCommentModel> rootComments = new ArrayList<ApprovalCommentModel>();

    transient ApprovalsCommentsView view;
    
    private transient ApprovalsModel approvalsModel;
    
    /**
     * No-argument constructor used when the object is serialized, and it leaves wiUri and
     * approvalsModel unset.
     */
    public ApprovalCommentsModel() {
    }

    public ApprovalCommentsModel(String currentUri, ApprovalsModel approvalsModel) {
        this.approvalsModel = approvalsModel; 
        this.wiUri = currentUri;
    }

    public void commentDeleted() {
        approvalsModel.fireDecorationChanged(Collections.singleton(getWiUri()));
        approvalsModel.fireChanged();
    }
    
    public void addRootComment(ApprovalCommentModel comment) {
        this.rootComments.add(comment);
        // Links the root back to this model, which is how every reply in its tree reaches the work
        // item URI and approvals model.
        comment.setCommentsModel(this);
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (view == null) {
            view = new ApprovalsCommentsView(this, context);
        }
        return view.getPanel();
    }

    void handleClickOnGrid(@NotNull final ApprovalCommentModel comment) {
        view.handleClickOnGrid(comment);
    }

    public ApprovalsCommentsView getView() {
        return view;
    }

    void highlightComment(ApprovalCommentModel comment) {
        view.highlightComment(comment);
    }

    public List<ApprovalCommentModel> getRootComments() {
        // An empty list is returned as null, so callers must check for null rather than for empty.
        if (rootComments == null || rootComments.isEmpty()) {
            return null;
        }
        return rootComments;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
    }

    public void createReplyFor(ApprovalCommentModel model) {
        ApprovalCommentModel newModel = model.createChildComment();
        // A null result means the comment already has a pending reply, and in that case nothing is
        // registered.
        if (newModel != null) { 
            approvalsModel.getDetails().addComment(Collections.singleton(wiUri), newModel);
            approvalsModel.fireChanged();
            ApprovalCommentModel rootModel = model.getRootComment();
            // A new reply reopens the whole thread, even when the reply is to a nested comment.
            rootModel.doReopen();
            rootModel.triggerResolveCleanup(false);

            highlightComment(newModel);
        }
    }

    public void removeComment(ApprovalCommentModel model) {
        ApprovalCommentModel parentComment = model.getParentComment();
        // A reply is detached from its parent comment, which also removes its grid row, while a
        // root is taken out of the root list.
        if (parentComment != null) {
            parentComment.removeChild(model);
        } else {
            rootComments.remove(model);
        }
        view.removeCommentFromView(model);
        approvalsModel.getDetails().removeComment(getWiUri(), model);
    }

    public ApprovalCommentModel createComment() {
        ApprovalCommentModel newModel = createRootComment();
        approvalsModel.getDetails().addComment(Collections.singleton(wiUri), newModel);
        approvalsModel.fireChanged();
        return newModel;
    }

    public ApprovalCommentModel getNewRootComment() {
        for (ApprovalCommentModel model : rootComments) {
            if (model.isNew()) {
                return model;
            }
        }
        return null;
    }

    /**
     * Registers the new unsaved root with this model and adds it to the view only if the view
     * already exists.
     */
    private ApprovalCommentModel createRootComment() {
        ApprovalCommentModel newModel = new ApprovalCommentModel();
        newModel.setCommentsModel(this);
        newModel.setNew(true);
        this.rootComments.add(newModel);
        if (view != null) {
            view.addCommentToView(newModel);
        }
        return newModel;
    }

    public ApprovalsModel getApprovalsModel() {
        return approvalsModel;
    }
    
    public String getWiUri() {
        return wiUri;
    }

    public boolean cleanUp() {
        // Only blank unsaved comments are removed. The return value tells whether anything changed
        // and the view was updated.
        Collection<ApprovalCommentModel> newEmptyComments = collectNewComments(true);
        if (!newEmptyComments.isEmpty()) {
            for (ApprovalCommentModel newEmptyModel : newEmptyComments) {
                removeComment(newEmptyModel);
            }
            view.update();
            return true;
        }
        return false;
    }

    private Collection<ApprovalCommentModel> collectNewComments(boolean empty) {
        Collection<ApprovalCommentModel> newComments = new ArrayList<>();
        for (ApprovalCommentModel model : this.rootComments) {
            if (model.isNew() && empty == model.isEmpty()) {
                newComments.add(model);
            }
            model.collectNewComments(newComments, empty);
        }
        return newComments;
    }

    public boolean canDisplayResolvedComments() {
        return approvalsModel.canDisplayResolvedComments();
    }

	public void updateComments() {
		// Stores the typed text of each unsaved non-empty comment, so getCommentText still returns
		// it after the view is gone.
		Collection<ApprovalCommentModel> newComments = collectNewComments(false);
		for (ApprovalCommentModel commMod : newComments) {
			commMod.getData().setNewCommentText(commMod.getView().getTextAreaValue());
		}
	}
}
