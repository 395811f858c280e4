/*
 * Builds the operations drop-down menu for a document editor toolbar and carries out its entries:
 * filter, find, find-and-replace, print, PDF export, language, rename, reuse, branch, compare,
 * update-derived, Word round-trip and ReqIF round-trip. The menu button is created once, on the
 * first getUiProxy call, and fillMenu chooses entries from the model's navigation state (query and
 * language), its permissions, the context's baseline revision and the document-properties sidebar.
 * Selection handlers open dialogs or call the view, the navigation helper or Workbench. Dialogs
 * kept in fields are unregistered from the parent widget before being replaced, and the new one is
 * registered. Keyboard shortcuts reach the same handlers, and unsaved-change queries are answered
 * by the last PDF dialog.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DleNavigationHelper;
import com.cydevia.alm.shared.dle.DlePrintModel;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.dle.export.DlePdfExportConfig;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentsController;
import com.cydevia.alm.shared.dle.sidebar.document.DleDocumentPropertiesSidebar;
import com.cydevia.alm.shared.reqif.ExportReqIFDialog;
import com.cydevia.alm.shared.reqif.ImportReqIFDocumentDialog;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.RichTextPrintDialog;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.export.PdfExportConfigurationDialog;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarUtil;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.BranchDocumentDialogPage;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialogPage;
import com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripExportDialog;
import com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripExportDialogConfig;
import com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripImportDialog;
import com.cydevia.alm.ui.client.tracker.BranchModuleParameters;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleOperationsButton implements RichTextToolbarItem<DleEventContext>, CommonComponentWithChanges {
    
    @NotNull
    private final DleModel model;
    /**
     * Computed once in the constructor; it decides both whether the menu entry exists and whether
     * the find-and-replace shortcut is handled.
     */
    private boolean enableFindAndReplace;
    /**
     * True only for lazily loaded documents, so a fully loaded document gets neither the plain
     * find entry nor its shortcut.
     */
    private boolean enableFind;
    /**
     * Null until getUiProxy runs. update, and every menu-building method, dereference it, so they
     * rely on getUiProxy having been called first.
     */
    private SharedMenuButton button;
    /**
     * The context from the first getUiProxy call. Localization, the button factory and the
     * baseline revision are all read from it afterwards.
     */
    private UiContext context;
    /**
     * The last branch dialog registered with the parent widget, kept so it can be unregistered
     * before a new one is opened.
     */
    private transient BranchDocumentDialog branchModuleDialog;
    private RoundTripExportDialog roundTripExportDialog;
    private RoundTripImportDialog roundTripImportDialog;
    /**
     * The last PDF export dialog. It is the only source for the unsaved-change checks at the end
     * of this class.
     */
    private PDFDialog pdfDialog;
    
    /**
     * Example: with lazy load on and a read-only page, find is enabled and find-and-replace is
     * not. With lazy load off, find-and-replace follows the caller's flag whatever the edit
     * permission, and plain find is off.
     */
    public DleOperationsButton(@NotNull DleModel model, boolean enableFindAndReplace) {
        this.model = model;
        this.enableFind = model.getLazyLoadParams().isDocumentLazyLoad();
        this.enableFindAndReplace = enableFindAndReplace && (model.getPermissions().isPageEditable() || !this.enableFind);
    }
    
    /**
     * Later calls return the same button and ignore their context argument, because the menu is
     * filled only once.
     */
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (button == null) {
            this.context = context;
            button = RichTextToolbarUtil.createMenuButton(context);
            fillMenu();
        }
        return button;
    }

    /**
     * Entries appear in the order of these calls. The menu is built once, so later changes to
     * query, language or permissions do not change which entries exist.
     */
    private void fillMenu() {
        DleNavigationHelper helper = model.getNavigationHelper();
        // The filter entry is offered only when neither a query nor a language is active.
        if (helper.getQuery() == null && helper.getLanguage() == null) {
            addFilterItem();
        }
        if (enableFind) {
            addFindButton();
        }
        if (enableFindAndReplace) {
            addFindReplaceItem();
        }
        addPrintMenuItem();
        addPdfExportMenuItem();
        addLanguageMenuItem();
        // Rename, reuse, branch, compare, update-derived and the round-trip groups are skipped
        // entirely while a language is selected.
        if (helper.getLanguage() == null) {
            if (model.getPermissions().canRenameDocument() && model.getPermissions().isPageEditable()) {
                addRenameMenuItem();
            }
            if (model.getNavigationHelper().getQuery() == null) {
                addReuseMenuItem();
            }
            addBranchMenuItem();
            // The compare submenu is built by the navigation helper, which receives the same
            // button and context.
            model.getNavigationHelper().addCompareDocumentSubMenu(button, context);
            addUpdateDerivedMenuItem();
            // The separator and both round-trip groups depend on module permission only. Entries
            // inside them carry their own checks.
            if (model.getPermissions().canUseModules()) {
                button.addSeparator();
                addRoundTripItems();
                addReqIFRoundTripItems();
            }
        }
    }

    /**
     * Selecting this entry hands an empty query to the navigation helper. That makes the query
     * non-null, unlike the state required to show this entry.
     */
    private void addFilterItem() {
        button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.filter")).setIcon(
                "/cydevia/ria/images/dle/operations/filter.png").setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                model.getNavigationHelper().setQuery("");
            }
        }));
    }

    private void addFindButton() {
        button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.find")).setIcon(
                "/cydevia/ria/images/dle/operations/find_and_replace.png").setSubLabel(Shortcuts.find.getLabel(context))
                .setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        handleFind();
                    }
                }));
    }

    private void addFindReplaceItem() {
        button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.findAndReplace"))
                .setIcon("/cydevia/ria/images/dle/operations/find_and_replace.png")
                .setSubLabel(Shortcuts.findReplace.getLabel(context)).setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        handleFindReplace();
                    }
                }));
    }

    private void handleFindReplace() {
        model.getView().showFindAndReplaceDialog();
    }

    private void handleFind() {
        model.getView().showFindDialog();
    }

    /**
     * The event context is not read. Every update re-enables the button and closes any open menu.
     */
    @Override
    public void update(@NotNull DleEventContext eventContext) {
        button.setEnabled(true);
        button.hideMenu();
    }

    /**
     * The shortcuts are checked in this order: find-and-replace, find, print. A match stops the
     * browser default and returns true; otherwise false lets other handlers see the event.
     */
    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        if (Shortcuts.findReplace.is(event) && enableFindAndReplace) {
            event.preventDefault();
            handleFindReplace();
            return true;
        } 
        // When both shortcuts could match the same event, find-and-replace wins because it is
        // tested first.
        if (Shortcuts.find.is(event) && enableFind) {
            event.preventDefault();
            handleFind();
            return true;
        } 
        // Print is handled whatever the flags. It still goes through the discard-changes check in
        // handlePrintMenuItem.
        if (Shortcuts.print.is(event)) {
            event.preventDefault();
            handlePrintMenuItem();
            return true;
        } 
        return false;
    }

    private void addRenameMenuItem() {
        button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.rename")).setIcon(
                "/cydevia/ria/images/dle/operations/move.png").setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                handleShowRenameDialog();
            }
        }));
    }

    private void handleShowRenameDialog() {
        model.getView().showRenameDialog();
    }

    /**
     * Reuse is hidden while a baseline revision is shown, and also when the permission is missing.
     */
    private void addReuseMenuItem() {
        if (context.baselineRevision() != null) {
            return;
        }
        if (model.getPermissions().canReuseDocument()) {
            button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.reuseDocument"))
                    .setIcon("/cydevia/ria/images/dle/operations/reuse.png").setSelectionHandler(new Runnable() {

                        @Override
                        public void run() {
                            // The details carry project id, name and space path. The requested
                            // revision may be null, in which case the field is null as well.
                            DocumentReference reference = model.getDocumentReference();
                            ReuseModuleDetails details = new ReuseModuleDetails(reference.projectId(), reference.name(),
                                    reference.spaceReference().spacePath());
                            details.revision = reference.requestedRevision();
                            Workbench.getInstance().reuseDocument(details);
                        }
                    }));
        }
    }

    /**
     * Branching needs all of these: no baseline revision, module and branch permissions, and a
     * document that is not derived.
     */
    private void addBranchMenuItem() {
        if (context.baselineRevision() != null) {
            return; 
        }
        boolean canUseModules = model.getPermissions().canUseModules();
        boolean canBranchModules = model.getPermissions().canBranchDocuments();
        boolean isDerivedModule = documentProperties().isDerivedDocument();
        if (canUseModules && canBranchModules && !isDerivedModule) {
            button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.branchDocument"))
                    .setIcon("/cydevia/ria/images/dle/operations/branch.png").setSelectionHandler(new Runnable() {

                        @Override
                        public void run() {
                            executeBranchDocument();
                        }
                    }));
        }
    }

    /**
     * Answers the Word export dialog from live model and context state at the moment each method
     * is called, not from a snapshot taken when the dialog is created.
     */
    private class RoundTripExportDialogConfigImpl implements RoundTripExportDialogConfig {

        @Override
        @Nullable
        public String getFilter() {
            return model.getNavigationHelper().getQuery();
        }

        @Override
        @Nullable
        public String getRevision() {
            // A baseline revision takes precedence. Only when none is set does the navigation
            // helper's revision apply.
            String revision = context.baselineRevision();
            return revision != null ? revision :  model.getNavigationHelper().getRevision();
        }

        /**
         * Returns false only when no baseline and no requested revision are set, and the page is
         * editable or the document is not derived. Example: a read-only derived document at its
         * head revision returns true.
         */
        @Override
        public boolean showOnlyReviewType() {
            if (context.baselineRevision() == null && model.getDocumentReference().requestedRevision() == null
                    && (model.getPermissions().isPageEditable() || !model.getSidebarModel().getDocumentPropertiesSidebar().isDerivedDocument())) {
                return false;
            } 
            return true;
        }

        @Override
        @NotNull
        public DocumentReference getDocumentReference() {
            return model.getDocumentReference();
        }

    }

    /**
     * A modal-style dialog of fixed size 600×400 whose page closes it through the callback
     * installed below.
     */
    private class BranchDocumentDialog extends Dialog<BranchDocumentDialogPage> {
        public BranchDocumentDialog(BranchModuleParameters parameters, @NotNull String actualRevision) {
            super(new BranchDocumentDialogPage(parameters, actualRevision), context.localization().getString("dialog.branchDocument"), true);
            page.setCloseCallBack(new IJSCallback() {
                @Override
                public void callBack() {
                    close();
                }
            });
            setWidth(600);
            setHeight(400);
        }
    }

    /**
     * The previous dialog is unregistered first so that only the newest branch dialog stays a
     * child of the parent widget.
     */
    private void executeBranchDocument() {
        if (branchModuleDialog != null) {
            getParentWidget().unRegisterChild(branchModuleDialog);
        }
        DocumentReference reference = model.getDocumentReference();
        BranchModuleParameters parameters = new BranchModuleParameters();
        // The parameters take the old-style scope from the reference, the requested revision
        // (possibly null), the document label and the current query.
        parameters.sourceModuleScope = DocumentUtils.referenceToOldScope(reference);
        parameters.revision = reference.requestedRevision();
        parameters.titleOrName = model.getDocumentItem().getLabel();
        parameters.query = model.getNavigationHelper().getQuery();
        // The actual revision is passed through ObjectUtils.notNull because the dialog takes it as
        // a non-null argument.
        branchModuleDialog = new BranchDocumentDialog(parameters, ObjectUtils.notNull(model.getDocumentReference().actualRevision()));
        getParentWidget().registerChild(branchModuleDialog);
        branchModuleDialog.show();
    }

    /**
     * Casts the mediator, so any mediator of another type makes this throw ClassCastException. The
     * branch, Word round-trip and PDF handlers all call it.
     */
    private IHTMLJsContainerWidget getParentWidget() {
        return ((ModuleHomeMediatorProxyNew)model.getMediator()).getParentWidget();
    }

    /**
     * Only derived documents get this entry. It is disabled when the source is unresolvable, and a
     * tooltip is added in that case.
     */
    private void addUpdateDerivedMenuItem() {
        if (documentProperties().isDerivedDocument()) {
            boolean isDerivedFromUnresovable = documentProperties().isDerivedFromUnresolvable();
            SharedMenuItem item = button().menuItem(context.localization().getString("richtext.toolbar.operations.updateDocument")).setIcon(
                    "/cydevia/ria/images/dle/update_derived_document.png").setEnabled(!isDerivedFromUnresovable)
                    .setSelectionHandler(new Runnable() {

                        @Override
                        public void run() {
                            // Nothing happens if the user declines to discard pending changes.
                            if (model.getNavigationHelper().checkDiscardChanges()) {
                                DocumentReference reference = model.getDocumentReference();
                                // replaceAll strips every "modules/" occurrence from the path.
                                // Example: "a/modules/b" becomes "a/b". The third argument is
                                // null.
                                Workbench.updateDerivedDocument(reference.projectId(),
                                        DocumentUtils.referenceToOldScope(reference).getDSPath().replaceAll("modules/", ""), null);
                            }
                        }
                    });
            if (isDerivedFromUnresovable) {
                item.setTooltip(context.localization().getString("richtext.toolbar.operations.updateDocument"));
            }
            button.addMenuItem(item);
        }
    }

    private void addRoundTripItems() {
        SharedMenuItem mainItem = button().menuItem(context.localization().getString("richtext.toolbar.operations.wordRoundTrip")).setIcon(
                "/cydevia/ria/images/dle/operations/word.png");
        RichTextToolbarUtil.addSubMenu(button, mainItem, createRoundTripSubMenuItems());
    }

    /**
     * Export is always offered. Import is added only for editable pages or derived documents, so
     * the list holds one or two items.
     */
    @NotNull
    private List<SharedMenuItem> createRoundTripSubMenuItems() {
        ArrayList<SharedMenuItem> subItems = new ArrayList<SharedMenuItem>(2);
        subItems.add(createRoundTripExport());
        if (model.getPermissions().isPageEditable() || documentProperties().isDerivedDocument()) {
            subItems.add(createRoundTripImport()); 
        }
        return subItems;
    }

    @NotNull
    private SharedMenuItem createRoundTripImport() {
        return button().menuItem(context.localization().getString("richtext.toolbar.operations.wordRoundTripImport"))
                .setIcon("/cydevia/ria/images/dle/operations/import_roundtrip.png").setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        // The old dialog is unregistered before the discard check, so it is
                        // detached even when the user then cancels.
                        if (roundTripImportDialog != null) {
                            getParentWidget().unRegisterChild(roundTripImportDialog);
                        }
                        if (model.getNavigationHelper().checkDiscardChanges()) {
                            roundTripImportDialog = new RoundTripImportDialog(new RoundTripImportDialog.IRoundTripCallback() {
                                
                                @Override
                                public void finished() {
                                    // After the import finishes, the navigation helper refreshes
                                    // the document view.
                                    model.getNavigationHelper().refresh();
                                }
                            });
                            getParentWidget().registerChild(roundTripImportDialog);
                            roundTripImportDialog.show();
                        }
                    }
                });
    }
    
    @NotNull
    private SharedMenuItem createRoundTripExport() {
        return button().menuItem(context.localization().getString("richtext.toolbar.operations.wordRoundTripExport"))
                .setIcon("/cydevia/ria/images/dle/operations/export_roundtrip.png").setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        if (roundTripExportDialog != null) {
                            getParentWidget().unRegisterChild(roundTripExportDialog);
                        }
                        if (model.getNavigationHelper().checkDiscardChanges()) {
                            // Each export uses a new config object, which reads the filter,
                            // revision and review mode when the dialog asks.
                            roundTripExportDialog = new RoundTripExportDialog(new RoundTripExportDialogConfigImpl());
                            getParentWidget().registerChild(roundTripExportDialog);
                            roundTripExportDialog.show();
                        }
                    }
                });
    }

    @NotNull
    private DleDocumentPropertiesSidebar documentProperties() {
        return model.getSidebarModel().getDocumentPropertiesSidebar();
    }

    /**
     * Creates a new factory from the stored context on each call, so it must not run before
     * getUiProxy has set the context.
     */
    @NotNull
    private SharedButtonFactory button() {
        return context.create().button();
    }

    private void addPdfExportMenuItem() {
        button.addMenuItem(RichTextToolbarUtil.createPdfExportMenuItem(context).setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                // The same pattern as the round-trip items: unregister the old dialog, check for
                // pending changes, then create, register and show.
                if (pdfDialog != null) {
                    getParentWidget().unRegisterChild(pdfDialog);
                }
                if (model.getNavigationHelper().checkDiscardChanges()) {
                    pdfDialog = new PDFDialog(model.getMediator().getModuleHomeUrlForPdf(),
                            model.getNavigationHelper().getLanguage(), new PDFDialogPage.PDFExportConfigurationProvider() {

                                // Stays null until show runs. The two change queries below report
                                // false until then.
                                private PdfExportConfigurationDialog dialog;

                                @Override
                                public void show() {
                                    DocumentReference documentReference = model.getDocumentReference();
                                    // Without a requested revision the current reference is used;
                                    // otherwise the reference keeps the requested revision.
                                    if (documentReference.requestedRevision() == null) {
                                        documentReference = documentReference.getCurrent();
                                    }
                                    dialog = new PdfExportConfigurationDialog(new DlePdfExportConfig(documentReference), context);
                                }

                                @Override
                                public boolean areThereUnsavedChanges() {
                                    if (dialog != null && dialog.areThereUnsavedChanges()) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }

                                @Override
                                public boolean areThereChangesForSave() {
                                    if (dialog != null && dialog.areThereChangesForSave()) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            });
                    getParentWidget().registerChild(pdfDialog);
                    pdfDialog.show();
                }
            }
        }));
    }
    
    private void addPrintMenuItem() {
        button.addMenuItem(button().menuItem(context.localization().getString("richtext.toolbar.operations.print")).setIcon(
                "/cydevia/ria/images/dle/operations/print.png").setSubLabel(Shortcuts.print.getLabel(context))
                .setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        handlePrintMenuItem();
                    }
                }));
    }
    
    /**
     * Print uses the same rule as PDF export: the current reference when no revision was
     * requested. It is aborted if the user keeps pending changes.
     */
    private void handlePrintMenuItem() {
        if (model.getNavigationHelper().checkDiscardChanges()) {
            DocumentReference documentReference = model.getDocumentReference();
            if (documentReference.requestedRevision() == null) {
                documentReference = documentReference.getCurrent();
            }
            RichTextPrintDialog dialog = new RichTextPrintDialog(new DlePrintModel(documentReference, getRendererParameters()), context);
            dialog.show();
        }
    }
    
    /**
     * The exclusion flag is the inverse of the resolved-comments display setting. Example:
     * resolved comments hidden in the sidebar gives resolvedCommentMarksExcluded = true.
     */
    private DocumentRendererParameters getRendererParameters() {
        DocumentRendererParameters rendererParameters = model.getNavigationHelper().createDocumentRendererParameters().myClone();
        rendererParameters.resolvedCommentMarksExcluded = !DleCommentsController.areResolvedCommentsShown(context);
        return rendererParameters;
    }

    private void addLanguageMenuItem() {
        model.getNavigationHelper().createLanguageSubmenu(button, context);
    }
    
    /**
     * The submenu is always attached. When a reason is returned, the parent item is disabled and
     * the reason is shown as its tooltip.
     */
    private void addReqIFRoundTripItems() {
        SharedMenuItem mainItem = button().menuItem(context.localization().getString("richtext.toolbar.operations.reqIfRoundtrip")).setIcon(
        "/cydevia/ria/images/control/Reqif.png");
        String cannotUseReqIfReason = model.getPermissions().getCannotUseReqIfReason();
        RichTextToolbarUtil.addSubMenu(button, mainItem, createReqIFRoundTripSubMenuItems());
        if (cannotUseReqIfReason != null) {
            mainItem.setEnabled(false);
            mainItem.setTooltip(cannotUseReqIfReason);
        }
    }

    /**
     * Unlike the Word group, both export and import are always listed. Import availability is
     * expressed by enabling or disabling the item instead.
     */
    @NotNull
    private List<SharedMenuItem> createReqIFRoundTripSubMenuItems() {
        ArrayList<SharedMenuItem> subItems = new ArrayList<SharedMenuItem>(2);
        subItems.add(createReqIFRoundTripExport());
        subItems.add(createReqIFRoundTripImport());
        return subItems;
    }

    @NotNull
    private SharedMenuItem createReqIFRoundTripImport() {
        // A null reason leaves the item enabled with a null tooltip. Any non-null reason disables
        // the item and becomes the tooltip.
        String cannotUseReqIfImportReason = model.getPermissions().getCannotUseReqIfImportReason();
        return button().menuItem(context.localization().getString("richtext.toolbar.operations.wordRoundTripImport"))
                .setIcon("/cydevia/ria/images/dle/operations/import.png")
                .setEnabled(cannotUseReqIfImportReason == null)
                .setTooltip(cannotUseReqIfImportReason)
                .setSelectionHandler(new Runnable() {

                          @Override
                          public void run() {
                              // Only the space path of the current document is passed, not the
                              // document name.
                              new ImportReqIFDocumentDialog(context, model.getDocumentReference().spaceReference().spacePath()).show();
                          }
                });
    }
    
    @NotNull
    private SharedMenuItem createReqIFRoundTripExport() {
        return button().menuItem(context.localization().getString("richtext.toolbar.operations.wordRoundTripExport"))
                .setIcon("/cydevia/ria/images/dle/operations/export.png")
                .setSelectionHandler(new Runnable() {

                          @Override
                          public void run() {
                              // The dialog receives the space path, the document name, the display
                              // label and a flag from the Workbench init data, and is shown with a
                              // null argument.
                              DocumentReference documentReference = model.getDocumentReference();
                              new ExportReqIFDialog(context,
                                                              documentReference.spaceReference().spacePath(), 
                                                              documentReference.name(), 
                                                              model.getDocumentItem().getLabel(), 
                                                              Workbench.getInstance().getInitData().canUseRif11a).show(null);
                          }
                });
    }

    /**
     * Only the most recent PDF dialog is consulted. It returns false before any PDF export has
     * been opened.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (pdfDialog != null) {
            return pdfDialog.getPage().areThereUnsavedChanges();
        } else {
            return false;
        }
    }

    /**
     * Reads the same PDF dialog page as areThereUnsavedChanges, with the same false result when no
     * PDF dialog exists.
     */
    @Override
    public boolean areThereChangesForSave() {
        if (pdfDialog != null) {
            return pdfDialog.getPage().areThereChangesForSave();
        } else {
            return false;
        }
    }
    
    
}
