/*
 * Models a comment owned by a module, found through the "module" value, with an optional
 * imported-comment structure holding author, initials and creation date, and an optional referred
 * work item. The work item is limited to root comments: setValue rejects a non-null value on a
 * comment that has a parent, and getValue hides it there by returning null. The typed
 * getReferredWorkItem and setReferredWorkItem go through these overrides. Replies are created
 * through the owning module.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ModuleComment extends CommentBase<IModuleComment> implements IModuleComment {
    private static final long serialVersionUID = 7074559857371000962L;

    public ModuleComment(ITrackerService trackerService, SubterraURI uri) {
        super(trackerService, uri);
    }

    public ModuleComment(ITrackerService trackerService, IPrototype prototype) {
        super(trackerService, prototype);
    }

    public ModuleComment(ITrackerService trackerServicec, SubterraURI uri, IDataObject dao) {
        super(trackerServicec, uri, dao);
    }

    public ModuleComment(ITrackerService trackerServicec, IDataObject dao) {
        super(trackerServicec, dao);
    }

    @Override
    @NotNull
    protected String getContainerKey() {
        // Same key that getModule reads, naming the value that holds the owning module.
        return ("module");
    }

    @Override
    @NotNull
    public IModuleComment createChildComment(Text text, boolean reopen) {
        // The reply is created on the owning module rather than under this comment; the base
        // class's processCreatedComment then handles it with the reopen flag before it is
        // returned.
        IModuleComment comment = getModule().createComment(text);
        processCreatedComment(comment, reopen);
        return (comment);
    }

    @Override
    public IModule getModule() {
        return ((IModule) getValue("module"));
    }

    @Override
    public IModuleComment.IImportedCommentStruct getImportedComment() {
        return ((IModuleComment.IImportedCommentStruct) getValue("importedComment"));
    }

    @Override
    public IModuleComment.IImportedCommentStruct createImportedComment(String author, String initials, Date created) {
        // The structure is filled with all three fields before setValue attaches it, so the stored
        // value is complete when set.
        IModuleComment.IImportedCommentStruct structure = (IModuleComment.IImportedCommentStruct) createStructureForKey("importedComment");
        structure.setValue("author", author);
        structure.setValue("initials", initials);
        structure.setValue("created", created);
        setValue("importedComment", structure);
        return (structure);
    }

    /**
     * Typed view over a structure keyed "author", "initials" and "created"; each getter casts what
     * is stored, so a value of another type under those keys fails with ClassCastException on
     * read.
     */
    public static class ImportedComment extends Structure implements IModuleComment.IImportedCommentStruct {

        public ImportedComment(IPObject pobject, IStructType prototype, boolean readOnly, Map<?, ?> data) {
            super(pobject, prototype, readOnly, (Map) data);
        }

        @Override
        public String getAuthor() {
            return ((String) getValue("author"));
        }

        @Override
        public void setAuthor(String author) {
            setValue("author", author);
        }

        @Override
        public Date getCreated() {
            return ((Date) getValue("created"));
        }

        @Override
        public void setCreated(Date created) {
            setValue("created", created);
        }

        @Override
        public String getInitials() {
            return ((String) getValue("initials"));
        }

        @Override
        public void setInitials(String initials) {
            setValue("initials", initials);
        }

    }

    @Override
    public IWorkItem getReferredWorkItem() {
        return ((IWorkItem) getValue("referredWorkItem"));
    }

    @Override
    public void setReferredWorkItem(IWorkItem value) {
        setValue("referredWorkItem", value);
    }

    @Override
    public void setValue(String key, Object value) {
        //If setting Work Item on child -> throw exception.
        if (("referredWorkItem".equals(key)) && (value != null)) {
            // Only root comments, those without a parent, may carry a work item; clearing it with
            // null skips this check and takes the else branch.
            if (getParentComment() != null) {
                throw new IllegalStateException("Referred Work Item can be set only on root comment.");
            }
            IWorkItem workItem = (IWorkItem) value;
            // A work item with a revision is replaced by the instance its data service returns for
            // the same object id with a null revision, so the stored reference is not tied to that
            // revision.
            if (workItem.getRevision() != null) {
                workItem = (IWorkItem) workItem.getDataSvc().getVersionedInstance(workItem.getObjectId(), null);
            }
            super.setValue(key, workItem);
        } else {
            super.setValue(key, value);
        }
    }

    @Override
    public Object getValue(String key) {
        //If getting Work Item for child -> return null.
        if (("referredWorkItem".equals(key)) && (getParentComment() != null)) {
            return (null);
        } else {
            return (super.getValue(key));
        }
    }
}
