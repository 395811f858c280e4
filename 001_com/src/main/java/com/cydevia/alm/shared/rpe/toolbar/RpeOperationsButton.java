/*
 * Builds the operations drop-down menu for the page toolbar. A static factory picks a plan-page,
 * test-run-page or default variant from flags on the page model. The menu is built lazily the
 * first time getUiProxy receives a UiContext. That call stores the context and button, which every
 * add helper then uses, so fillMenu and the helpers must not run before it. Each helper checks
 * permissions, page kind or whether a past revision is shown before adding its item. The actions
 * open dialogs, navigate the browser, or persist a request and then refresh the page or mark the
 * view deleted.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rpe.ResetPageContentRequest;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpePrintModel;
import com.cydevia.alm.shared.rpe.RpeToolbarCallback;
import com.cydevia.alm.shared.rpe.RpeView;
import com.cydevia.alm.shared.rpe.export.RpePdfExportConfig;
import com.cydevia.alm.shared.rpe.export.RpePdfExportUrlGenerator;
import com.cydevia.alm.shared.rt.RichTextPrintDialog;
import com.cydevia.alm.shared.rt.export.PdfExportConfigurationDialog;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarUtil;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialog;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialogPage;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeOperationsButton implements SelfUpdatableToolbarItem<RpeEventContext> {

    /**
     * Source of the page model, page reference, permissions and render parameters that all menu
     * items read when they are added and again when clicked.
     */
    @NotNull
    protected final RpeContentModel model;

    /**
     * Applied once, when the button is first created in getUiProxy.
     */
    private final boolean enabled;

    /**
     * Stays null until getUiProxy runs. update() dereferences it directly, so the toolbar must
     * request the UI proxy before sending updates.
     */
    protected SharedMenuButton button;

    protected UiContext context;

    /**
     * The PDF dialog from the last export click. It is kept so it can be unregistered from the
     * parent widget before a new one is registered.
     */
    private PDFDialog pdfDialog;

    /**
     * Checks the plan-page flag before the test-run flag, so a model reporting both gets the plan
     * variant. The callback only reaches the test-run variant; the other two ignore it.
     */
    @NotNull
    public static RpeOperationsButton createOperationButton(@NotNull final RpeContentModel model, final boolean enabled,
                                                            @Nullable final RpeToolbarCallback callback) {
        if (model.getRpeModel().isPlanPage()) {
            return new RpePlanOperationsButton(model, enabled);
        } else if (model.getRpeModel().isTestRunPage()) {
            return new RpeTestRunOperationsButton(model, enabled, callback);
        } else {
            return new RpeOperationsButton(model, enabled);
        }
    }

    protected RpeOperationsButton(@NotNull final RpeContentModel model, final boolean enabled) {
        super();
        this.model = model;
        this.enabled = enabled;
    }

    /**
     * A non-null requested revision means a past revision is displayed. Editing, deleting,
     * resetting and renaming items are suppressed in that case.
     */
    protected boolean isInHistory() {
        return model.getRpeModel().getReference().requestedRevision() != null;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Builds the button only on the first call. Later calls return the same button and ignore
        // the context passed in, so the first context stays in use for all menu actions.
        if (this.button == null) {
            this.context = context;
            this.button = RichTextToolbarUtil.createMenuButton(context);
            this.button.setEnabled(RpeOperationsButton.this.enabled);
            fillMenu();
        }
        return this.button;
    }

    /**
     * Items appear in the order they are added here. Subclasses override this method to pick a
     * different set.
     */
    protected void fillMenu() {
        addCreateMenuItem();
        addPdfExportMenuItem();
        addPrintMenuItem();

        addDownloadMenuItem();

        addChangeSpaceTitleItem();

        // A reset request exists only for user home pages and home rich pages, so other pages get
        // no reset item.
        final CanBePersistedOnServer resetPageRequest = getResetPageRequest();
        if (resetPageRequest != null) {
            addResetItem(resetPageRequest);
        }
    }

    /**
     * Returns null, meaning no reset item, unless the page is a user home page or a home rich
     * page.
     */
    @Nullable
    private CanBePersistedOnServer getResetPageRequest() {
        if (!model.getRpeModel().isUserHomePage() && !model.getRpeModel().isHomeRichPage()) {
            return null;
        }
        return new ResetPageContentRequest(model.getPageReference());
    }

    /**
     * Adds a plain menu item with a label, an icon and a click action. It relies on context and
     * button having been set by getUiProxy.
     */
    protected void addItem(@NotNull final String buttonName, @NotNull final String iconPath, @NotNull final Runnable action) {
        final SharedMenuItem item = context.create().button().menuItem(buttonName).setIcon(iconPath)
                .setSelectionHandler(action);
        button.addMenuItem(item);
    }

    protected void addCreateMenuItem() {
        final NewArtifactDialogConfiguration configuration = model.getRpeModel().getPermissions().getNewArtifactConfiguration();
        // Skipped when the permissions give no configuration or the configuration says it should
        // not be shown. The separator below is then also omitted.
        if (configuration == null || !configuration.shouldBeShown()) {
            return;
        }

        addItem(localization().getString("richpages.toolbar.createNew.title"), "/cydevia/ria/images/actions/create_artifact.png",
                new Runnable() {
                    @Override
                    public void run() {
                        new NewArtifactDialog(context, configuration).show();
                    }
                });
        button.addSeparator();
    }

    protected void addPdfExportMenuItem() {
        button.addMenuItem(RichTextToolbarUtil.createPdfExportMenuItem(context)
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        // Each click builds a fresh dialog from the current URL. The previous one
                        // is unregistered first so the parent widget does not keep stale children.
                        if (pdfDialog != null) {
                            getParentWidget().unRegisterChild(pdfDialog);
                        }

                        pdfDialog = new PDFDialog(getUrl(), null, new PDFDialogPage.PDFExportConfigurationProvider() {

                            // Stays null until show() is called, so both unsaved-change checks
                            // report false before the configuration dialog has been opened.
                            private PdfExportConfigurationDialog dialog;

                            @Override
                            public void show() {
                                ModelObjectReference reference = model.getRpeModel().getReference();
                                // Without a requested revision, the reference is switched to its
                                // current form. A pinned revision is kept as is, so the export
                                // uses the revision being viewed.
                                if (reference.requestedRevision() == null) {
                                    reference = reference.getCurrent();
                                }

                                dialog = new PdfExportConfigurationDialog(new RpePdfExportConfig(reference), context);
                            }

                            @Override
                            public boolean areThereUnsavedChanges() {
                                return dialog != null && dialog.areThereUnsavedChanges();
                            }

                            @Override
                            public boolean areThereChangesForSave() {
                                return dialog != null && dialog.areThereChangesForSave();
                            }
                        });

                        getParentWidget().registerChild(pdfDialog);
                        pdfDialog.show();
                    }
                }));
    }

    protected void addPrintMenuItem() {
        button.addMenuItem(RichTextToolbarUtil.createPrintMenuItem(context).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // Print is abandoned when the model's discard-changes check returns false.
                if (!model.getRpeModel().checkDiscardChanges()) {
                    return;
                }
                ModelObjectReference reference = model.getPageReference();
                if (reference.requestedRevision() == null) {
                    reference = reference.getCurrent();
                }
                final RichTextPrintDialog dialog = new RichTextPrintDialog(new RpePrintModel(reference, getRendererParameters()),
                        context);
                dialog.show();
            }

            @NotNull
            private StrictMap<String, String> getRendererParameters() {
                return model.getRpeModel().getParameters();
            }
        }));
    }

    /**
     * Used by subclasses. No item is added without edit permission or while a past revision is
     * shown. On click, pages created from a template go through a customization dialog anchored to
     * the menu button; other pages go straight to the model's edit handler.
     */
    protected void addCustomizePageItem(@NotNull final String buttonName, @NotNull final String iconPath,
                                        @NotNull final String objectType, @NotNull final String pluralObjectType) {
        final RpeModel rpeModel = model.getRpeModel();
        if (!rpeModel.getPermissions().canEdit() || isInHistory()) {
            return;
        }
        final SharedMenuItem item = context.create().button().menuItem(buttonName).setIcon(iconPath);
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // Checked at click time rather than when the item is added, so it reflects the
                // page details current at that moment.
                if (rpeModel.getDetails().isPageFromTemplate()) {
                    new CustomizeRpeObjectPageFromTemplateDialog(rpeModel, item, objectType, pluralObjectType).show(button);
                } else {
                    rpeModel.handleEdit(item);
                }
            }
        });
        button.addMenuItem(item);
    }

    protected void addDownloadMenuItem() {
        // Only rich pages get a download item. This also guarantees the RichPageReference cast in
        // getRepoPageUrl holds.
        if (!model.getRpeModel().isRichPage()) {
            return;
        }

        button.addMenuItem(RichTextToolbarUtil.createDownloadMenuItem(context).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // Builds a relative URL to downloadDirectory.jsp under cydevia/svnwebclient,
                // passing the repository path of the page as url. For example, viewing revision
                // 1234 adds crev=1234, while the current version adds no crev.
                final EasyURL result = new EasyURL();
                result.addPathParts("cydevia", "svnwebclient", "downloadDirectory.jsp");
                result.setQueryParam("url", getRepoPageUrl());

                final String revision = model.getPageReference().requestedRevision();
                if (revision != null) {
                    result.setQueryParam("crev", revision);
                }

                final HtmlLink link = HtmlLinkFactory.fromEncodedRelativeUrl(result.toEncodedURL());
                // If the URL cannot be turned into a link, the click does nothing.
                if (link != null) {
                    context.browserProxy().navigateToLink(link, true);
                }
            }
        }));
    }

    /**
     * Used by subclasses. No item is added while a past revision is shown or without delete
     * permission. On click it asks for confirmation naming objectType, then persists removeRequest
     * while an RPC popup panel is shown.
     */
    protected void addDeleteItem(@NotNull final String objectType, @NotNull final CanBePersistedOnServer removeRequest) {
        if (isInHistory() || !model.getRpeModel().getPermissions().canDelete()) {
            return;
        }

        addItem(localization().getString("definition.delete"), "/cydevia/ria/images/actions/delete.png", new Runnable() {
            @Override
            public void run() {
                if (!context.browserProxy().confirm(
                        localization().getString("form.message.deletion.confirm", new String[] { objectType }))) {
                    return;
                }
                final SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(null);
                context.service().universalService().persist(removeRequest, new RPCExtendedCallback<CanBePersistedOnServer>(null, rpcPopupPanel, false) {
                    @Override
                    public void callback(final CanBePersistedOnServer result) {
                        final RpeView view = model.getRpeModel().getView();
                        // The view may have been detached while the request was in flight. In that
                        // case the deleted state is not applied.
                        if (view.isStillAttached()) {
                            view.wasDeleted();
                        }
                    }

                });
            }
        });
    }

    /**
     * Unlike delete, the item is still added without reset permission. It is then disabled and
     * shows a tooltip instead.
     */
    private void addResetItem(@NotNull final CanBePersistedOnServer removeRequest) {
        if (isInHistory()) {
            return;
        }

        final SharedMenuItem item = context.create().button().menuItem(localization().getString("definition.reset")).setIcon("/cydevia/ria/images/actions/simple_reset.png");
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                if (!context.browserProxy().confirm(
                        localization().getString("form.message.reset"))) {
                    return;
                }

                final SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(null);
                context.service().universalService().persist(removeRequest, new RPCExtendedCallback<CanBePersistedOnServer>(null, rpcPopupPanel, false) {
                    @Override
                    public void callback(final CanBePersistedOnServer result) {
                        final RpeView view = model.getRpeModel().getView();
                        if (view.isStillAttached()) {
                            // After a successful reset, the item is disabled and the page model is
                            // refreshed, but only if the view is still attached.
                            item.setEnabled(false);
                            model.getRpeModel().refresh();
                        }
                    }
                });
            }
        });
        // Applied after the handler is set, so the item carries its action but cannot be clicked.
        if (!model.getRpeModel().getPermissions().canResetContent()) {
            item.setEnabled(false);
            item.setTooltip(Localization.getString("form.message.reset.tooltip"));
        }
        button.addMenuItem(item);
    }

    /**
     * Shown only at the current revision and with space-title permission. Clicking it delegates to
     * the view's title dialog.
     */
    private void addChangeSpaceTitleItem() {
        if (isInHistory() || !model.getRpeModel().getPermissions().canChangeSpaceTitle()) {
            return;
        }
        final SharedMenuItem menuItem = context.create().button().menuItem(localization().getString("wiki.toolbar.menuItem.changeSpaceTitle")).
                setIcon("/cydevia/wiki/skins/sidecar/textfield_rename.png");
        menuItem.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                model.getRpeModel().getView().showChangeTitleDialog();
            }
        });
        button.addMenuItem(menuItem);
    }

    /**
     * Casts the page reference to RichPageReference, which holds because the caller's item exists
     * only for rich pages. For example, project location "/Repo/Proj", space path "_default" and
     * name "Home" give "/Repo/Proj/.cydevia/pages/spaces/_default/Home".
     */
    @NotNull
    private String getRepoPageUrl() {
        final StringBuilder path = new StringBuilder();
        // Builds a path like "<projectLocation>/.cydevia/pages/spaces/<spacePath>/<name>"; a null
        // project location leaves the path starting with "/.cydevia".
        RichPageReference pageReference = (RichPageReference) model.getPageReference();
        final SpaceReference spaceReference = pageReference.spaceReference();

        String projectLocation = model.getRpeModel().getDetails().getProjectLocation();
        if (projectLocation != null) {
            path.append(projectLocation);
        }

        path.append("/.cydevia/pages/spaces/").
                append(spaceReference.spacePath()).
                append("/").
                append(pageReference.name());

        return path.toString();
    }

    private IHTMLJsContainerWidget getParentWidget() {
        return model.getRpeModel().getParentWidget();
    }

    /**
     * Generated fresh on each export click from the current page reference and render parameters,
     * so parameter changes after the menu was built are included.
     */
    public EasyURL getUrl() {
        return new RpePdfExportUrlGenerator(context, model.getPageReference(), model.getRpeModel().getParameters()).generate();
    }

    /**
     * Only hides the open menu. Menu items are not rebuilt or re-checked on updates.
     */
    @Override
    public void update() {
        this.button.hideMenu();
    }

    /**
     * The event context is ignored; every event just closes the menu.
     */
    @Override
    public void update(@NotNull final RpeEventContext eventContext) {
        update();
    }

    /**
     * Reports that no keyboard shortcut is handled by this item.
     */
    @Override
    public boolean handleShortcut(@NotNull final SharedEvent event) {
        return false;
    }

    @NotNull
    protected SharedLocalization localization() {
        return context.localization();
    }
}
