/*
 * Static entry points for page scripts, each passing its arguments unchanged to
 * NavigationControler, Workbench or PublicJSImpl without checks of its own. PublicJSPublisher
 * binds these methods by their exact JSNI signatures onto window.PublicJS, so renaming a method or
 * changing its parameter types here needs the matching descriptor changed there too.
 */
package com.cydevia.alm.ui.client;

import com.google.gwt.dom.client.Node;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PublicJS {

    private PublicJS() {
        // there is no reason to instantiate this class
    }

    /**
     * The hash may be null; what a null hash does is left to NavigationControler.
     */
    public static void navigateFromFrame(@Nullable String urlHash) {
        NavigationControler.navigateFromFrame(urlHash);
    }

    public static void createDocument(@NotNull String spaceId, @NotNull String projectId) {
        Workbench.createDocument(spaceId, projectId);
    }

    public static void importDocument(@NotNull String spaceId, @NotNull String projectId) {
        Workbench.importDocument(spaceId, projectId);
    }

    public static void duplicateDocument(@NotNull String name, @NotNull String spaceId, @NotNull String projectId) {
        Workbench.duplicateDocument(name, spaceId, projectId);
    }

    public static void createChildPlan(@NotNull String projectId, @Nullable String parentPath, @Nullable String templatePath,
            @Nullable String templateLabel) {
        Workbench.createChildPlan(projectId, parentPath, templatePath, templateLabel);
    }

    public static void createTestRun(@NotNull String projectId, @Nullable String templateId, @Nullable String id) {
        Workbench.createTestRun(projectId, templateId, id);
    }

    public static void createTestRunWithTitle(@NotNull String projectId, @Nullable String templateId, @Nullable String id, @Nullable String title) {
        Workbench.createTestRunWithTitle(projectId, templateId, id, title); 
    }
    
    /**
     * The annotation is not enforced for calls arriving from JavaScript, so a null node can still
     * reach PublicJSImpl, which then returns without publishing anything.
     */
    public static void executeWidgetAction(@NotNull Node referenceNode, boolean showPopupProgressIndicator, @Nullable String actionId) {
        PublicJSImpl.executeWidgetAction(referenceNode, showPopupProgressIndicator, actionId);
    }
}
