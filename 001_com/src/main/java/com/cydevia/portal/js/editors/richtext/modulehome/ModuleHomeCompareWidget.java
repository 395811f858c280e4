/*
 * Shows the differences between two revisions of a module in a toolbar-topped panel with several
 * views: the rendered document in a frame, the work item changes (HTML or a proxy-based widget),
 * the custom field changes, and a view-selection form. The constructor picks the starting tab from
 * the parameters. For the document tab it first asks the server whether the work item count
 * exceeds a limit, then fetches the compare data, whose callback builds the widgets, the toolbar
 * and the first view, in that order. The view data is fetched the first time a view is opened and
 * kept in fields, so switching back reuses it. View switches go through setContent and then run
 * the registered callback, so the host can read the new tab back through getParameters.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.http.client.UrlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.compare.DleCompareModel;
import com.cydevia.alm.shared.dle.compare.DleWorkItemsCompare;
import com.cydevia.alm.shared.dle.export.DlePdfExportConfig;
import com.cydevia.alm.shared.rt.RichTextPrintDialog;
import com.cydevia.alm.shared.rt.export.PdfExportConfigurationDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialogPage;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareData;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The only unsaved state this editor reports comes from the PDF export dialog, which decides
 * whether leaving the page needs a confirmation.
 */
public class ModuleHomeCompareWidget extends HTMLJsContainerWidget implements IEditorWidget {
    /**
     * Sentinel values of the "next" and "previous" attributes on change anchors in the compared
     * document; they mark the two ends of the change chain and disable the matching navigation
     * button.
     */
    private static final String LAST_DIFF = "last-diff";//$NON-NLS-1$
    private static final String FIRST_DIFF = "first-diff";//$NON-NLS-1$
    /**
     * Root child that is passed to every RPC callback of this widget and that receives the
     * composite once the compare data has loaded.
     */
    private HTMLRPCAwareContainer container;
    private JSToolbar toolbar;
    private HTMLComposite composite;
    private HTMLContainer contentContainer;
    /**
     * Frame for the document view; in new mode its body is filled with model HTML, otherwise it
     * loads the compare URL; next and previous scroll inside its document.
     */
    private JFrame historyContainer;
    private ToolbarButton documentViewButton;
    private ToolbarButton WIViewButton;
    private ToolbarButton fieldsViewButton;
    private ToolbarButton nextChange;
    private ToolbarButton previousChange;
    /**
     * Holds the print and PDF items; only the document and view-selection tabs leave it enabled.
     */
    private ToolbarPopupButton operationsButton;
    private HTMLTextWidget changes;
    private HTMLScrollPane scrollPane;
    protected PDFDialog pdfDialog;
    @Nullable
    private CompareViewSelectionForm compareViewSelectionForm;
    /**
     * Assigned once by the load callback; the revision numbers and URLs built later all read from
     * it, so nothing that uses it may run before load completes.
     */
    private JSModuleHomeCompareData compareData;
    /**
     * Cached HTML of the old work item view and of the fields view; null means not fetched yet,
     * and after the first response they are never null.
     */
    private String WICompare;
    private String fieldsCompare;
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    private final UiContext context = ClientUiContext.getInstance();
    private final IScope scope;
    private final boolean newDle;
    /**
     * Ids of the neighbouring change anchors around the last one scrolled to; a null nextId means
     * the first change has not been searched for yet.
     */
    private String nextId;
    private String previousId;
    private DleCompareModel compareModel;
    private DleWorkItemsCompare workItemCompare;
    /**
     * Owns the current tab, starting from the parameters and written back into them by
     * getParameters.
     */
    private ModuleCompareTabResolver tabResolver;
    @Nullable
    private Runnable parametersChangedCallback;

    @NotNull
    private Map<String, String> parameters;

