/*
 * Carries scope display names between client and server. The client builds it with the current and
 * optional selected scope. On the server, initialize resolves each scope to a readable name: a
 * project's name, a repository label, or a path without its leading slash. The filled object comes
 * back to the selector, which uses currentName as the description of the "current" item and
 * selectedName as the label of the selected item.
 */
package com.cydevia.alm.shared.widget.input.scope;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;
import com.cydevia.portal.internal.shared.navigation.JSSlave;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeNameRequest implements CanBeInitializedOnServer {
    Scope currentScope;
    Scope selectedScope;
    String currentName;
    String selectedName;
    
    /**
     * Used by the selector when it runs off the client, where it fills the two names itself
     * instead of calling initialize.
     */
    ScopeNameRequest() {
        // do nothing.
    }
    
    public ScopeNameRequest(@NotNull Scope currentScope, @Nullable Scope selectedScope) {
        this.currentScope = currentScope;
        this.selectedScope = selectedScope;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Runs only on the server and needs the platform's project service.
        IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
        if (currentScope.projectId() != null) {
            IProject p = projectService.getProject(currentScope.projectId());
            // A project that cannot be resolved falls back to showing its raw id, so the name is
            // never taken from a missing project.
            currentName = p.isUnresolvable() ? currentScope.projectId() : p.getName();
        } else {
            // A global scope without a project shows the current slave's label followed by the
            // localized repository word. Without a slave, it shows the default repository text.
            if (currentScope.isGlobal()) {
                UiContext context = ServerUiContext.getInstance();
                JSSlave s = ProjectTreeProvider.getCurrentSlave();
                if (s != null) {
                    currentName = s.label + " " +  context.localization().getString("definition.repository");
                } else {
                    currentName = context.localization()
                            .getString("definition.defaultRepository");
                }
            } else {
                currentName = SharedScopeSelector.getNameFromPath(currentScope.path());
            }
        }
        
        if (selectedScope != null && selectedScope.projectId() != null) {
            IProject p = projectService.getProject(selectedScope.projectId());
            selectedName = p.isUnresolvable() ? selectedScope.projectId() : p.getName();
        } else if (selectedScope != null && selectedScope.projectId() == null) {
            selectedName = SharedScopeSelector.getNameFromPath(selectedScope.path());
        } else {
            // With no selected scope, the selected name repeats the current one.
            selectedName = currentName;
        }
    }
    
}
