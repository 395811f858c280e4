/*
 * Holds one sidebar comment of a document as a node in a tree: each model knows its parent, its
 * nesting level and its child models, and root comments carry the resolved flag and signature data
 * that their replies defer to. initialize copies a DocumentComment and its whole reply subtree
 * into models and pre-renders the body, footer and optional signature icon as HTML. Until then the
 * model counts as uninitialized. A view is created lazily by getUiProxy and refreshed through
 * refreshThread when data changes. On save, createSaveRequest turns a newly typed comment or a
 * changed resolved flag into a serializable request whose persist method writes to the document
 * within the persist context's transaction.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.model.document.internal.DocumentCommentCreator;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.document.internal.UpdatableDocumentComment;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentModel implements HasUiProxy, IsSerializable, Serializable
{
    /**
     * Epoch fallback for comments without a creation date, so getNewestChildDate never compares
     * against null and undated comments count as the oldest.
     */
    private static final Date DEFAULT_DATE = new Date(0);

    private String id;
    DleCommentsModel commentsModel;
    private DleCommentModel parent;
    /**
     * Nesting depth passed in by the creator: initialize gives each reply its parent's level plus
     * one, and the view turns it into a "level-N" style name.
     */
    int level;

    /**
     * Pre-rendered comment HTML; non-null exactly when initialize has run, which is what
     * isInitialized tests.
     */
    private String html;
    Date created;

    private WorkItemReference referredWorkItem;

    /**
     * Null until initialize runs, so addChild and insertChild need an initialized model, while the
     * traversal methods treat null as no children.
     */
    private StrictListImpl<DleCommentModel> childComments;

    boolean resolved;
    /**
     * Snapshot of the resolved flag taken in initialize; createSaveRequest compares it with
     * resolved to decide whether a resolve request is needed.
     */
    private boolean resolvedOriginal;

    /**
     * Pre-order positions in the flattened comment list, written by
     * addRecursivelyToAndSetLastKnownIndex, one field for each ordering.
     */
    int lastKnownIndex;
    int lastKnownIndexByTime;

    /**
     * Built lazily by getUiProxy and not serialized; while it is null, isNew and hasText return
     * false and refresh and focus calls do nothing.
     */
    transient DleCommentView view;
    private boolean canResolveComment;

    private SharedSignatureData signatureData;

    @Nullable
    private String authorId;

    public DleCommentModel(@NotNull String id, @NotNull DleCommentsModel commentsModel, @Nullable DleCommentModel parent, int level, @Nullable SharedSignatureData signatureData)
    {
        this.id = id;
        this.commentsModel = commentsModel;
        this.parent = parent;
        this.level = level;
        this.signatureData = signatureData;
    }

    private DleCommentModel()
    {
        // for serialization
    }

    @Override
    public int hashCode()
    {
        // Equality and hash rest on the id alone, so two model objects with the same id are
        // treated as the same comment.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof DleCommentModel)
        {
            DleCommentModel other = (DleCommentModel) obj;
            // A model with a null id equals only itself, since the identity check above runs
            // first.
            if (id == null || !id.equals(other.id))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public void setSignatureData(@Nullable SharedSignatureData signatureData)
    {
        this.signatureData = signatureData;
        // The view styles depend on signature data, so the views of this comment and all its
        // replies are rebuilt.
        refreshThread();
    }

    @NotNull
    public String getId()
    {
        return id;
    }

    public boolean wasResolvedInitially()
    {
        return resolvedOriginal;
    }

    /**
     * @return whether this comment or its root comment is resolved by some user.
     */
    public boolean isResolvedComment()
    {
        if (isRootComment())
        {
            return resolved;
        }
        else
        {
            return getRootComment().isResolvedComment();
        }
    }

    /**
     * @return whether this comment or its root comment is signature or verdict comment
     */
    public boolean isSignatureComment()
    {
        if (isRootComment())
        {
            return getSignatureData() != null;
        }
        else
        {
            return getRootComment().isSignatureComment();
        }
    }

    /**
     * @return whether the root comment of this comment has a verdict
     */
    public boolean isVerdictComment()
    {
        // Replies use the root's signature data: a reply under a root whose data has a verdict
        // reports true, and without signature data the result is false.
        SharedSignatureData signatureData = isRootComment() ? getSignatureData() : getRootComment().getSignatureData();
        return signatureData != null ? signatureData.getVerdict() != null : false;
    }

    /**
     * @return comment signature data which corresponds to all the comment.
     */
    @Nullable
    public SharedSignatureData getSignatureData()
    {
        return signatureData;
    }

    @Nullable
    public SharedItemImplWithId getSignatureTargetStatus()
    {
        if (isRootComment())
        {
            return (signatureData != null) ? signatureData.getTargetStatus() : null;
        }
        else
        {
            return getRootComment().getSignatureTargetStatus();
        }
    }

    public boolean isRootComment()
    {
        return parent == null;
    }

    boolean isInitialized()
    {
        return html != null;
    }

    @NotNull
    String getContent()
    {
        return html != null ? html : "";
    }

    @Nullable
    public DleCommentModel getParent()
    {
        return parent;
    }

    @NotNull
    public StrictList<DleCommentModel> getChildComments()
    {
        if (childComments != null)
        {
            return childComments;
        }
        else
        {
            // An uninitialized model returns a fresh empty list, so adding to the returned list
            // does not change the model.
            return new StrictListImpl<DleCommentModel>();
        }
    }

    /**
     * @return index in list of children of parent comment
     */
    int removeFromParent()
    {
        // Precondition: the comment has a parent whose child list was initialized; the returned
        // index lets insertChild put the comment back at the same place.
        int index = parent.childComments.indexOf(this);
        parent.childComments.remove(index);
        return index;
    }

    void addChild(@NotNull DleCommentModel comment)
    {
        childComments.add(comment);
    }

    void insertChild(int index, @NotNull DleCommentModel child)
    {
        childComments.add(index, child);
    }

    @NotNull
    DleCommentModel getRootComment()
    {
        if (parent != null)
        {
            return parent.getRootComment();
        }
        else
        {
            return this;
        }
    }

    /**
     * Replies share the root's marker id, so every comment in a thread maps to the same element in
     * the document content.
     */
    String getMarkerElementId()
    {
        return "cydevia-comment:" + getRootComment().getId();
    }

    @Nullable
    public WorkItemReference getReferredWorkItem()
    {
        return referredWorkItem;
    }

    public void setReferredWorkItem(@Nullable WorkItemReference referredWorkItem)
    {
        this.referredWorkItem = referredWorkItem;
    }

    @NotNull
    DleCommentModel initialize(@NotNull DocumentComment comment, @NotNull UiContext context)
    {
        html = renderHtml(comment, context);
        authorId = comment.getAuthorId();
        WorkItem referredWorkItem = comment.getReferredWorkItem();
        this.referredWorkItem = referredWorkItem != null ? referredWorkItem.getReference() : null;
        created = comment.getCreated();
        // Both fields start equal, so a freshly loaded comment produces no resolve request until
        // resolved is changed.
        resolved = resolvedOriginal = comment.isResolvedComment();
        signatureData = comment.getSignatureData();
        childComments = new StrictListImpl<DleCommentModel>();
        // Builds the reply subtree depth-first; each child starts with null signature data, which
        // its own initialize then fills from the document.
        for (DocumentComment childComment : comment.getChildComments())
        {
            DleCommentModel childModel = new DleCommentModel(childComment.id(), commentsModel, this, level + 1, null);
            childModel.initialize(childComment, context);
            childComments.add(childModel);
        }
        canResolveComment = comment.canResolve();
        return this;
    }

    @NotNull
    private String renderHtml(@NotNull DocumentComment comment, @NotNull UiContext context)
    {
        // The markup is the comment text, a line break, then a one-row table: a footer cell with
        // the formatted date and author name, and a second cell with the signature icon only when
        // signature data exists.
        HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragmentBuilder.html(comment.getHtmlText());
        fragmentBuilder.tag().br();

        HtmlTagBuilder table = fragmentBuilder.tag().table();
        HtmlTagBuilder row = table.append().tag().tr();
        HtmlTagBuilder tdFooter = row.append().tag().td();
        tdFooter.attributes().className("cydevia-dle-SidebarComment-Footer-td");
        HtmlTagBuilder span = tdFooter.append().tag().span();
        span.attributes().className("cydevia-dle-SidebarComment-Footer");
        span.attributes().title(getAuthorTooltip(comment));
        String formattedDate = context.localization().formatDateAndTime(comment.getCreated());
        span.append().text(context.localization().getString("richtext.sidebar.comments.byNew", formattedDate, comment.getAuthorName()));

        SharedSignatureData signatureData = comment.getSignatureData();
        if (signatureData != null)
        {
            HtmlTagBuilder tdSignatureIcon = row.append().tag().td();
            tdSignatureIcon.attributes().className("cydevia-dle-SidebarComment-signature-td");
            HtmlTagBuilder signatureIcon = tdSignatureIcon.append().tag().img();
            // The build id is appended as a query parameter to the icon URL, so the icon URL
            // changes with each build id.
            signatureIcon.attributes().className("cydevia-dle-SidebarComment-signature")
                                      .src(HtmlLinkFactory.fromEncodedRelativeUrl(signatureData.getIcon() + "?buildId=" + context.buildId()));
            signatureIcon.attributes().title(getTooltip(signatureData.getVerdict(), comment, context));
        }

        fragmentBuilder.finished();
        return builder.toString();
    }

    @Nullable
    private static String getTooltip( @Nullable SharedItemImplWithId verdict, @NotNull DocumentComment comment, @NotNull UiContext context)
    {
        // Without a workflow action label there is no tooltip at all. Otherwise the verdict id
        // picks the text: "signed" and "declined" each have a variant with and without the signer
        // role, and any other id or a null verdict gets the pending text.
        String workflowActionLabel = comment.getWorkflowActionLabel();
        if (workflowActionLabel == null)
        {
            return null;
        }
        String signerRole = comment.getSignerRole();
        if (verdict != null)
        {
            switch (verdict.getId())
            {
                case "signed":
                if (signerRole != null)
                {
                    return context.localization().getString("signatures.sidebar.verdictIcon.signed.tooltip", workflowActionLabel, signerRole);
                }
                else
                {
                    return context.localization().getString("signatures.sidebar.verdictIcon.signed.noRole.tooltip", workflowActionLabel);
                }

                case "declined":
                if (signerRole != null)
                {
                    return context.localization().getString("signatures.sidebar.verdictIcon.declined.tooltip", workflowActionLabel, signerRole);
                }
                else
                {
                    return context.localization().getString("signatures.sidebar.verdictIcon.declined.noRole.tooltip", workflowActionLabel);
                }

                default:    // Pending actions (no verdict)
                break;
            }
        }
        return context.localization().getString("signatures.sidebar.verdictIcon.pending.tooltip", workflowActionLabel);
    }

    @Override
    @NotNull
    public SharedWidget< ? > getUiProxy(@NotNull UiContext context)
    {
        // The view is created once and reused, so repeated calls return the same panel.
        if (view == null)
        {
            view = new DleCommentView(this, context);
        }
        return view.getPanel();
    }

    void addRecursivelyTo(@NotNull StrictListImpl<DleCommentModel> flattenedComments)
    {
        flattenedComments.add(this);
        if (childComments != null)
        {
            for (DleCommentModel child : childComments)
            {
                child.addRecursivelyTo(flattenedComments);
            }
        }
    }

    /**
     * Records each node's pre-order position before adding it. Example: starting with an empty
     * list, a root whose second reply has one reply of its own gets 0, its first reply 1, its
     * second reply 2 and that reply's reply 3.
     */
    void addRecursivelyToAndSetLastKnownIndex(@NotNull StrictListImpl<DleCommentModel> flattenedComments, boolean byTime)
    {
        if (byTime)
        {
            lastKnownIndexByTime = flattenedComments.size();
        }
        else
        {
            lastKnownIndex = flattenedComments.size();
        }
        flattenedComments.add(this);
        if (childComments != null)
        {
            for (DleCommentModel child : childComments)
            {
                child.addRecursivelyToAndSetLastKnownIndex(flattenedComments, byTime);
            }
        }
    }

    @NotNull
    DleCommentModel getLastDeepChild()
    {
        if (childComments == null || childComments.isEmpty())
        {
            return this;
        }

        // Follows the last child at each level, giving the comment that sits last in the thread's
        // pre-order flattening.
        return childComments.getLast().getLastDeepChild();
    }

    @NotNull
    Date getNewestChildDate()
    {
        // Returns the latest creation date in the whole subtree. Example: a root created at 10:00
        // with a reply at 11:00 and a reply to that without a date yields 11:00, because the
        // undated one counts as the epoch.
        Date result = created;
        if (result == null)
        {
            result = DEFAULT_DATE;
        }

        if (childComments != null)
        {
            for (DleCommentModel child : childComments)
            {
                Date latestChildDate = child.getNewestChildDate();
                if (result.compareTo(latestChildDate) < 0)
                {
                    result = latestChildDate;
                }
            }
        }

        return result;
    }

    boolean isNew()
    {
        return view != null && view.isNew();
    }

    @Nullable
    DleSubSaveRequest createSaveRequest()
    {
        // A new comment always yields a create request, even if resolved changed too; otherwise
        // only a root whose resolved flag differs from the loaded value yields a resolve request,
        // and all other cases yield null.
        if (isNew())
        {
            String parentId = parent != null ? parent.getId() : null;
            return new CommentCreateRequest(id, view.getTextAreaValue(),  parentId, referredWorkItem, signatureData);
        }
        if (isRootComment() && resolved != resolvedOriginal)
        {
            return new CommentResolveRequest(id, resolved);
        }
        return null;
    }

    /**
     * Saved request that sets a comment's resolved flag, looked up by id in the current document.
     */
    public static class CommentResolveRequest extends DleSubSaveRequest
    {
        private String id;
        private boolean resolved;

        private CommentResolveRequest()
        {
            // for serialization
        }

        protected CommentResolveRequest(@NotNull String id, boolean resolved)
        {
            super();
            this.id = id;
            this.resolved = resolved;
        }

        @Override
        public void persist(@NotNull DlePersistContext persistContext)
        {
            InternalUpdatableDocument currentDocument = persistContext.getCurrentDocument();
            DocumentComment comment = currentDocument.getCommentById(id);
            // A comment no longer in the document is skipped, and the comment is saved only when
            // its stored flag actually differs.
            if (comment != null)
            {
                UpdatableDocumentComment updatableComment = comment.getUpdatable(persistContext.getTransaction());
                if (updatableComment.isResolvedComment() != resolved)
                {
                    updatableComment.setResolvedComment(resolved);
                    updatableComment.save();
                }
            }
        }
    }

    /**
     * Saved request that creates a comment from typed plain text, as a reply or as a top-level
     * comment.
     */
    public static class CommentCreateRequest extends DleSubSaveRequest
    {
        private String id;
        private String parentId;
        private String plainText;
        private WorkItemReference referredWorkItem;
        private SharedSignatureData signatureData;

        private CommentCreateRequest()
        {
            // for serialization
        }

        protected CommentCreateRequest(@NotNull String id, @Nullable String plainText, @Nullable String parentId, @NotNull WorkItemReference referredWorkItem, @Nullable SharedSignatureData signatureData)
        {
            super();
            this.id = id;
            this.parentId = parentId;
            this.plainText = plainText;
            this.referredWorkItem = referredWorkItem;
            this.signatureData = signatureData;
        }

        @Override
        public void persist(@NotNull DlePersistContext persistContext)
        {
            // Blank or whitespace-only text creates nothing.
            if (StringUtils.isEmptyTrimmed(plainText))
            {
                return;
            }

            InternalUpdatableDocument currentDocument = persistContext.getCurrentDocument();
            // A reply whose parent cannot be found falls through and is created as a top-level
            // comment.
            if (parentId != null)
            {
                DocumentComment parentComment = currentDocument.getCommentById(parentId);
                if (parentComment != null)
                {
                    create(parentComment.getUpdatable(persistContext.getTransaction()).createChildComment(false), persistContext);
                    return;
                }
            }

            create(currentDocument.createComment(), persistContext);
        }

        private void create(@NotNull DocumentCommentCreator commentCreator, @NotNull DlePersistContext persistContext)
        {
            commentCreator.setPlainText(plainText);
            UpdatableDocumentComment comment = commentCreator.finished();
            if (referredWorkItem != null)
            {
                comment.setReferredWorkItem(referredWorkItem.getOriginal(persistContext.getTransaction()));
            }
            if (signatureData != null)
            {
                comment.setSignatureData(signatureData);
            }
            comment.save();
            // Reports the client-side id together with the id the document assigned, so the
            // persist context can relate the two.
            persistContext.commentCreated(id, comment.id());
        }
    }

    @NotNull
    public DleModel getDleModel()
    {
        return commentsModel.getDleModel();
    }

    @Override
    public String toString()
    {
        return "DleCommentModel " + id;
    }

    void refreshThread()
    {
        if (view != null)
        {
            view.refresh();
        }
        if (childComments != null)
        {
            for (DleCommentModel model : childComments)
            {
                model.refreshThread();
            }
        }
    }

    void setFocus(boolean focused)
    {
        if (view != null)
        {
            view.setFocus(focused);
        }
    }

    public void resolve(boolean resolve)
    {
        // Runs through the command stack rather than setting the flag directly;
        // createResolveCommand throws for replies, so this is only valid on root comments.
        commentsModel.getDleModel().getCommandStack().executeHybridCommand(createResolveCommand(resolve));
    }

    ResolveCommentCommand createResolveCommand(boolean resolve)
    {
        if (!isRootComment())
        {
            throw new IllegalStateException("resolve command is allowed only on root comments");
        }

        return new ResolveCommentCommand(this, resolve);
    }

    public boolean canResolveComment()
    {
        return canResolveComment;
    }

    public boolean hasText()
    {
        if (view != null)
        {
            // Reads the live text area, so this reflects typed text rather than stored content; it
            // is false when no view exists.
            return !JSSharedUtil.isEmptyStringTrimmed(view.getTextAreaValue());
        }
        return false;
    }

    @Nullable
    public String getAuthorId()
    {
        return authorId;
    }

    @Nullable
    public String getAuthorTooltip(@NotNull DocumentComment comment)
    {
        String author = comment.getAuthorId();
        String tooltip = null;
        // Returns null when the comment has no author id; otherwise the tooltip holds the author
        // name and id, plus the description when one is present.
        if (author != null)
        {
            String description = comment.getAuthorDescription();
            if (description != null)
            {
                tooltip = Localization.getString("richtext.sidebar.comments.byNew.tooltip.withDescription", comment.getAuthorName(), author, description);
            }
            else
            {
                tooltip = Localization.getString("richtext.sidebar.comments.byNew.tooltip", comment.getAuthorName(), author);
            }
        }
        return tooltip;
    }
}