    /**
     * The wiView and cfView flags are only read when the resolver starts on the document tab, and
     * cfView is checked second, so with both set the fields tab wins. The document tab is the only
     * one that goes through the work item limit check before loading.
     */
    public ModuleHomeCompareWidget(IScope scope, Map<String, String> parameters, boolean newDle) {
        this.scope = scope;
        this.newDle = newDle;
        container = new HTMLRPCAwareContainer();
        registerChild(container);
        this.parameters = parameters;
        tabResolver = new ModuleCompareTabResolver(parameters);
        if (tabResolver.isDocument()) {
            if (parameters.get("wiView") != null) {
                tabResolver.setCompareTab(CompareTabs.wi);
            }
            if (parameters.get("cfView") != null) {
                tabResolver.setCompareTab(CompareTabs.fields);
            }
        }
        if (tabResolver.isDocument()) {
            checkWorkItemsCountAndLoad();
        } else {
            load();
        }
    }

    /**
     * Has the universal service initialize a work item count for the "revision" and "revision2"
     * parameters. When the limit is exceeded, the tab becomes the view-selection form built with
     * that limit. load runs after the check whatever the result, including a null one.
     */
    private void checkWorkItemsCountAndLoad() {
        ClientUiContext.getInstance().service().universalService().initialize(
                new ModulesCompareWorkItemsData(scope, parameters.get("revision"), parameters.get("revision2")),
                new RPCRegisteredCallback<ModulesCompareWorkItemsData>() {

                    @Override
                    public void callback(ModulesCompareWorkItemsData result) {
                        if (result != null && result.isExceedsLimit()) {
                            tabResolver.setCompareTab(CompareTabs.viewSelection);
                            createCompareViewSelectionForm(result.getLimit());
                        }
                        ModuleHomeCompareWidget.this.load();
                    }
                });

    }

    /**
     * Order matters inside the callback. createWidgets creates the toolbar that createToolbar
     * fills, and setContent reads the view and navigation buttons that createToolbar creates. On
     * an error message, only the widgets and the message are shown, with no toolbar controls. The
     * composite is placed into the container last, after its content is set.
     */
    private void load() {
        // load data
        service.getCompareData(scope, parameters.get("revision"), parameters.get("revision2"),
                new RPCWidgetCallback<JSModuleHomeCompareData>(null, container, false) {
                    @Override
                    public void callback(JSModuleHomeCompareData result) {
                        compareData = result;
                        createWidgets();
                        if (result.errorMessage == null) {
                            createToolbar();
                            setContent(tabResolver.getCompareTab());
                        } else {
                            addErrorContent(result.errorMessage);
                        }
                        container.setContent(composite);
                    }
                });
    }

