/*
 * Holds one document's comments state for the sidebar. On the server, initialize loads the
 * document's root comments into rootComments by id and splits them into referenced and
 * unreferenced submodels. On the client, initializeOnClient attaches the DleModel and creates the
 * newComments and removedComments sets, which must exist before any lookup or command uses them.
 * Changes go through undoable commands on the DleModel's command stack. Each command applies its
 * change from its constructor and again on redo, and additions and removals are only tracked in
 * those sets until DleCommentsSaveRequest turns them into persistence work.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentsModel implements CanBeInitializedOnServer {

    public static final String GRID_STYLE = "cydevia-dle-SidebarComments-Grid";

    /**
     * Transient fields are left out of serialization; they are filled in on the client.
     */
    private DocumentReference documentReference;
    private transient DleModel model;
    /**
     * Ids of root comments referenced from the document content. markAsRemoved takes a root id
     * out, and undo puts it back only if it was present.
     */
    StrictHashSet<String> referencedCommentsIds;
    /**
     * Root comments by id, both those loaded in initializeImpl and those added by
     * InsertRootCommand.
     */
    StrictMap<String, DleCommentModel> rootComments;
    DleReferencedCommentsModel referencedComments = new DleReferencedCommentsModel(this);
    DleUnreferencedCommentsModel unreferencedComments = new DleUnreferencedCommentsModel(this);
    private transient DleCommentsView view;
    /**
     * Source of temporary ids for comments created in this session.
     */
    private int newIdCounter;
    transient StrictHashSet<DleCommentModel> newComments;
    transient StrictHashSet<DleCommentModel> removedComments;

    public DleCommentsModel(@NotNull StrictHashSet<String> referencedCommentsIds, @NotNull DocumentReference documentReference) {
        this.referencedCommentsIds = referencedCommentsIds;
        this.documentReference = documentReference;
    }

    private DleCommentsModel() {
    }

    /**
     * Must run before getAddedComment, the verdict lookups or any command, since both sets are
     * null until then.
     */
    public void initializeOnClient(@NotNull DleModel model) {
        this.model = model;
        this.newComments = new StrictHashSet<DleCommentModel>();
        this.removedComments = new StrictHashSet<DleCommentModel>();
    }

    public void setView(@NotNull DleCommentsView view) {
        this.view = view;
    }

    @NotNull
    public DleCommentsView getView() {
        return ObjectUtils.notNull(this.view);
    }

    @Nullable
    public DleCommentModel getCommentById(@NotNull String id) {
        // Looks only among root comments; rootComments is null until initialize has run.
        return rootComments.get(id);
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        transaction.utils().executeWithOptimizations(Optimizations.ALL, new RunnableWithResult<Void>() {

            @Override
            public @Nullable Void run() {
                initializeImpl(transaction);
                return null;
            }

        });
    }

    private void initializeImpl(@NotNull InternalReadOnlyTransaction transaction) {
        InternalDocument document = (InternalDocument) documentReference.getOriginal(transaction);
        rootComments = new StrictMapImpl<String, DleCommentModel>();
        for (DocumentComment comment : document.getRootComments()) {
            // Each loaded comment becomes a root model built without a parent, keyed by its
            // document id.
            rootComments.put(comment.id(), new DleCommentModel(comment.id(), this, null, 0, null).initialize(comment, transaction.context()));
        }
        // The referenced submodel is initialized first; its list of referenced roots tells the
        // unreferenced submodel which roots to leave out.
        StrictListImpl<DleCommentModel> referencedRootComments = referencedComments.initialize();
        unreferencedComments.initialize(referencedRootComments);
    }

    boolean isReferencedComment(@NotNull DleCommentModel comment) {
        // Decided by the root of the comment's thread, so a reply counts as referenced exactly
        // when its root does.
        return referencedCommentsIds.contains(comment.getRootComment().getId());
    }

    /**
     * Decrements before returning: the first call gives "-1", the next "-2", so ids from one model
     * never repeat.
     */
    String createNewId() {
        newIdCounter--;
        return String.valueOf(newIdCounter);
    }

    void insertComment(@Nullable SharedSignatureData signatureData) {
        model.getCommandStack().executeHybridCommand(new InsertCommentCommand(this, signatureData));
    }

    void highlightComment(@NotNull DleCommentModel comment, @Nullable SharedSignatureData signatureData) {
        model.getCommandStack().registerCommand(new HighlightCommand(comment, signatureData));
    }

    /**
     * Only signatures with a verdict are matched. The scan over newComments returns the first
     * comment whose own signature data has a verdict and the same workflow action id, skipping
     * comments already marked removed.
     */
    @Nullable
    DleCommentModel getAddedComment(@Nullable SharedSignatureData signatureData) {
        if (null != signatureData && signatureData.getVerdict() != null) {
            String workflowActionId = signatureData.getWorkflowActionId();
            for (DleCommentModel comment : newComments) {
                SharedSignatureData commentSignatureData = comment.getSignatureData();
                if (commentSignatureData != null &&  commentSignatureData.getVerdict() != null && ObjectUtils.areEqual(commentSignatureData.getWorkflowActionId(), workflowActionId)) {
                    if(!this.removedComments.contains(comment)) {
                        return comment;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    List<DleCommentModel> getUnresolvedVerdictComments(@Nullable SharedSignatureData signatureData, @Nullable String authorId) {
        if (null != signatureData && signatureData.getVerdict() != null) {
            String workflowActionId = signatureData.getWorkflowActionId();
            List<DleCommentModel> comments = new ArrayList<DleCommentModel>();
            for (DleCommentModel comment : referencedComments.getVerdictComments()) {
                SharedSignatureData commentSignatureData = comment.getSignatureData();
                if (commentSignatureData != null && commentSignatureData.getVerdict() != null && ObjectUtils.areEqual(commentSignatureData.getWorkflowActionId(), workflowActionId)) {
                    String commentAuthorId = comment.getAuthorId();
                    if (!this.removedComments.contains(comment) && !comment.isResolvedComment() //
                            && !comment.isNew() && commentAuthorId != null && commentAuthorId.equals(authorId)) {
                        comments.add(comment);
                    }
                }
            }
            return comments;
        }
        return null;
    }

    @Nullable
    DleCommentModel getActualVerdictComment(@Nullable SharedSignatureData signatureData, @Nullable String authorId) {
        if (null != signatureData && signatureData.getVerdict() != null) {
            String workflowActionId = signatureData.getWorkflowActionId();
            DleCommentModel lastComment = null;
            for (DleCommentModel comment : referencedComments.getVerdictComments()) {
                SharedSignatureData commentSignatureData = comment.getSignatureData();
                if (commentSignatureData != null && commentSignatureData.getVerdict() != null && ObjectUtils.areEqual(commentSignatureData.getWorkflowActionId(), workflowActionId)) {
                    String commentAuthorId = comment.getAuthorId();
                    if (!this.removedComments.contains(comment) && !comment.isResolvedComment()//
                            && commentAuthorId != null && commentAuthorId.equals(authorId)) {
                        lastComment = comment;
                    }
                }
            }
            return lastComment;
        }
        return null;
    }

    @NotNull
    CommonUndoableCommand insertComment(@NotNull DleCommentModel comment) {
        return comment.getParent() == null ? new InsertRootCommand(comment) : new InsertCommand(comment);
    }

    void reply(@NotNull DleCommentModel parentComment) {
        model.getCommandStack().executeHybridCommand(new ReplyToCommentCommand(this, parentComment));
    }

    /**
     * Root removals go through executeHybridCommand, child removals are only registered as
     * commands.
     */
    void remove(@NotNull DleCommentModel comment) {
        CommandStackFacade commandStack = model.getCommandStack();
        if (comment.getParent() == null) {
            commandStack.executeHybridCommand(new RemoveRootCommentCommand(this, comment));
        } else {
            commandStack.registerCommand(new RemoveChildCommentCommand(this, comment));
        }
    }

    @NotNull
    CommonUndoableCommand markAsRemoved(@NotNull final DleCommentModel comment) {
        return new CommonUndoableCommand() {

            /* Only for root comments */
            private boolean wasReferenced;

            {
                execute();
            }

            private void execute() {
                if (comment.getParent() == null) {
                    wasReferenced = referencedCommentsIds.remove(comment.getId());
                }
                removedComments.add(comment);
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                removedComments.remove(comment);
                if (wasReferenced) {
                    referencedCommentsIds.add(comment.getId());
                }
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                execute();
            }

        };
    }

    @NotNull
    CommonUndoableCommand markUnreferencedAsRemoved(@NotNull final ImmutableStrictList<DleCommentModel> unreferencedRootComments) {
        return new CommonUndoableCommand() {

            {
                execute();
            }

            private void execute() {
                removedComments.addAll(unreferencedRootComments);
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                removedComments.removeAll(unreferencedRootComments);
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                execute();
            }

        };
    }

    /**
     * Sets a comment's signature data and highlights it in the view. The previous signature data
     * is captured before execute runs, so undo can restore it. Subclasses override execute; it
     * runs from this constructor after comment is assigned, so the overrides can use it.
     */
    private class HighlightCommand implements CommonUndoableCommand {

        protected final DleCommentModel comment;
        protected final SharedSignatureData signatureData;
        protected final SharedSignatureData prevSignatureData;

        private HighlightCommand(@NotNull DleCommentModel comment, @Nullable SharedSignatureData signatureData) {
            this.comment = comment;
            this.signatureData = signatureData;
            this.prevSignatureData = comment.getSignatureData();
            execute();
        }

        /**
         * The view may be unset, so highlighting is skipped when it is null.
         */
        protected void execute() {
            comment.setSignatureData(signatureData);
            if (view != null) {
                view.handleClickOnGrid(comment);
            }
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            comment.setSignatureData(prevSignatureData);
            if (view != null) {
                view.resetLastHighlighted(comment);
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts eventContext) {
            execute();
        }

    }

    /**
     * Passes the comment's own signature data, so the inherited step only highlights and leaves
     * the data as it was. Undo removes the comment from newComments before the base undo.
     */
    private class InsertCommand extends HighlightCommand {

        private InsertCommand(@NotNull DleCommentModel comment) {
            super(comment, comment.getSignatureData());
        }

        @Override
        protected void execute() {
            newComments.add(comment);
            super.execute();
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            newComments.remove(comment);
            super.undo(context);
        }

    }

    /**
     * Also registers the comment in rootComments by id, so getCommentById and the save request's
     * root scan can find it.
     */
    private class InsertRootCommand extends InsertCommand {

        private InsertRootCommand(@NotNull DleCommentModel comment) {
            super(comment);
        }

        @Override
        protected void execute() {
            rootComments.put(comment.getId(), comment);
            super.execute();
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            rootComments.remove(comment.getId());
            super.undo(context);
        }

    }

    @NotNull
    public DleModel getDleModel() {
        return model;
    }

}
