/*
 * Shared behaviour for threaded comments kept as persisted objects, with the thread formed by
 * parentComment and childComments values. Only the root comment stores the resolved flag; replies
 * read it from the root, and adding a reply may reopen the thread. Tags are stored as a list but
 * exposed as an enum set, and a "secure" tag blocks later changes and may only be added inside a
 * signing context. setValue records whether only the resolved flag changed since the last save,
 * and that flag lets such a save skip the instance modification check until save resets it.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ICommentTagOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureData;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.internal.ICommentPermissions;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.IEnumList;
import com.cydevia.platform.persistence.spi.IEnumSet;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommentBase<T extends ICommentBase<T>> extends UniqueObject implements ICommentBase<T> {

    private static final long serialVersionUID = 5419460289506581546L;

    /**
     * One permissions object bound to this comment, returned by every call to can().
     */
    private final ICommentPermissions can = new CommentPermissions(this);

    protected ITrackerService trackerService;

    public CommentBase(ITrackerService trackerService, SubterraURI uri) {
        super(trackerService.getDataService(), uri);
        this.trackerService = trackerService;
    }

    public CommentBase(ITrackerService trackerService, IPrototype prototype) {
        super(trackerService.getDataService(), prototype);
        this.trackerService = trackerService;
    }

    public CommentBase(ITrackerService trackerService, SubterraURI uri, IDataObject dao) {
        super(trackerService.getDataService(), uri, dao);
        this.trackerService = trackerService;
    }

    public CommentBase(ITrackerService trackerService, IDataObject dao) {
        super(trackerService.getDataService(), dao);
        this.trackerService = trackerService;
    }

    @Override
    @NotNull
    public ITrackerService getTrackerService() {
        return trackerService;
    }

    @Override
    public String getId() {
        // A persisted comment takes its id from the object name of its local ID; an unsaved one
        // uses the inherited id.
        return isPersisted() ? getLocalId().getObjectName() : super.getId();
    }

    @Override
    public IUser getAuthor() {
        return (IUser) getValue("author");
    }

    @Override
    @NotNull
    public IPObjectList<T> getChildComments() {
        return (IPObjectList<T>) getValue("childComments");
    }

    @Override
    public Date getCreated() {
        return (Date) getValue("created");
    }

    @Override
    public T getParentComment() {
        return (T) getValue("parentComment");
    }

    @Override
    @NotNull
    public T getRootComment() {
        // Follows parentComment links until one is null; a comment with no parent returns itself.
        ICommentBase root = this;
        ICommentBase parent;
        while ((parent = root.getParentComment()) != null) {
            root = parent;
        }
        return (T) root;
    }

    @Override
    public Text getText() {
        return (Text) getValue("text");
    }

    @NotNull
    @Override
    public T createChildComment(final Text text) {
        // Replies created with text alone reopen the thread by default.
        return createChildComment(text, true);
    }

    @NotNull
    protected abstract String getContainerKey();

    @Nullable
    private IUniqueObject getContainer() {
        return (IUniqueObject) getValue(getContainerKey());
    }

    /**
     * Keeps the id, project, container and thread links out of a generic copy; children are copied
     * separately in copyToInternal.
     */
    protected void modifyExcludeKeysForCopyTo(Set<String> excludeKeys) {
        excludeKeys.add("id");
        excludeKeys.add("project");
        excludeKeys.add(getContainerKey());
        excludeKeys.add("parentComment");
        excludeKeys.add("childComments");
    }

    protected void copyToInternal(IPObject dest, Set<String> keys) {
        // The destination is saved first so child comments can be created under it.
        dest.save();

        // Handle children
        if (keys.contains("childComments")) {
            IPObjectList childComments = getChildComments();
            for (IPObject sourceComment : (IPObjectList<IPObject>) childComments) {
                // Each source child gets a fresh child under dest, created with null text and
                // without reopening, then the child's values are copied into it and it is saved.
                ICommentBase destComment = ((ICommentBase) dest).createChildComment(null, false);
                sourceComment.copyTo(destComment, null, null, false, null, null);

                ((IPObject) destComment).save();
            }

            return;
        }
    }

    @Override
    public IEnumSet<ICommentTagOpt> getTags() {
        return (IEnumSet<ICommentTagOpt>) getValue("tags");
    }

    @Override
    public void setResolvedComment(final boolean resolved) {
        setValue("resolved", resolved);
    }

    private boolean isRootComment() {
        if (getParentComment() == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isResolvedComment() {
        // A reply reads the flag from the root of its thread; on the root a missing value counts
        // as false.
        if (!isRootComment()) {
            return getRootComment().isResolvedComment();
        }
        final Boolean resolved = (Boolean) getValue("resolved");
        return resolved != null ? resolved : false;
    }

    @Override
    public Object getValue(final String key) {
        final Object value = super.getValue(key);
        if ("tags".equals(key)) {
            final IEnumList<ICommentTagOpt> tagsList = (IEnumList<ICommentTagOpt>) value;
            // Tags are stored as a list, so each read wraps that list in a new set view.
            return new DelegatingEnumSet<>(tagsList); // The value in object will be stored in form of List.
        }
        return value;
    }

    @Override
    protected void checkCanSetKey(final String key, final Object value) {
        // Any key change on a comment tagged "secure" is refused, including resolved.
        if (getTags().containsOption("secure")) {
            throw new IllegalStateException("It is not allowed to modify a signature comment");
        }
        // Setting resolved to false is allowed to anyone the persistence policy lets create
        // comments of this prototype in this context; setting it to true still goes through the
        // inherited check.
        if ("resolved".equals(key) && value instanceof Boolean) {
            final boolean resolved = (boolean) (Boolean) value;
            // Reopening is allowed for anyone who may create comments; other changes
            // go through the general "checkCanSetKey"
            if (!resolved) {
                final IPersistencePolicy policy = getDataSvc().getPersistencePolicy();
                if (policy.canCreateInstances(getPrototype().getName(), getContextId())) {
                    return;
                }
            }
        }

        super.checkCanSetKey(key, value);
    }

    @Override
    public void setValue(final String key, final Object value) {
        // onlyResolveStatusChanged is null right after a save, becomes TRUE when resolved is the
        // first key set, and turns FALSE on any other key. Once FALSE it stays FALSE until save,
        // so setting text then resolved leaves it FALSE.
        if ("resolved".equals(key)) {
            if (!isRootComment()) {
                throw new RuntimeException("resolved field can be set only for root comments");
            }
            if (onlyResolveStatusChanged == null) {
                onlyResolveStatusChanged = Boolean.TRUE;
            }
        } else {
            onlyResolveStatusChanged = Boolean.FALSE;
        }
        super.setValue(key, value);
    }

    protected void reopenCommentThread() {
        final CommentBase rootComment = (CommentBase) getRootComment();
        // Writes and saves the root only when it is resolved, so an open thread is not saved
        // again.
        if (rootComment.isResolvedComment()) {
            rootComment.setResolvedComment(false);
            rootComment.save();
        }
    }

    /**
     * Signature data for a signature comment.
     */
    @Nullable
    @Override
    public ISignatureData getSignatureData() {
        return (ISignatureData) getValue("signatureData");
    }

    /**
     * Creates a {@link ISignatureData} object and add it as a data of the comment. It also set the token at the
     * "signatures" option into the tags.
     *
     * @param workflowSignature
     *            the workflow signature
     * @param workflowActionId
     *            user selected workflow action ID
     */
    @NotNull
    @Override
    public ISignatureData setSignatureData(@NotNull final IWorkflowSignature workflowSignature,
            @Nullable final String workflowActionId) {
        // Adds the "signatures" tag and reuses any existing signature data, creating it only on
        // the first call. The target status id is written only when the signature has a target
        // status, while workflowActionId is written even when null.
        getTags().addOption("signatures");
        final ISignatureData signatureData = getOrCreateSignatureData();
        signatureData.setValue("workflowSignature", workflowSignature);
        final IStatusOpt targetStatus = workflowSignature.getTargetStatus();
        if (targetStatus != null) {
            signatureData.setValue("targetStatusId", targetStatus.getId());
        }
        signatureData.setValue("workflowActionId", workflowActionId);
        return signatureData;
    }

    @NotNull
    private ISignatureData getOrCreateSignatureData() {
        ISignatureData signatureData = getSignatureData();
        if (signatureData == null) {
            signatureData = (ISignatureData) createStructureForKey("signatureData");
            setValue("signatureData", signatureData);
        }
        return signatureData;
    }

    @NotNull
    @Override
    public ICommentPermissions can() {
        return can;
    }

    /**
     * Sets this comment as the parent of the freshly created comment, optionally reopens the comment thread.
     *
     * @param createdComment
     *            the created comment
     */
    protected void processCreatedComment(@NotNull final T createdComment, final boolean reopen) {
        // Only links the child to this comment; neither comment is saved here.
        createdComment.setValue("parentComment", this);
        if (reopen) {
            reopenCommentThread();
        }
    }

    @Override
    public ISecurityReferee getSecurityReferee(String key) {
        // Only the "tags" key gets the wrapping referee; every other key uses the inherited one
        // unchanged.
        final ISecurityReferee original = super.getSecurityReferee(key);
        if (!"tags".equals(key)) {
            return original;
        }
        return new ISecurityReferee() {

            @Override
            public void checkRemove(final Object owner, final Object value) {
                original.checkRemove(owner, value);
            }

            @Override
            public void checkModify(final Object owner, final Object oldValue, final Object newValue) {
                original.checkModify(owner, oldValue, newValue);
            }

            @Override
            public void checkAdd(final Object owner, final Object value) {
                // Adding the "secure" tag must happen inside a signing context; the message names
                // the container's prototype label and id, or nulls when there is no container.
                if ("secure".equals(((IEnumOption) value).getId())) {
                    final IUniqueObject container = getContainer();
                    final String prototypeLabel = container != null ? container.getPrototype().getLabel() : null;
                    final String containerId = container != null ? container.getId() : null;
                    SignedContext.checkIsIn(Localization.getString(
                            "core.signatures.operation.secureComment",
                            new String[]{ prototypeLabel, containerId }));
                }
                original.checkAdd(owner, value);
            }
        };
    }

    @Override
    public boolean isBypassingInstanceModificationSecurityCheck() {
        // A save that changes only the resolved flag skips the instance modification check, which
        // lets users who may reopen threads save that change.
        if (Boolean.TRUE.equals(onlyResolveStatusChanged)) {
            return true;
        }
        return super.isBypassingInstanceModificationSecurityCheck();
    }

    /**
     * Tri-state marker kept up to date by setValue; see setValue for its values.
     */
    private Boolean onlyResolveStatusChanged = null;

    @Override
    public void save() {
        super.save();
        // Reset after the save, so the next change starts a new tracking cycle.
        onlyResolveStatusChanged = null;
    }
}