    /**
     * The content goes in the middle region and the toolbar at the top. The scroll pane and the
     * frame are not added here; setContent places one of them into the content container on
     * demand. In new mode the frame loads a page that writeDocumentCompareToFrame polls until its
     * body id is dle_compare.
     */
    private void createWidgets() {
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));

        contentContainer = new HTMLContainer();
        composite.addChild(contentContainer, new BorderLayout.Data("middle"));

        scrollPane = new HTMLScrollPane();

        historyContainer = new JFrame(null);
        if (newDle) {
            historyContainer.setUrl("/cydevia/webcontent/dle_compare.jsp?permutation=" + GWT.getPermutationStrongName());
        }
        toolbar = new JSToolbar();
        composite.addChild(toolbar, new BorderLayout.Data("top"));
    }

    /**
     * Choosing a view in the form switches the content and then notifies the host, the same as the
     * toolbar view buttons do.
     */
    private void createCompareViewSelectionForm(int limit) {
        compareViewSelectionForm = new CompareViewSelectionForm(context, limit) {
            @Override
            public void openCompareView(@NotNull CompareTabs compareTab) {
                ModuleHomeCompareWidget.this.setContent(compareTab);
                updateUrl();
            }
        };
    }

    /**
     * The URL has the path parts cydevia, modulehome, document.html and carries the project, the
     * module location and its revision, compare=true, and the two revisions being compared, plus
     * newDle=true in new mode. The old document view, PDF export and old-mode printing all build
     * on it.
     */
    private EasyURL getCompareEasyURL(String firstRevision, String secondRevision) {
        EasyURL easyURL = new EasyURL();
        easyURL.addPathParts("cydevia", "modulehome", "document.html");
        easyURL.setQueryParam("projectId", compareData.projectId);
        easyURL.setQueryParam("moduleLocation", compareData.moduleLocation);
        easyURL.setQueryParam("revision", compareData.moduleRevision);
        easyURL.setQueryParam("compare", "true");
        easyURL.setQueryParam("firstRevision", firstRevision);
        easyURL.setQueryParam("secondRevision", secondRevision);
        if (newDle) {
            easyURL.setQueryParam("newDle", Boolean.TRUE.toString());
        }
        return easyURL;
    }

    /**
     * The message is inserted as HTML, not as text.
     */
    private void addErrorContent(String errorMessage) {
        contentContainer.setHTMLContent(errorMessage);
    }

    /**
     * The tab is stored before updateButtons runs, because the buttons are enabled from the
     * resolver's current tab. The change navigation is shown only for the document tab. A tab not
     * listed in the switch leaves the content as it was.
     */
    private void setContent(CompareTabs tab) {
        tabResolver.setCompareTab(tab);
        setChangesVisible(tabResolver.isDocument());
        updateButtons();
        switch (tab) {
        case viewSelection:
            setViewSelectionView();
            break;
        case document:
            setDocumentView();
            break;
        case wiOld:
            setWorkItemsView();
            break;
        case wi:
            setWorkItemsViewNew();
            break;
        case fields:
            setCustomFieldsView();
            break;
        default:
            break;
        }
    }

    /**
     * Reached only after createCompareViewSelectionForm has run, since only that path selects this
     * tab.
     */
    private void setViewSelectionView() {
        contentContainer.setContent(ObjectUtils.notNull(compareViewSelectionForm).getContent());
    }

    /**
     * New mode applies only when the scope's DS path yields a non-empty space id; otherwise the
     * frame falls back to the URL-based page. The model is fetched once and its HTML is rewritten
     * on later visits. The old-mode URL is set only the first time, so returning to this view does
     * not reload the frame. The frame is attached at once, even while the model request is still
     * pending.
     */
    private void setDocumentView() {
        String spaceName = WikiNavigationHelper.getSpaceIdFromDSPath(scope.getDSPath());
        if (newDle && !StringUtils.isEmptyTrimmed(spaceName)) {
            if (compareModel == null) {
                context.service().universalService().initialize(createNewCompareModel(),
                        new RPCWidgetCallback<DleCompareModel>(null, container, true) {
                            @Override
                            public void callback(DleCompareModel result) {
                                ModuleHomeCompareWidget.this.compareModel = result;
                                writeDocumentCompareToFrame();
                                sizeChanged();
                            }
                        });
            } else {
                writeDocumentCompareToFrame();
            }
        } else {
            if (historyContainer.getEasyURL() == null) {
                historyContainer.setEasyURL(getCompareEasyURL(compareData.oldRevisionNumber, compareData.newRevisionNumber));
            }
        }
        contentContainer.setContent(historyContainer);
    }

    /**
     * Builds a fresh model on each call from the scope's document reference and the two revision
     * numbers. It serves as the server request here, and as the source for printing and for the
     * PDF reference.
     */
    private DleCompareModel createNewCompareModel() {
        DocumentReference reference = DocumentUtils.referenceFromOldScope(scope, null);
        return new DleCompareModel(reference, compareData.oldRevisionNumber, compareData.newRevisionNumber);
    }

    /**
     * Writes the model HTML only once the frame's body exists and carries the id dle_compare.
     * Until then it reschedules itself every 100 ms, because the frame page may not have finished
     * loading when the model arrives.
     */
    private void writeDocumentCompareToFrame() {
        BodyElement body = getFrameBody();
        if (body != null && "dle_compare".equals(body.getId())) {
            body.setInnerHTML(compareModel.getHtml());
        } else {
            new CydeviaTimer() {
                @Override
                public void run() {
                    writeDocumentCompareToFrame();
                }
            }.schedule(100);
        }
    }

    /**
     * Returns null while the frame is not rendered or has no content document. Any exception
     * thrown while reading it is also treated as not ready, which keeps the polling loop going.
     */
    @Nullable
    private BodyElement getFrameBody() {
        FrameElement frameElement = historyContainer.getJDOM();
        if (frameElement == null) {
            return null;
        }
        try {
            Document document = frameElement.getContentDocument();
            if (document == null) {
                return null;
            }
            return document.getBody();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first visit only starts the request; the callback places the result. Later visits show
     * the cached HTML directly.
     */
    private void setWorkItemsView() {
        if (WICompare == null) {
            getWorkItemCompare();
        } else {
            contentContainer.setContent(scrollPane);
            scrollPane.setHTMLContent(WICompare);
        }
    }

    private void setCustomFieldsView() {
        if (fieldsCompare == null) {
            getFieldsCompare();
        } else {
            contentContainer.setContent(scrollPane);
            scrollPane.setHTMLContent(fieldsCompare);
        }
    }

    /**
     * A null or blank result is replaced by a padded, localized "no changes" message. That message
     * is cached too, so the request is made only once.
     */
    private void getWorkItemCompare() {
        service.getWICompare(scope, compareData.oldRevisionNumber, compareData.newRevisionNumber,
                new RPCWidgetCallback<String>(null, container, false) {

                    @Override
                    public void callback(String result) {
                        WICompare = result;
                        contentContainer.setContent(scrollPane);
                        if (WICompare == null || WICompare.trim().length() == 0) {
                            WICompare = "<div style=\"padding:10px;\">" //$NON-NLS-1$
                                    + Localization.getString("form.documentsAndWiki.message.noChanges") //$NON-NLS-1$
                                    + "</div>"; //$NON-NLS-1$
                        }
                        scrollPane.setHTMLContent(WICompare);
                        sizeChanged();
                    }
                });
    }

    /**
     * Works like getWorkItemCompare, but fetches the field changes and uses the fields-specific
     * "no changes" message.
     */
    private void getFieldsCompare() {
        service.getFieldsCompare(scope, compareData.oldRevisionNumber, compareData.newRevisionNumber,
                new RPCWidgetCallback<String>(null, container, false) {

                    @Override
                    public void callback(String result) {
                        fieldsCompare = result;
                        contentContainer.setContent(scrollPane);
                        if (fieldsCompare == null || fieldsCompare.trim().length() == 0) {
                            fieldsCompare = "<div style=\"padding:10px;\">" //$NON-NLS-1$
                                    + Localization.getString("form.documentsAndWiki.message.noChangesFields") + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        scrollPane.setHTMLContent(fieldsCompare);
                        sizeChanged();
                    }
                });
    }

    /**
     * The first visit fetches the compare object, and the callback calls this method again, which
     * then takes the rendering branch. Each visit wraps the object's UI proxy in a new wrapper.
     * Relative positioning is applied only when the content container already has a DOM element.
     */
    private void setWorkItemsViewNew() {
        if (workItemCompare == null) {
            getWorkItemCompareNew();
        } else {
            HTMLJsGwtWidget wrapper = new HTMLJsGwtWidget(workItemCompare.getUiProxy(context));
            wrapper.setCssClass("cydevia-dle-Wrapper");
            contentContainer.setContent(wrapper);
            Element element = contentContainer.getJDOM();
            if (element != null) {
                element.getStyle().setPosition(Style.Position.RELATIVE);
            }
            sizeChanged();
        }
    }

    /**
     * The result is stored before the callback re-enters setWorkItemsViewNew; otherwise that call
     * would fetch again.
     */
    private void getWorkItemCompareNew() {
        context.service().universalService().initialize(new DleWorkItemsCompare(scope, compareData.oldRevisionNumber,
                compareData.newRevisionNumber), new RPCWidgetCallback<DleWorkItemsCompare>(null, container, false) {
                    @Override
                    public void callback(DleWorkItemsCompare result) {
                        workItemCompare = result;
                        setWorkItemsViewNew();
                    }
                });
    }

    /**
     * Each view button is disabled while its own view is shown. The old work item tab has no
     * button of its own but still disables the operations. For example, on the wi tab the work
     * items button and the operations are disabled. On viewSelection all three view buttons and
     * the operations stay enabled.
     */
    private void updateButtons() {

        final boolean wiView = tabResolver.isWorkItemsOld();
        final boolean fieldsView = tabResolver.isFields();
        final boolean wiViewNew = tabResolver.isWorkItems();
        documentViewButton.setDisabled(tabResolver.isDocument());
        WIViewButton.setDisabled(wiViewNew);
        fieldsViewButton.setDisabled(fieldsView);
        operationsButton.setDisabledMenu(wiView || fieldsView || wiViewNew);
        operationsButton.setDisabledAction(wiView || fieldsView || wiViewNew);
    }

    /**
     * The controls are added to the toolbar in this order: history, operations, splitter, revision
     * info, view buttons, change navigation, history toggle.
     */
    private void createToolbar() {
        addHistoryButton();
        addOperationsButton();
        renderSplitter();
        addComparingRevisions();
        addViews();
        addChangeButtons();
        addCurrentButton();
    }

    /**
     * The menu holds print first, then PDF export.
     */
    private void addOperationsButton() {
        List<IContextMenuItem> items = new ArrayList<>();
        addPrintMenuItem(items);
        addPdfExportMenuItem(items);
        operationsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png", Localization
                .getString("richtext.toolbar.operations.tooltip"), items, null); //$NON-NLS-1$
        toolbar.addControl(operationsButton);
    }

    /**
     * The previous dialog is unregistered before it is replaced, so the toolbar holds at most one
     * registered PDF dialog. The configuration dialog is created only when the provider's show
     * runs; until then both change queries answer false.
     */
    private void addPdfExportMenuItem(List<IContextMenuItem> items) {
        items.add(new ContextMenuItem(Localization.getString("richtext.toolbar.operations.exportPDF"), //$NON-NLS-1$
                "/cydevia/ria/images/control/pdf.gif", null, new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        if (pdfDialog != null) {
                            toolbar.unRegisterChild(pdfDialog);
                        }
                        pdfDialog = new PDFDialog(getCompareEasyURL(compareData.oldRevisionNumber,
                                compareData.newRevisionNumber), null, new PDFDialogPage.PDFExportConfigurationProvider() {
                            private PdfExportConfigurationDialog dialog;

                            @Override
                            public void show() {
                                // compareModel is set only after the new-mode document view has
                                // loaded; before that a new model gives the reference. Without a
                                // requested revision, the current state of the document is exported.
                                DocumentReference documentReference = (compareModel != null ? compareModel : createNewCompareModel()).getNewReference();
                                if (documentReference.requestedRevision() == null) {
                                    documentReference = documentReference.getCurrent(); // latest revision is to be exported
                                }
                                dialog = new PdfExportConfigurationDialog(new DlePdfExportConfig(documentReference), context);
                            }

                            @Override
                            public boolean areThereUnsavedChanges() {
                                if (dialog != null) {
                                    if (dialog.areThereUnsavedChanges()) {
                                        return true;
                                    }
                                }
                                return false;
                            }

                            @Override
                            public boolean areThereChangesForSave() {
                                if (dialog != null) {
                                    if (dialog.areThereChangesForSave()) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        toolbar.registerChild(pdfDialog);
                        pdfDialog.show();
                    }
                }));
    }

    /**
     * New mode opens a print dialog on a fresh compare model targeted at compare printing. Old
     * mode adds print=true to the compare URL and hands it to the workbench.
     */
    private void addPrintMenuItem(List<IContextMenuItem> items) {
        items.add(new ContextMenuItem(Localization.getString("richtext.toolbar.operations.print"), //$NON-NLS-1$
                "/cydevia/ria/images/control/print.gif", null, new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        if (newDle) {
                            RichTextPrintDialog dialog = new RichTextPrintDialog(
                                    createNewCompareModel().setTarget(RichTextRenderTarget.COMPARE_PRINT),
                                    context);
                            dialog.show();
                        } else {
                            EasyURL url = getCompareEasyURL(compareData.oldRevisionNumber, compareData.newRevisionNumber);
                            url.setQueryParam("print", "true");
                            Workbench.getInstance().handleWikiPrintImpl(url);
                        }
                    }
                }));
    }

    /**
     * Toggle button that performs the same navigation to the history view as navigateToHistory.
     */
    private void addCurrentButton() {
        toolbar.addWidget(new ToolbarSplitter());
        ToolbarButton currentButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png",
                Localization.getString("definition.history"), new IJSEventHandler() {//$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        Map<String, String> parameters = ModuleHomeHistoryWidget.createMinimalParameters();
                        parameters.put("view", "history");
                        NavigationControler.getInstance().navigateToCurrentPageWithParameters(parameters);
                    }
                }, false);
        currentButton.setToggle(true);
        toolbar.addWidget(currentButton);
    }

    /**
     * Must run after addChangeButtons, since it touches all three navigation widgets.
     */
    private void setChangesVisible(boolean visible) {
        changes.setVisible(visible);
        nextChange.setVisible(visible);
        previousChange.setVisible(visible);
    }

    /**
     * Both arrows override the icon styles with the normal icon classes. Previous starts disabled
     * because no change has been visited yet, while next stays enabled so the first search can
     * run.
     */
    private void addChangeButtons() {
        changes = new HTMLTextWidget(Localization.getString("form.documentsAndWiki.label.changes") //$NON-NLS-1$
                + Localization.getString("definition.colon")); //$NON-NLS-1$
        toolbar.addWidget(changes);
        nextChange = new ToolbarButton(null, "/cydevia/ria/images/control/list_arrow_down.gif", Localization //$NON-NLS-1$
                .getString("form.documentsAndWiki.tooltip.nextChange"), new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        next();
                    }
                }, false) {

            @Override
            protected String StyleIcon() {
                return css().IconNormal();
            }

            @Override
            protected String StyleIconDisabled() {
                return css().IconNormalDisabled();
            }
        };

        nextChange.setIconStyle("padding: 9px 3px 2px 3px;");
        toolbar.addWidget(nextChange);
        previousChange = new ToolbarButton(null, "/cydevia/ria/images/control/list_arrow_up.gif", Localization
                .getString("form.documentsAndWiki.tooltip.previousChange"), new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        previous();
                    }
                }, false) {

            @Override
            protected String StyleIcon() {
                return css().IconNormal();
            }

            @Override
            protected String StyleIconDisabled() {
                return css().IconNormalDisabled();
            }
        };

        previousChange.setIconStyle("padding: 2px 3px 5px 3px");
        previousChange.setDisabled(true);
        toolbar.addWidget(previousChange);
    }

    /**
     * Does nothing before any change was visited (null), or when the current change is the first
     * one.
     */
    protected void previous() {
        Document contentDocument = historyContainer.getContentDocument();
        if (previousId != null && !FIRST_DIFF.equals(previousId)) {
            scrollToDiff(contentDocument, previousId);
        }
    }

    /**
     * The first call searches the frame body for the element whose "previous" attribute is
     * first-diff and whose changeid equals its own id. The visitor returns false there to stop the
     * walk. If nothing is found, the user is alerted and next is disabled. Once nextId is
     * last-diff, further calls do nothing.
     */
    protected void next() {
        Document contentDocument = historyContainer.getContentDocument();
        BodyElement body = contentDocument.getBody();
        if (nextId == null) {
            CydeviaGWTUtil.visitDOMElements(body, new CydeviaGWTUtil.DefaultDOMVisitor() {
                @Override
                public boolean visit(Node node) {
                    if (nextId == null && Element.is(node)) {
                        Element element = Element.as(node);
                        if (FIRST_DIFF.equals(element.getAttribute("previous"))
                                && element.getAttribute("changeid")
                                        .equals(element.getId())) {
                            nextId = element.getId();
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        if (nextId == null) {
            JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.noChangesAlert")); //$NON-NLS-1$
            nextChange.setDisabled(true);
        } else if (!LAST_DIFF.equals(nextId)) {
            scrollToDiff(contentDocument, nextId);
        }
    }

    /**
     * Internet Explorer scrolls the html element and other browsers scroll the document. The
     * target's "previous" and "next" attributes then become the new neighbour ids. For example, an
     * element with previous="c1" and next="last-diff" sets previousId to c1 and nextId to
     * last-diff, which disables next and enables previous.
     */
    private void scrollToDiff(Document contentDocument, String id) {
        if (id != null) {
            Element element = contentDocument.getElementById(id);
            int offsetTop = JSUtil.getOffsetTop(contentDocument, element);
            if (JSUtil.isMSIE) {
                contentDocument.getBody().getParentElement().setScrollTop(offsetTop);
            } else {
                contentDocument.setScrollTop(offsetTop);
            }
            previousId = element.getAttribute("previous");
            nextId = element.getAttribute("next");
            setDisableStateChangeButton(nextChange, nextId, LAST_DIFF);
            setDisableStateChangeButton(previousChange, previousId, FIRST_DIFF);
        }
    }

    /**
     * Any other id, including null, enables the button, because a null id never equals the
     * sentinel.
     */
    private void setDisableStateChangeButton(ToolbarButton button, String id, String disabledId) {
        if (disabledId.equals(id)) {
            button.setDisabled(true);
        } else {
            button.setDisabled(false);
        }
    }

    /**
     * Shows a label and an icon, then each revision as a link followed by its author, old revision
     * first.
     */
    private void addComparingRevisions() {
        toolbar.addControl(new HTMLTextWidget(Localization.getString("form.documentsAndWiki.label.comparingRevision"))); //$NON-NLS-1$
        toolbar.addControl(new JIcon("/cydevia/ria/images/details/compare_ico.png", false));
        createRevisionLink(compareData.oldRevisionNumber);//old revision
        toolbar.addControl(new HTMLTextWidget(" " + Localization.getString("form.documentsAndWiki.label.oldRevisionAuthor",
						"" + compareData.oldRevision.getAuthor())));
        createRevisionLink(compareData.newRevisionNumber);//new revision
        toolbar.addControl(new HTMLTextWidget(" " + Localization.getString("form.documentsAndWiki.label.newRevisionAuthor",
						"" + compareData.newRevision.getAuthor())));
    }

    /**
     * The link keeps the current page location and only changes its hash. For example, a hash
     * "page?revision=5&x=1" with revision 7 becomes "page?revision=7". The URL and the revision
     * number are both HTML-escaped before being placed in the anchor.
     */
    private void createRevisionLink(String revisionNumber) {
        HTMLSimpleContainer oldRev = new HTMLSimpleContainer();
        oldRev.setStyles("font-weight:bold;display:inline;");
        UrlBuilder urlBuilder = Window.Location.createUrlBuilder();
        String urlHash = NavigationControler.getInstance().getUrlHash();
        urlHash = BaselineHelper.removeBaselineFromURI(urlHash);
        // Everything after the "?" in the hash is replaced by only the revision parameter, and any
        // baseline is stripped first. With no "?", the revision query is appended to the hash.
        int query = urlHash.indexOf("?");
        urlHash = (query >= 0 ? urlHash.substring(0, query) : urlHash) + "?revision=" + revisionNumber;
        urlBuilder.setHash(urlHash);
        oldRev.setHTMLContent("<a href='" + SafeHtmlUtils.htmlEscape(urlBuilder.buildString()) + "'>" + "#"
                + SafeHtmlUtils.htmlEscape(String.valueOf(revisionNumber)) + "</a>");
        toolbar.addControl(oldRev);
    }

    /**
     * Starts from the minimal history parameters, so the compare revisions and tab are not carried
     * over.
     */
    private void navigateToHistory() {
        Map<String, String> parameters = ModuleHomeHistoryWidget.createMinimalParameters();
        parameters.put("view", "history");
        NavigationControler.getInstance().navigateToCurrentPageWithParameters(parameters);
    }

    /**
     * Each button switches the view in place, and also carries a URL to the same view, built by
     * the createUrlFor methods below.
     */
    private void addViews() {
        documentViewButton = new ToolbarButton(Localization.getString("definition.document"), null, null, new IJSEventHandler() { //$NON-NLS-1$

            @Override
            public void handleEvent(Event event, Node target) {
                setContent(CompareTabs.document);
                updateUrl();
            }
        }, false, createUrlForDocumentView());
        toolbar.addControl(documentViewButton);
        WIViewButton = new ToolbarButton(Localization.getString("definition.workItems"), null, null, new IJSEventHandler() { //$NON-NLS-1$

            @Override
            public void handleEvent(Event event, Node target) {
                setContent(CompareTabs.wi);
                updateUrl();
            }
        }, false, createUrlForWIView());//Work Items
        toolbar.addControl(WIViewButton);
        fieldsViewButton = new ToolbarButton(Localization.getString("form.documentsAndWiki.label.viewFields"), null, null, new IJSEventHandler() { //$NON-NLS-1$

            @Override
            public void handleEvent(Event event, Node target) {
                setContent(CompareTabs.fields);
                updateUrl();
            }
        }, false, createUrlForFieldsView());
        toolbar.addControl(fieldsViewButton);
    }

    /**
     * The resolver writes the current tab into the map, then the wiView and cfView flags are
     * removed. A widget built again from this map would otherwise let those flags override the
     * stored tab. The returned map is the same instance the constructor received.
     */
    @NotNull
    public Map<String, String> getParameters() {
        tabResolver.resolveUrlParameters(parameters);
        removeOldParameters(parameters);
        return parameters;
    }

    /**
     * Does nothing until the host has registered a callback through setParametersCallback.
     */
    private void updateUrl() {
        if (parametersChangedCallback != null) {
            parametersChangedCallback.run();
        }
    }

    private void removeOldParameters(@NotNull Map<String, String> parameters) {
        parameters.remove("wiView");
        parameters.remove("cfView");
    }

    /**
     * The URL is "/cydevia/#" followed by the current hash with the compare parameters; it carries
     * no view flag, so it opens the default tab.
     */
    private String createUrlForDocumentView() {
        Map<String, String> params = ModuleHomeHistoryWidget.createParametersForCompareView(compareData.newRevisionNumber,
                compareData.oldRevisionNumber);
        return "/cydevia/#" + NavigationControler.getInstance().getUrlHashWithParams(params);
    }

    /**
     * Adds wiView=true, which the constructor turns into the wi tab when the resolver starts on
     * the document tab.
     */
    private String createUrlForWIView() {
        Map<String, String> params = ModuleHomeHistoryWidget.createParametersForCompareView(compareData.newRevisionNumber,
                compareData.oldRevisionNumber);
        params.put("wiView", Boolean.TRUE.toString());
        return "/cydevia/#" + NavigationControler.getInstance().getUrlHashWithParams(params);
    }

    /**
     * Adds cfView=true, which the constructor turns into the fields tab in the same way.
     */
    private String createUrlForFieldsView() {
        Map<String, String> params = ModuleHomeHistoryWidget.createParametersForCompareView(compareData.newRevisionNumber,
                compareData.oldRevisionNumber);
        params.put("cfView", Boolean.TRUE.toString());
        return "/cydevia/#" + NavigationControler.getInstance().getUrlHashWithParams(params);
    }

    private void addHistoryButton() {
        ToolbarButton historyButton = new ToolbarButton(Localization.getString("definition.history"), "/cydevia/ria/images/control/arrow_left.gif", //$NON-NLS-1$
                Localization.getString("form.documentsAndWiki.tooltip.backToHistory"), new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        navigateToHistory();
                    }
                }, false);
        toolbar.addControl(historyButton);
    }

    /**
     * All output comes from the RPC-aware container, which shows the composite only once load has
     * placed it there.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    private void renderSplitter() {
        toolbar.addControl(new ToolbarSplitter());
    }

    /**
     * Returns true right away when nothing is unsaved; otherwise the user's answer to the discard
     * confirmation decides.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (!areThereUnsavedChanges()) {
            return true;
        }
        if (JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
            return true;
        }
        return false;
    }

    /**
     * Only the most recently created PDF dialog is asked; before any export was opened there is
     * nothing unsaved.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (pdfDialog != null) {
            return pdfDialog.getPage().areThereUnsavedChanges();
        }
        return false;
    }

    /**
     * The callback runs on each view switch made from the toolbar or the view-selection form; null
     * removes it.
     */
    public void setParametersCallback(@Nullable Runnable callback) {
        this.parametersChangedCallback = callback;
    }
}
