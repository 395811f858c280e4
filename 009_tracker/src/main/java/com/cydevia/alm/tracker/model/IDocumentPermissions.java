package com.cydevia.alm.tracker.model;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Document-level checks added to workflow object permissions. createWorkItemOfType is defined only
 * for type ids contained in ITypeOptTracker.db(); for those it agrees with createWorkItemOfTypes,
 * so check membership first when an id comes from elsewhere. modifyFields also covers the title.
 */
public interface IDocumentPermissions extends IWorkflowObjectPermissions {

    /**
     * Shows if the document can be renamed or not.
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean rename();

    /**
     * Shows if the document can be reused or not.
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean reuse();

    /**
     * Shows whether the document is allowed to create WorkItem of provided type.
     * If the provided type is contained in {@link ITypeOptTracker#db()} then the return value will be the same as
     * result of {@link #createWorkItemOfTypes()}.
     * If the provided type is not contained in that collection then the behavior/return value is undefined.
     * 
     * @return True if a WorkItem of a type can be created, False otherwise
     */
    boolean createWorkItemOfType(@NotNull String workItemTypeId);

    /**
     * Retrieves the list of possible values for the work item type that can be used for
     * creation of work items.
     * 
     * @return The list of work item types that can be created in this document
     */
    @NotNull
    Collection<ITypeOpt> createWorkItemOfTypes();

    /**
     * Shows whether the document module is allowed to be managed
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean manageDocument();

    /**
     * Shows whether the document module can be modified as normal way,
     * or not
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean modifyContent();

    /**
     * Shows whether the document module type can be changed or not.
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean changeType();

    /**
     * Shows whether the document module fields/properties are
     * allowed to be modified.
     *
     * The title is also considered like a field.
     * 
     * @return True if permission is granted, False otherwise
     */
    boolean modifyFields();

}
