/*
 * Builds the panel shown when a rich-page reference cannot be resolved, offering a way to create
 * what is missing or explaining why the user cannot. The constructor reads the model's permissions
 * and runs init, which builds the root and content panels and chooses one branch. For a baseline
 * or past revision it shows only a not-in-revision message. Otherwise it shows a create-space,
 * create-home-page or create-artifact section, depending on whether the space is unresolvable and
 * whether the reference is the space home page. Each section adds a message label plus buttons
 * whose handlers open creation dialogs, create a space, or persist a home-page request and then
 * navigate.
 */
package com.cydevia.alm.shared.rpe;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.rt.CreateHomePageRequest;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.tracker.create.NewArtifactSubDialogsManager;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeUnresolvableView {
    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedLocalization localization;
    @NotNull
    private final RpeModel model;
    @NotNull
    private final RichPageReference reference;
    /**
     * Permission set taken from the model once in the constructor; every create-option check reads
     * it.
     */
    @NotNull
    private NewArtifactDialogConfiguration artifactConfiguration;

    /**
     * Nullable only because init assigns it after field initialization; it is set before the
     * constructor returns.
     */
    @Nullable
    private SharedRpcAwarePanel rootPanel;
    @Nullable
    private SharedCompositePanel contentPanel;
    @Nullable
    private NewArtifactSubDialogsManager artifactSubDialogsManager;

    /**
     * init runs last so that every field it reads is already assigned. The cast fails with
     * ClassCastException if the model's reference is not a RichPageReference.
     */
    public RpeUnresolvableView(@NotNull UiContext context, @NotNull RpeModel model) {
        this.context = context;
        this.model = model;
        localization = context.localization();
        reference = (RichPageReference) model.getReference();
        artifactConfiguration = notNull(model.getPermissions().getNewArtifactConfiguration());
        init();
    }

    /**
     * Places the panel that was built once in the constructor; it is not rebuilt here.
     */
    public void showIn(@NotNull SharedSimplePanel container) {
        container.setContent(rootPanel);
    }

    private void init() {
        rootPanel = context.create().composite().rpcAwarePanel()
                .ensureDebugId("cydevia-rpe-unresolved-view-debug-id")
                .setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setUseContentHeight(true)
                .setLabel(localization.getString("definition.processing"));
        contentPanel = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-rpe-view cydevia-rpe-unresolvablePanel");
        // Reads the permission configuration from the model again instead of reusing
        // artifactConfiguration.
        artifactSubDialogsManager = new NewArtifactSubDialogsManager(context,
                notNull(model.getPermissions().getNewArtifactConfiguration()));

        // Example: on head revision, with a resolvable space and a reference that is the home
        // page, the home-page branch is chosen. With any baseline or requested revision, only the
        // message below is shown.
        if (isHeadRevision(reference)) {
            if (model.isUnresolvableSpace()) {
                addCreateSpaceOptionOrNoPermissionsMessage();
            } else {
                if (reference.isSpaceHomePage()) {
                    addCreateHomePageOptionOrNoPermissionMessage();
                } else {
                    addCreateArtifactOptionsOrNoPermissionMessage();
                }
            }
        } else {
            // The message names the kind of object through its prototype label, not the page name.
            addUnresolvableMessage(localization.getString("form.history.objectDoesNotExistInRevision",
                    new String[] { reference.prototype().label(localization) }));
        }
        // The content panel is attached only after every message and button has been added to it.
        notNull(rootPanel).setContent(contentPanel);
     }

    private void addCreateArtifactOptionsOrNoPermissionMessage() {
        // The overall check decides between offering options and showing the no-permission
        // message. Each button below is then gated by its own permission and added in the order
        // document, report, text page, wiki.
        if (artifactConfiguration.canCreateAnyArtifact()) {
            addUnresolvableMessage(localization.getString("richpages.newArtifact.pageNotExistMessage",
                    new String[] { boldLabel(reference.name()) }));
            if (artifactConfiguration.canCreateDocument()) {
                addCreateDocumentOption();
            }
            // The report-page button is gated by the live-page permission.
            if (artifactConfiguration.canCreateLivePage()) {
                addCreateReportPageOption();
            }
            if (artifactConfiguration.canCreateInfoPage()) {
                addCreateTextPageOption();
            }
            if (artifactConfiguration.canCreateWiki()) {
                addCreateWikiPageOption();
            }
        } else {
            addUnresolvableMessage(
                    localization.getString("richpages.newArtifact.pageNotExistAndNoPermissionsMessage", new String[] { boldLabel(reference.name()) }));
        }
    }

    private void addCreateHomePageOptionOrNoPermissionMessage() {
        // Reads the permission field directly, whereas the other branches call methods on the
        // configuration.
        if (artifactConfiguration.hasPermitionCreatePage) {
            addCreateHomePageOption();
        } else {
            addUnresolvableMessage(
                    localization.getString("richpages.newArtifact.pageNotExistAndNoPermissionsMessage", new String[] { boldLabel(reference.name()) }));
        }
    }

    private void addCreateSpaceOptionOrNoPermissionsMessage() {
        if (artifactConfiguration.canCreateSpace()) {
            addCreateSpaceOption();
        } else {
            addUnresolvableMessage(localization.getString("richpages.newArtifact.spaceNotExistAndNoPermissionsMessage",
                    new String[] { boldLabel(reference.spaceReference().spacePath()) }));
        }
    }

    private void addCreateWikiPageOption() {
        addNewArtifactButton(localization.getString("dialog.createNewArtifact.createBlankWikiPage.title"),
                "/cydevia/ria/images/topicIconsSmall/wiki1.png", new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The unresolved page name is passed to the dialog, so the new wiki page
                        // can be created under that name.
                        notNull(artifactSubDialogsManager).showWikiPageDialog(reference.name());
                    }
                });
    }

    private void addCreateTextPageOption() {
        addNewArtifactButton(localization.getString("dialog.createNewArtifact.createNewTextPage.title"),
                "/cydevia/ria/images/topicIconsSmall/richpage.png", new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The text and report page dialogs also receive the model's UI proxy for
                        // the current context, which the document and wiki dialogs do not.
                        notNull(artifactSubDialogsManager).showTextRichPageDialog(model.getUiProxy(context),
                                reference.name());
                    }
                });
    }

    private void addCreateReportPageOption() {
        addNewArtifactButton(localization.getString("dialog.createNewArtifact.createReport.title"),
                "/cydevia/ria/images/topicIconsSmall/richpage.png", new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        notNull(artifactSubDialogsManager).showReportRichPageDialog(model.getUiProxy(context),
                                reference.name());
                    }
                });
    }

    private void addCreateDocumentOption() {
        addNewArtifactButton(localization.getString("dialog.createNewArtifact.createDocument.title"),
                "/cydevia/ria/images/topicIconsSmall/document.png", new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        notNull(artifactSubDialogsManager).showDocumentDialog(reference.name());
                    }
                });
    }

    /**
     * Unlike the artifact branch, the page-missing message is added here, just before the single
     * home-page button.
     */
    private void addCreateHomePageOption() {
        addUnresolvableMessage(
                localization.getString("richpages.newArtifact.pageNotExistMessage", new String[] { boldLabel(reference.name()) }));
        addNewArtifactButton(localization.getString("dialog.createHomePage.title"),
                "/cydevia/ria/images/topicIconsSmall/richpage.png", new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        createHomePage(reference);
                    }
                });
    }

    private void addCreateSpaceOption() {
        addUnresolvableMessage(localization.getString("richpages.newArtifact.spaceNotExistMessage",
                new String[] { boldLabel(reference.spaceReference().spacePath()) }));
        addNewArtifactButton(localization.getString("richpages.newArtifact.createSpace",
                new String[] { reference.spaceReference().spacePath() }), "/cydevia/ria/images/topicIconsSmall/space.png",
                new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Creates the space in the reference's project, using the space path that
                        // failed to resolve.
                        Workbench.createSpace(reference.projectId(), reference.spaceReference().spacePath());
                    }
                });
    }

    private void addUnresolvableMessage(@NotNull String unresolvableMessage) {
        notNull(contentPanel).add(context.create().simple().htmlLabel(unresolvableMessage)
                .setStylePrimaryName("cydevia-rpe-unresolvableMessage"));
    }

    /**
     * Counts as head only when neither the UI context has a baseline revision nor the reference
     * asks for a specific revision.
     */
    private boolean isHeadRevision(@NotNull RichPageReference reference) {
        return context.baselineRevision() == null && reference.requestedRevision() == null;
    }

    /**
     * Returns HTML markup rather than plain text; its result is inserted as an argument into
     * localized messages shown through htmlLabel.
     */
    @NotNull
    private String boldLabel(@NotNull String text) {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();

        builder.tag().b().append().text(text);

        return builder.toString();
    }

    /**
     * Every create option uses this, so all buttons share one style and are appended to the
     * content panel in call order.
     */
    private void addNewArtifactButton(@NotNull String label, @NotNull String icon,
                                      @NotNull SharedEventHandler handler) {
        SharedButton button = context.create().button().tableBased()
                .setLabel(label).setStylePrimaryName("cydevia-rpe-newArtifactButton")
                .setIcon(icon).addClickHandler(handler);
        notNull(contentPanel).add(button);
    }

    private void createHomePage(@NotNull final RichPageReference reference) {
        // The request carries the context's current project id, not the reference's project id,
        // together with the reference's space.
        CanBePersistedOnServer request = new CreateHomePageRequest(context.currentProjectId(), reference.spaceReference());
        context.service().universalService().persist(request, new RPCExtendedCallback<CanBePersistedOnServer>(null, rootPanel, false) {

            @Override
            public void callback(CanBePersistedOnServer result) {
                // Wiki pages are refreshed and navigation to the new page happens only on success
                // and only when running in the browser, because both use client-side singletons.
                if (GWT.isClient()) {
                    Navigator.getInstance().refreshWikiPages();
                    NavigationControler.getInstance().navigate(reference.createLink(context));
                }
            }

        });
    }

}
