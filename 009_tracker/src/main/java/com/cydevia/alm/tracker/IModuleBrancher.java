package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.internal.ModuleBrancher;
import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;

/**
 * Brancher API allows to create branches of a module.
 *
 * @see com.cydevia.alm.tracker.IModuleManager#branchModule(com.cydevia.alm.tracker.model.IModule, com.cydevia.alm.projects.model.IProject, com.cydevia.subterra.base.location.ILocation, String)
 */
public interface IModuleBrancher {

    /**
     * Creates a filtered module. The branch will contain only work items matching the filter.
     *
     * @param query a query to filter work items of the branch
     * @return the same instance of the brancher
     */
    @NotNull
    ModuleBrancher filterBy(String query);

    /**
     * Sets whether the brancher copies the workflow status and signatures.
     *
     * @return the same instance of the brancher
     */
    @NotNull
    ModuleBrancher copyWorkflowStatusAndSignatures(boolean value);

    /**
     * Runs the branch creation process.
     *
     * @return module branch
     */
    @NotNull
    IModule execute();
}
