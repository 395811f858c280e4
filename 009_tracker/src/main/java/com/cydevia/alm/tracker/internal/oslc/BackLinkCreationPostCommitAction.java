/*
 * Post-commit action that asks the injected back-link service to create a back link from an OSLC
 * resource to the given work item. It records a failure in the inherited exception field for later
 * retrieval instead of throwing it.
 */
package com.cydevia.alm.tracker.internal.oslc;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.i18n.Localization;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class BackLinkCreationPostCommitAction extends BackLinkPostCommitAction {

    /**
     * Still runs the base no-argument constructor, so the back-link service is injected even when
     * the fields are filled in afterwards.
     */
    @SuppressWarnings("unused")
    private BackLinkCreationPostCommitAction() {
        
    }

    public BackLinkCreationPostCommitAction(@NotNull String oslcItemLabel, @NotNull URI oslcItemURI, @NotNull String oslcRole, @NotNull IWorkItem workItem) {
        super(oslcItemLabel, oslcItemURI, oslcRole, workItem);
    }

    @Override
    public void execute() {
        try {
            backLinkService.createBacklink(oslcItemLabel, oslcItemURI, oslcRole, 
                    workItem.getProjectId(), workItem.getId());
        } catch (Exception ex) {
            // Catching here means execute never throws; callers must check getException to learn
            // whether the link was created.
            exception = ex;
        }
    }

    @NotNull
    public String getActionTitle() {
        return Localization.getString("postcommit.backLinkCreationAction.title", new String[] { oslcItemLabel, workItem.getId() });
    }

}
