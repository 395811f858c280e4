/*
 * Declares a comment on a document. It names its module and forms threads of root, parent and
 * child comments. It can also carry a referred work item and imported authorship details.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IStructure;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IModuleComment extends ICommentBase<IModuleComment> {

    String PROTO = "ModuleComment";

    String KEY_MODULE = "module";

    String KEY_IMPORTED_COMMENT = "importedComment";
    String KEY_REFERRED_WORK_ITEM = "referredWorkItem";

    IModule getModule();

    /**
     * Thread accessors redeclared from ICommentBase with nullness: the root is non-null, while the
     * parent may be null.
     */
    @Override
    @NotNull
    IModuleComment getRootComment();

    @Override
    @Nullable
    IModuleComment getParentComment();

    @Override
    @NotNull
    IModuleComment createChildComment(Text text);

    /**
     * The boolean overload exposes a persist flag; the one-argument form does not state which
     * behaviour it uses.
     */
    @Override
    @NotNull
    IModuleComment createChildComment(Text text, boolean persist);

    IImportedCommentStruct getImportedComment();

    /**
     * Imported authorship is kept as plain values, an author string, initials and a creation date,
     * in IImportedCommentStruct rather than as an IUser.
     */
    IImportedCommentStruct createImportedComment(String author, String initials, Date created);

    IWorkItem getReferredWorkItem();

    void setReferredWorkItem(IWorkItem workItem);

    interface IImportedCommentStruct extends IStructure {

        String KEY_AUTHOR = "author";
        String KEY_INITIALS = "initials";
        String KEY_CREATED = "created";

        String getAuthor();

        void setAuthor(String author);

        String getInitials();

        void setInitials(String initials);

        Date getCreated();

        void setCreated(Date created);
    }
}
