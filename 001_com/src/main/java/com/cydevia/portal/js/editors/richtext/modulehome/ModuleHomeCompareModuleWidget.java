/*
 * Shows a side-by-side comparison of two documents and lets the user switch between a
 * view-selection form, a document view, an older and a newer work-item view, and a fields view.
 * The constructor copies page parameters into requestData, may first ask the server whether the
 * work-item count exceeds a limit, and then calls load(). load() fetches compareData, rebuilds the
 * layout and toolbar, and shows the current tab through setContent(), which starts each view's own
 * asynchronous request. The newDle flag chooses the rendering path: DLE models written into a
 * frame or GWT widget, or server-built compare URLs and HTML. compareData,
 * requestData.switchDocuments, newCompareModel and tabResolver are shared by the toolbar handlers,
 * the view loaders and the unsaved-changes checks; the toolbar must exist before setContent()
 * runs, because updateButtons() uses its buttons.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.compare.DleCompareModel;
import com.cydevia.alm.shared.dle.compare.DleWorkItemsCompareOther;
import com.cydevia.alm.shared.dle.export.DlePdfExportConfig;
import com.cydevia.alm.shared.rt.RichTextPrintDialog;
import com.cydevia.alm.shared.rt.export.PdfExportConfigurationDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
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
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleRequestData;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleHomeCompareModuleWidget extends HTMLJsContainerWidget implements IEditorWidget {
    /**
     * Sentinel ids found in the "next" and "previous" attributes of change elements in the
     * compared page; when navigation reaches one, the matching arrow button is disabled.
     */
    private static final String LAST_DIFF = "last-diff";
    private static final String FIRST_DIFF = "first-diff";

    /**
     * Root container that holds the whole composite. It is registered as a child in the
     * constructor, rendered by render(), and passed to the RPC callbacks.
     */
    private HTMLRPCAwareContainer container;

    private JSToolbar toolbar;
    private HTMLComposite composite;
    private HTMLContainer contentContainer;
    /**
     * Frame used by the document view and by change navigation. With newDle it loads the
     * dle_compare page and receives HTML in its body; otherwise it is pointed at the legacy
     * compare URL.
     */
    private JFrame historyContainer;

    private ToolbarButton documentViewButton;
    private ToolbarButton WIViewButton;
    private ToolbarButton fieldsViewButton;
    private ToolbarButton nextChange;
    private ToolbarButton previousChange;
    private ToolbarButton mergeSidebarButton;
    private ToolbarButton switchButton;
    private ToolbarPopupButton operationsButton;

    private HTMLTextWidget changes;
    private HTMLScrollPane scrollPane;
    private PDFDialog pdfDialog;

    @Nullable
    private CompareViewSelectionForm compareViewSelectionForm;

    /**
     * Result of the last load(). switchCompareData() swaps its references, fromHead flags and
     * switch flag in place, so every later view built from it follows the new left/right order.
     */
    private JSModuleHomeCompareModuleData compareData;
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    @NotNull
    private final UiContext context = ClientUiContext.getInstance();
    /**
     * Ids of the neighbouring change elements around the current position. A null nextId means the
     * first change has not been searched for yet; scrollToDiff() refreshes both values from
     * element attributes.
     */
    private String nextId;
    private String previousId;
    /**
     * Built once from the page parameters and reused on every load(). Its switchDocuments flag is
     * toggled together with compareData, so reloads keep the user's side order.
     */
    private JSModuleHomeCompareModuleRequestData requestData;

    private boolean newDle;
    private ModuleCompareTabResolver tabResolver;
    /**
     * Set only by compareDataLoaded() for the new work-item view and cleared on every tab change.
     * While it is set, its unsaved merge changes gate tab switches and document swaps.
     */
    private DleWorkItemsCompareOther newCompareModel;

    /**
     * Becomes true once the user agrees to discard changes in checkDiscardChanges().
     * areThereUnsavedChanges() then reports false until compareDataLoaded() resets the flag for a
     * fresh model.
     */
    private boolean discardChangesConfirmed;
    @Nullable
    private Runnable parametersChangedCallback;
    @Nullable
    private HTMLContainer leftDocToolbarInfo;
    @Nullable
    private HTMLContainer rightDocToolbarInfo;
    /**
     * Page parameter map shared with the caller; getParameters() writes the current tab state back
     * into this same map.
     */
    @NotNull
    private Map<String, String> parameters;

    /**
     * The "query" and "revision" parameters become the first side's query1 and revision1. The
     * document tab first checks the work-item count, so an oversized comparison opens the
     * view-selection form instead of the full view.
     */
    public ModuleHomeCompareModuleWidget(IScope scope, Map<String, String> parameters, boolean newDle) {
        this.newDle = newDle;
        this.container = new HTMLRPCAwareContainer();
        this.registerChild(this.container);
        this.parameters = parameters;

        this.requestData = new JSModuleHomeCompareModuleRequestData();
        this.requestData.scope = scope;
        this.requestData.projectId2 = parameters.get("projectId2");
        this.requestData.moduleLocation2 = parameters.get("moduleLocation2");
        this.requestData.query1 = parameters.get("query");
        this.requestData.query2 = parameters.get("query2");
        this.requestData.revision1 = parameters.get("revision");
        this.requestData.revision2 = parameters.get("revision2");

        this.tabResolver = new ModuleCompareTabResolver(parameters);

        if (tabResolver.isDocument()) {
            checkWorkItemsCountAndLoad();
        } else {
            load();
        }
    }

    /**
     * The server answer decides the starting tab. When the limit is exceeded, the tab is forced to
     * viewSelection and the form is built before load(), so setContent() can show it. load() runs
     * in every case, including a null result.
     */
    private void checkWorkItemsCountAndLoad() {
        ClientUiContext.getInstance().service().universalService().initialize(
                new ModulesCompareWorkItemsData(requestData),
                new RPCRegisteredCallback<ModulesCompareWorkItemsData>() {
                    @Override
                    public void callback(ModulesCompareWorkItemsData result) {
                        if (result != null && result.isExceedsLimit()) {
                            tabResolver.setCompareTab(CompareTabs.viewSelection);
                            createCompareViewSelectionForm(result.getLimit());
                        }

                        load();
                    }
                });
    }

    /**
     * Each call rebuilds the composite, toolbar and content from scratch and then replaces the
     * container's content. The merge model's refreshCallback also calls it to reload after a
     * merge.
     */
    public void load() {
        this.service.getCompareModuleData(this.requestData, new RPCWidgetCallback<JSModuleHomeCompareModuleData>(null, this.container, false) {
            @Override
            public void callback(JSModuleHomeCompareModuleData result) {
                compareData = result;

                createWidgets();

                // On an error the message alone is shown: no toolbar is built and no tab is set.
                if (result.errorMessage == null) {
                    createToolbar();
                    setContent(tabResolver.getCompareTab());
                } else {
                    addErrorContent(result.errorMessage);
                }

                // The container receives the composite only after it is fully populated, so the
                // user never sees a half-built layout.
                container.setContent(composite);
            }
        });
    }

    /**
     * Lays out the toolbar on top and contentContainer in the middle. scrollPane and
     * historyContainer are created here but are attached only when a view selects them.
     */
    private void createWidgets() {
        this.composite = new HTMLComposite();
        this.composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));

        this.contentContainer = new HTMLContainer();
        this.composite.addChild(this.contentContainer, new BorderLayout.Data("middle"));

        this.scrollPane = new HTMLScrollPane();
        this.historyContainer = new JFrame(null);
        // writeDocumentCompareToFrame() waits for the body id of this page before it writes HTML,
        // so the two must stay in step.
        if (newDle) {
            historyContainer.setUrl("/cydevia/webcontent/dle_compare.jsp?permutation=" + GWT.getPermutationStrongName());
        }

        this.toolbar = new JSToolbar();
        this.composite.addChild(this.toolbar, new BorderLayout.Data("top"));
    }

    /**
     * The form reports the tab the user picked; the callback shows that tab and then notifies the
     * host that the parameters changed.
     */
    private void createCompareViewSelectionForm(int limit) {
        compareViewSelectionForm = new CompareViewSelectionForm(context, limit) {
            @Override
            public void openCompareView(@NotNull CompareTabs compareTab) {
                setContent(compareTab);
                updateUrl();
            }
        };
    }

    /**
     * Builds the legacy compare page URL. When switchDocuments is true, each pair (project,
     * location, revision, query) is swapped so the URL's left side matches the displayed left.
     * Example: switchDocs true with revision1 "A" and revision2 "B" gives revision=B, revision1=B,
     * revision2=A.
     */
    private EasyURL getCompareURL() {
        boolean switchDocs = this.compareData.switchDocuments;

        EasyURL url = new EasyURL();

        url.addPathPartsByPath("/cydevia/modulehome/x.html");
        url.setQueryParam("projectId", switchDocs ? this.compareData.projectId2 : this.compareData.projectId);
        url.setQueryParam("projectId2", switchDocs ? this.compareData.projectId : this.compareData.projectId2);
        url.setQueryParam("moduleLocation", switchDocs ? this.compareData.moduleLocation2 : this.compareData.moduleLocation);
        url.setQueryParam("otherModuleLocation", switchDocs ? this.compareData.moduleLocation
                                                            : this.compareData.moduleLocation2);
        url.setQueryParam("revision", switchDocs ? this.compareData.getRevision2() : this.compareData.getRevision1());
        url.setQueryParam("revision1", switchDocs ? this.compareData.getRevision2() : this.compareData.getRevision1());
        url.setQueryParam("revision2", switchDocs ? this.compareData.getRevision1() : this.compareData.getRevision2());

        url.setQueryParam("query1", switchDocs ? this.compareData.query2 : this.compareData.query1);
        url.setQueryParam("query2", switchDocs ? this.compareData.query1 : this.compareData.query2);

        url.setQueryParam("compareModule", "true");
        // The tab id and the switch flag travel in the URL so the opened page keeps the same
        // state; the print and PDF actions reuse this URL.
        url.setQueryParam("compareTab", tabResolver.getCompareTab().getId());
        url.setQueryParam("switchDocs", Boolean.toString(switchDocs));
        if (newDle) {
            url.setQueryParam("newDle", Boolean.TRUE.toString());
        }

        return url;
    }

    private void addErrorContent(String errorMessage) {
        contentContainer.setHTMLContent(errorMessage);
    }

    /**
     * The change label and arrows are shown only in the document tab, then every toolbar button is
     * brought in line with the new tab.
     */
    private void updateState() {
        setChangesVisible(tabResolver.isDocument());
        updateButtons();
    }

    /**
     * Returns true when the merge model has no unsaved changes or the user confirms discarding
     * them; false keeps the current view. Unlike checkDiscardChanges(), it does not record the
     * confirmation.
     */
    private boolean checkMergeDiscardChanges() {
        if (newCompareModel != null && newCompareModel.areThereUnsavedChanges()
            && !JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
            return false;
        }
        return true;
    }

    /**
     * Steps run in order: guard unsaved merge work, record the tab, clear merge mode when leaving
     * the work-item view, update the buttons, drop the old merge model, and then start loading the
     * view. Returns false only when the user cancels.
     */
    private boolean setContent(CompareTabs tab) {
        if (!checkMergeDiscardChanges()) {
            return false;
        }

        tabResolver.setCompareTab(tab);
        if (!tabResolver.isWorkItems()) {
            tabResolver.dismissMerge();
        }

        updateState();
        // Cleared before the new view loads, so unsaved checks and the merge button do not act on
        // the previous view's model until compareDataLoaded() sets a new one.
        newCompareModel = null;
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
                // The merge flag comes from the resolver, so a URL saved in merge mode reopens the
                // work-item view with forMerge set.
                setWorkItemsViewNew(tabResolver.isMerge());
                break;

            case fields:
                setFieldsView();

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * The form is created only in checkWorkItemsCountAndLoad().
     */
    private void setViewSelectionView() {
        contentContainer.setContent(ObjectUtils.notNull(compareViewSelectionForm).getContent());
    }

    /**
     * With newDle, builds a compare model from the old and new references and asks the server for
     * rendered HTML, which is written into the frame when it arrives. Otherwise the frame URL is
     * set only the first time and reused afterwards. The frame is attached at once in both cases.
     */
    private void setDocumentView() {
        if (newDle) {
            DleCompareModel compareModel = new DleCompareModel(compareData.oldReference, compareData.newReference);
            // Without a switch, the old side takes query2 and the new side takes query1; a switch
            // reverses this.
            compareModel.setOldQuery(compareData.switchDocuments ? compareData.query1 : compareData.query2);
            compareModel.setNewQuery(compareData.switchDocuments ? compareData.query2 : compareData.query1);

            context.service().universalService().initialize(compareModel, new RPCWidgetCallback<DleCompareModel>(null, container, true) {
                @Override
                public void callback(DleCompareModel result) {
                    writeDocumentCompareToFrame(result);
                    // Layout is recalculated after the HTML is written, because the frame content
                    // size has changed.
                    sizeChanged();
                }
            });
        } else if (historyContainer.getEasyURL() == null) {
            this.historyContainer.setEasyURL(getCompareURL());
        }
        this.contentContainer.setContent(historyContainer);
    }

    /**
     * Polls every 100 ms until the frame body exists and carries the id "dle_compare", which means
     * the frame page has loaded, and then sets its inner HTML. The polling has no retry limit.
     */
    private void writeDocumentCompareToFrame(@NotNull final DleCompareModel compareModel) {
        BodyElement body = getFrameBody();
        if (body != null && "dle_compare".equals(body.getId())) {
            body.setInnerHTML(compareModel.getHtml());
        } else {
            new CydeviaTimer() {
                @Override
                public void run() {
                    writeDocumentCompareToFrame(compareModel);
                }
            }.schedule(100);
        }
    }

    /**
     * Returns null while the frame element is not in the DOM or has no content document yet; the
     * caller treats null as "not ready".
     */
    @Nullable
    private BodyElement getFrameBody() {
        FrameElement frameElement = historyContainer.getJDOM();
        if (frameElement == null) {
            return null;
        }
        Document document = frameElement.getContentDocument();
        if (document == null) {
            return null;
        }
        return document.getBody();
    }

    /**
     * Shows the server-built work-item comparison HTML inside the scroll pane, with a 10px padding
     * box that has no top padding.
     */
    private void setWorkItemsView() {
        this.service.getWIDocumentCompare(this.compareData, new RPCWidgetCallback<String>(null, this.container, false) {
            @Override
            public void callback(String result) {
                contentContainer.setContent(scrollPane);
                HTMLSimpleContainer paddingBox = new HTMLSimpleContainer();
                paddingBox.setStyles("padding:10px;padding-top:0px;");
                paddingBox.setHTMLContent(result);

                scrollPane.setContent(paddingBox);
            }
        });
    }

    /**
     * A null, empty or whitespace-only result is replaced with a localized "no changes" message,
     * so the pane is never left blank.
     */
    private void setFieldsView() {
        this.service.getFieldsCompare(this.compareData, new RPCWidgetCallback<String>(null, this.container, false) {
            @Override
            public void callback(String result) {
                contentContainer.setContent(scrollPane);
                if (result == null || result.trim().length() == 0) {
                    result = "<div style=\"padding:10px;\">" + Localization.getString("form.documentsAndWiki.message.noChangesFieldsDocuments")
                            + "</div>";
                }
                scrollPane.setHTMLContent(result);
                sizeChanged();
            }
        });
    }

    /**
     * The new reference is passed first as the left side and the old reference second; the left
     * and right queries and document names follow switchDocuments. Without newDle it falls back to
     * the older HTML view.
     */
    private void setWorkItemsViewNew(boolean forMerge) {
        if (newDle) {
            DleWorkItemsCompareOther request = new DleWorkItemsCompareOther(compareData.newReference, compareData.newFromHead,
                    compareData.oldReference, compareData.oldFromHead);
            request.leftQuery = compareData.switchDocuments ? compareData.query2 : compareData.query1;
            request.rightQuery = compareData.switchDocuments ? compareData.query1 : compareData.query2;
            request.forMerge = forMerge;
            request.leftInfo = compareData.switchDocuments ? compareData.documentName2 : compareData.documentName1;
            request.rightInfo = compareData.switchDocuments ? compareData.documentName1 : compareData.documentName2;

            context.service().universalService()
                    .initialize(request, new RPCWidgetCallback<DleWorkItemsCompareOther>(null, container, false) {
                        @Override
                        public void callback(DleWorkItemsCompareOther result) {
                            compareDataLoaded(result);
                        }
                    });
        } else {
            setWorkItemsView();
        }
    }

    /**
     * Resets the discard confirmation for the fresh model and keeps the model as newCompareModel.
     * It then wires the model's parameter callback to toggle merge mode and notify the host, and
     * mounts the model's UI proxy in a wrapper widget.
     */
    private void compareDataLoaded(@NotNull DleWorkItemsCompareOther result) {
        discardChangesConfirmed = false;
        newCompareModel = result;

        newCompareModel.setParametersCallback(new Runnable() {
            @Override
            public void run() {
                tabResolver.switchMerge();
                updateUrl();
            }
        });
        HTMLJsGwtWidget wrapper = new HTMLJsGwtWidget(result.getUiProxy(context));
        wrapper.setCssClass("cydevia-dle-Wrapper");
        contentContainer.setContent(wrapper);
        com.google.gwt.dom.client.Element jdom = contentContainer.getJDOM();
        // The element can be null before the container is rendered, so the style is set only when
        // it exists.
        if (jdom != null) {
            jdom.getStyle().setPosition(Style.Position.RELATIVE);
        }
        sizeChanged();
        // After a refresh request, the model is dropped so no unsaved prompt appears, the
        // work-item tab is forced, and load() rebuilds the whole widget.
        newCompareModel.refreshCallback = new Runnable() {
            @Override
            public void run() {
                newCompareModel = null;
                tabResolver.setCompareTab(CompareTabs.wi);
                load();
            }
        };
    }

    /**
     * The button of the current tab is disabled. The operations menu (print and PDF) is disabled
     * in both work-item views and the fields view, so it works only in the document and
     * view-selection tabs. The merge button is visible only in the new work-item view, and
     * switching sides is disabled in view selection.
     */
    private void updateButtons() {
        boolean wiView = tabResolver.isWorkItemsOld();
        boolean fieldsView = tabResolver.isFields();
        boolean wiViewNew = tabResolver.isWorkItems();

        this.documentViewButton.setDisabled(tabResolver.isDocument());
        this.WIViewButton.setDisabled(wiViewNew);
        this.fieldsViewButton.setDisabled(fieldsView);
        this.operationsButton.setDisabledMenu(wiView || fieldsView || wiViewNew);
        this.operationsButton.setDisabledAction(wiView || fieldsView || wiViewNew);
        this.mergeSidebarButton.setVisible(wiViewNew);
        this.switchButton.setDisabled(tabResolver.isViewSelection());
    }

    /**
     * The call order sets the visual order of the toolbar: back, operations, splitter, the
     * "comparing" labels with the switch button, view buttons, change navigation, and merge.
     */
    private void createToolbar() {
        addBackButton();
        addOperationsButton();
        renderSplitter();

        addComparingRevisions();
        addViews();

        addChangeButtons();
        addMergeSidebarButton();
    }

    private void addOperationsButton() {
        List<com.cydevia.reina.web.js.widgets.menu.IContextMenuItem> items = new ArrayList<>();
        addPrintMenuItem(items);
        addPdfExportMenuItem(items);

        operationsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png", Localization.getString("richtext.toolbar.operations.tooltip"), items, null);
        this.toolbar.addControl(operationsButton);
    }

    private void renderSplitter() {
        this.toolbar.addControl(new ToolbarSplitter());
    }

    /**
     * Builds references from the project, location and requested revisions in requestData rather
     * than from compareData's references. With switchDocuments, reference1 is the old side;
     * otherwise reference2 is the old side. The queries follow the same pairing.
     */
    private DleCompareModel createNewCompareModel() {
        DocumentReference reference1 = DocumentReference.fromModuleLocation(compareData.projectId, compareData.moduleLocation, requestData.revision1);
        DocumentReference reference2 = DocumentReference.fromModuleLocation(compareData.projectId2, compareData.moduleLocation2, requestData.revision2);
        return compareData.switchDocuments ?
                new DleCompareModel(reference1, reference2).setOldQuery(compareData.query1).setNewQuery(compareData.query2) :
                new DleCompareModel(reference2, reference1).setOldQuery(compareData.query2).setNewQuery(compareData.query1);
    }

    /**
     * With newDle, opens a print dialog for a compare model targeted at compare printing;
     * otherwise adds print=true to the legacy compare URL and hands it to the workbench.
     */
    private void addPrintMenuItem(List<IContextMenuItem> items) {
        items.add(new ContextMenuItem(Localization.getString("richtext.toolbar.operations.print"), "/cydevia/ria/images/control/print.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (newDle) {
                    RichTextPrintDialog dialog = new RichTextPrintDialog(
                            createNewCompareModel().setTarget(RichTextRenderTarget.COMPARE_PRINT), ClientUiContext.getInstance());
                    dialog.show();
                } else {
                    EasyURL url = getCompareURL();
                    url.setQueryParam("print", "true");
                    Workbench.getInstance().handleWikiPrintImpl(url);
                }
            }
        }));
    }

    /**
     * Unregisters any earlier dialog from the toolbar before creating a new one, so only the
     * latest is registered. Its configuration provider builds the DLE PDF settings for the new
     * side, and its unsaved-change answers feed areThereUnsavedChanges() through
     * pdfDialog.getPage().
     */
    private void addPdfExportMenuItem(List<IContextMenuItem> items) {
        items.add(new ContextMenuItem(Localization.getString("richtext.toolbar.operations.exportPDF"), "/cydevia/ria/images/control/pdf.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                if (ModuleHomeCompareModuleWidget.this.pdfDialog != null) {
                    ModuleHomeCompareModuleWidget.this.toolbar.unRegisterChild(ModuleHomeCompareModuleWidget.this.pdfDialog);
                }

                ModuleHomeCompareModuleWidget.this.pdfDialog = new PDFDialog(getCompareURL(), null,
                        new PDFDialogPage.PDFExportConfigurationProvider() {
                            private PdfExportConfigurationDialog dialog;
                            @Override
                            public void show() {
                                DocumentReference documentReference = compareData.newReference;
                                // A reference with no requested revision is replaced by its
                                // current form before the export configuration is built.
                                if (documentReference.requestedRevision() == null) {
                                    documentReference = documentReference.getCurrent();
                                }

                                dialog = new PdfExportConfigurationDialog(new DlePdfExportConfig(documentReference), ClientUiContext.getInstance());
                            }

                            @Override
                            public boolean areThereUnsavedChanges() {
                                if (dialog != null && dialog.areThereUnsavedChanges()) {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public boolean areThereChangesForSave() {
                                if (dialog != null && dialog.areThereChangesForSave()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                ModuleHomeCompareModuleWidget.this.toolbar.registerChild(ModuleHomeCompareModuleWidget.this.pdfDialog);
                ModuleHomeCompareModuleWidget.this.pdfDialog.show();
            }
        }));
    }

    /**
     * When merge is unavailable, the button is disabled with the server's reason as its tooltip
     * and any merge mode in the resolver is cleared. A click closes an open sidebar; otherwise it
     * asks openMergeSidebar(), which does nothing until a merge model is loaded.
     */
    private void addMergeSidebarButton() {
        boolean disabled = !compareData.isMergeAvailable();
        String tooltip = disabled ? compareData.whyMergeIsNotAvailable : Localization.getString("form.documentsAndWiki.openMergeSidebar");
        if (disabled) {
            tabResolver.dismissMerge();
        }

        IJSEventHandler clickHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (newCompareModel != null && newCompareModel.isSidebarOpened()) {
                    newCompareModel.closeSidebar();
                } else {
                    openMergeSidebar();
                }
            }
        };
        mergeSidebarButton = new ToolbarButton(null, "/cydevia/ria/images/control/merge.png", tooltip, clickHandler, disabled) {
            @Override
            protected String StyleIcon() {
                return css().IconNormal();
            }

            @Override
            protected String StyleIconDisabled() {
                return css().IconNormalDisabled();
            }
        };
        this.toolbar.addWidget(mergeSidebarButton);
    }


    /**
     * Hides or shows the "Changes:" label and both arrows together.
     */
    private void setChangesVisible(boolean visible) {
        this.changes.setVisible(visible);
        this.nextChange.setVisible(visible);
        this.previousChange.setVisible(visible);
    }

    /**
     * The previous arrow starts disabled because no change has been visited yet; the next arrow
     * starts enabled and finds the first change on its first click.
     */
    private void addChangeButtons() {
        this.changes = new HTMLTextWidget(Localization.getString("form.documentsAndWiki.label.changes") + Localization.getString("definition.colon"));
        this.toolbar.addWidget(this.changes);

        this.nextChange = new ToolbarButton(null, "/cydevia/ria/images/control/list_arrow_down.gif", Localization.getString("form.documentsAndWiki.tooltip.nextChange"), new IJSEventHandler() {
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
        this.nextChange.setIconStyle("padding: 9px 3px 2px 3px;");
        this.toolbar.addWidget(this.nextChange);

        this.previousChange = new ToolbarButton(null, "/cydevia/ria/images/control/list_arrow_up.gif", Localization.getString("form.documentsAndWiki.tooltip.previousChange"), new IJSEventHandler() {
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
        this.previousChange.setIconStyle("padding: 2px 3px 5px 3px");
        this.previousChange.setDisabled(true);
        this.toolbar.addWidget(this.previousChange);
    }

    /**
     * Moves back only when a previous id is known and is not the first-diff sentinel.
     */
    protected void previous() {
        Document contentDocument = historyContainer.getContentDocument();
        if (previousId != null && !FIRST_DIFF.equals(previousId)) {
            scrollToDiff(contentDocument, previousId, false);
        }
    }

    /**
     * On the first call, walks the frame body for the element whose "previous" attribute is
     * first-diff and whose "changeid" equals its own id, which is the first change. The nextId
     * check keeps later visits from overwriting the match, and the visitor returns false once it
     * is found. If nothing matches, the user is alerted and the arrow is disabled.
     */
    protected void next() {
        Document contentDocument = historyContainer.getContentDocument();
        BodyElement body = contentDocument.getBody();
        if (nextId == null) {
            CydeviaGWTUtil.visitDOMElements(body, new CydeviaGWTUtil.DefaultDOMVisitor() {
                @Override
                public boolean visit(Node element) {
                    if (nextId == null && Element.is(element)) {
                        Element el = Element.as(element);
                        if (FIRST_DIFF.equals(el.getAttribute("previous")) && el.getAttribute("changeid").equals(el.getId())) {
                            nextId = el.getId();
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        if (nextId == null) {
            JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.noChangesAlert"));
            nextChange.setDisabled(true);
        } else if (!LAST_DIFF.equals(nextId)) {
            scrollToDiff(contentDocument, nextId, true);
        }
    }

    /**
     * Scrolls the frame document to the element's offset (in MSIE through the html element), reads
     * its neighbours from the "previous" and "next" attributes, and refreshes both arrows. When
     * the id contains "changed", navigation continues at once in the same direction. Example:
     * next() landing on "x-changed" sets nextId from its "next" attribute and recurses onto that
     * element.
     */
    private void scrollToDiff(Document contentDocument, String id, boolean next) {
        if (id != null) {
            boolean goAway = id.contains("changed");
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

            if (goAway) {
                if (next) {
                    next();
                } else {
                    previous();
                }
            }
        }
    }

    /**
     * The button is disabled exactly when the neighbour id is the end sentinel.
     */
    private void setDisableStateChangeButton(ToolbarButton button, String id, String endId) {
        button.setDisabled(endId.equals(id));
    }

    /**
     * Builds the "comparing [left] switch [right] as" group. The left and right info follow
     * switchDocuments and are kept in fields so switchCompareData() can relabel them. The switch
     * container gets browser-specific spacing.
     */
    private void addComparingRevisions() {
        String compareInfoHtmlLeft = compareData.switchDocuments ? compareData.compareInfoHTML2 : compareData.compareInfoHTML1;
        String compareInfoHtmlRight = compareData.switchDocuments ? compareData.compareInfoHTML1 : compareData.compareInfoHTML2;

        addToolbarHTMLControl("<span style=\"width: 7px;\"/>");
        this.toolbar.addControl(new HTMLTextWidget(" " + Localization.getString("form.documentsAndWiki.label.comparing") + " "));
        leftDocToolbarInfo = addToolbarHTMLControl(compareInfoHtmlLeft);

        HTMLContainer container1 = new HTMLContainer();
        if (JSUtil.isMSIE) {
            container1.setStyles("margin-right:7px;");
        } else if (JSUtil.isChrome) {
            container1.setStyles("display:inline;");
        }
        this.switchButton = new ToolbarButton(null, "/cydevia/ria/images/control/switch.png", Localization.getString("form.documentsAndWiki.label.switchDocuments"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (!checkMergeDiscardChanges()) {
                    return;
                }

                // Clearing the model here means setContent() below does not ask a second time
                // about discarding changes.
                newCompareModel = null;
                switchCompareData();
                setContent(tabResolver.getCompareTab());
            }
        }, false);
        container1.setContent(switchButton);
        this.toolbar.addControl(container1);

        rightDocToolbarInfo = addToolbarHTMLControl(compareInfoHtmlRight);
        this.toolbar.addControl(new HTMLTextWidget(" " + Localization.getString("form.documentsAndWiki.label.as") + " "));

        addToolbarHTMLControl("<span style=\"width: 7px;\"/>");
    }

    /**
     * The chained assignment toggles requestData's flag and copies the same value into
     * compareData, so the two always agree. Example: false becomes true on both. The fromHead
     * flags and the references are then swapped, and the toolbar labels are refreshed.
     */
    private void switchCompareData() {
        compareData.switchDocuments = requestData.switchDocuments = !requestData.switchDocuments;

        boolean oldFromHead = compareData.oldFromHead;
        compareData.oldFromHead = compareData.newFromHead;
        compareData.newFromHead = oldFromHead;

        DocumentReference oldReference = compareData.oldReference;
        compareData.oldReference = compareData.newReference;
        compareData.newReference = oldReference;

        if (leftDocToolbarInfo != null) {
            leftDocToolbarInfo.setHTMLContent(compareData.switchDocuments ? compareData.compareInfoHTML2 : compareData.compareInfoHTML1);
        }

        if (rightDocToolbarInfo != null) {
            rightDocToolbarInfo.setHTMLContent(compareData.switchDocuments ? compareData.compareInfoHTML1 : compareData.compareInfoHTML2);
        }
    }

    /**
     * The container is returned so callers can replace its HTML later.
     */
    @NotNull
    private HTMLContainer addToolbarHTMLControl(String html) {
        HTMLContainer cont = new HTMLContainer();
        cont.setStyles("height:auto;");
        cont.setHTMLContent(html);
        this.toolbar.addControl(cont);
        return cont;
    }

    /**
     * Each view button changes the URL only when setContent() actually switched, that is, when the
     * user did not cancel the discard prompt.
     */
    private void addViews() {
        this.documentViewButton = new ToolbarButton(Localization.getString("definition.document"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (!setContent(CompareTabs.document)) {
                    return;
                }
                updateUrl();
            }
        }, false);
        this.toolbar.addControl(this.documentViewButton);

        this.WIViewButton = new ToolbarButton(Localization.getString("definition.workItems"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (!setContent(CompareTabs.wi)) {
                    return;
                }
                updateUrl();
            }
        }, false);
        this.toolbar.addControl(this.WIViewButton);

        this.fieldsViewButton = new ToolbarButton(Localization.getString("form.documentsAndWiki.label.viewFields"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (!setContent(CompareTabs.fields)) {
                    return;
                }

                updateUrl();
            }
        }, false);
        this.toolbar.addControl(this.fieldsViewButton);
    }

    /**
     * Lets the tab resolver write the current tab and merge state into the shared map, then
     * returns that same map.
     */
    @NotNull
    public Map<String, String> getParameters() {
        tabResolver.resolveUrlParameters(parameters);
        return parameters;
    }

    /**
     * Notifies the host that the page parameters changed; it does nothing when no callback is
     * registered.
     */
    private void updateUrl() {
        if (parametersChangedCallback != null) {
            parametersChangedCallback.run();
        }
    }

    /**
     * Returns to the current page with only the "revision" and "query" parameters kept, which
     * drops every compare parameter.
     */
    private void addBackButton() {
        ToolbarButton historyButton = new ToolbarButton(Localization.getString("definition.back"), "/cydevia/ria/images/control/arrow_left.gif", Localization.getString("definition.back"), new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                NavigationControler instance = NavigationControler.getInstance();
                Map<String, String> newParams = new LinkedHashMap<String, String>();
                Map<String, String> parameters = instance.getCurrentPage().getParameters();
                if (parameters != null) {
                    if (parameters.containsKey("revision")) {
                        newParams.put("revision", parameters.get("revision"));
                    }
                    if (parameters.containsKey("query")) {
                        newParams.put("query", parameters.get("query"));
                    }
                }
                instance.navigateToCurrentPageWithParameters(newParams);
            }
        }, false);

        this.toolbar.addControl(historyButton);
    }

    public void render(IHTMLJsBuilder builder) {
        this.container.render(builder);
    }

    /**
     * Asks the user at most once per model. A confirmation sticks until a new model is loaded. If
     * the user declines, the merge sidebar is opened so the pending changes are visible. Returns
     * true when nothing is unsaved.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (!areThereUnsavedChanges()) {
            return true;
        } else {
            if (!discardChangesConfirmed && JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                discardChangesConfirmed = true;
            }
            if (!discardChangesConfirmed) {
                openMergeSidebar();
            }
            return discardChangesConfirmed;
        }
    }

    /**
     * Reports false once discarding was confirmed; otherwise reports true when either the PDF
     * dialog page or the merge model has unsaved changes.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (discardChangesConfirmed) {
            return false;
        }
        if ((pdfDialog != null && pdfDialog.getPage().areThereUnsavedChanges()) ||
                (newCompareModel != null && newCompareModel.areThereUnsavedChanges())) {
            return true;
        }
        return false;
    }

    /**
     * The host registers this callback; it runs after a tab change, a choice in the view-selection
     * form, or a merge-mode toggle.
     */
    public void setParametersCallback(@Nullable Runnable callback) {
        parametersChangedCallback = callback;
    }

    private void openMergeSidebar() {
        // unsaved changes may come from the PDF dialog alone, without a loaded compare model
        if (newCompareModel != null) {
            newCompareModel.openSidebar();
        }
    }
}
