/*
 * Builds the dialog page that sets up and runs a round-trip export of a document, then polls the
 * export job until it ends. getContent shows a progress icon and asks the service for the
 * round-trip data; when the data arrives, dataLoaded replaces the icon with the type choice
 * (review only, review and prioritization when a filter is set, or all three types), their option
 * panels and a remember checkbox. Start or OK runs handleStart, which can store the choices with
 * UICustomizationManager, calls startExport and hands the export id to watchRunningExport.
 * watchRunningExport polls until the job is finished, then shows the result and opens the
 * download. Every asynchronous callback returns early once the page is no longer registered with
 * its parents, so a closed dialog is never updated.
 */
package com.cydevia.alm.tracker.web.js.internal.roundtrip;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.ui.client.roundtrip.RoundTripService;
import com.cydevia.alm.ui.client.roundtrip.RoundTripServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.roundtrip.JSField;
import com.cydevia.portal.shared.roundtrip.JSRoundTripData;
import com.cydevia.portal.shared.roundtrip.WordRTExportSaveData;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RoundTripExportDialogPage extends AbstractDialogPage {

    /**
     * GWT client bundle that binds the CSS interface below to the RoundTripExportDialogPage.css
     * stylesheet; style() creates it.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("RoundTripExportDialogPage.css")
        RoundTripExportDialogPage.CSS css();
    }

    /**
     * Class names from the stylesheet. Each method returns the name GWT generates for the matching
     * rule, so the builders below pass these values instead of literal class names.
     */
    public interface CSS extends CssResource {

        String TypeLabel();

        String TypeDescription();

        String TypeLabelCell();

        String WarnText();

        String Table();

        String Label();

        String FieldsCell();

        String VerticalFill();
    }

    /**
     * Shared by every instance of the page and filled lazily by style(), so the bundle is created
     * and its CSS injected at most once per module load.
     */
    private static RoundTripExportDialogPage.CssBundle CSSB;

    /**
     * Key under which the remembered export choices are read in createTypeComposite and written in
     * handleStart; both places must use the same key.
     */
    private static final String WORD_RT_EXPORT_CONFIG = "word_rt_export_config";

    /**
     * RPC proxy for the round-trip service, created through GWT.create and passed through
     * CydeviaRPCRB.setTo before use; loadData, handleStart and watchRunningExport all send their
     * calls through it.
     */
    private final RoundTripServiceAsync service = (RoundTripServiceAsync) CydeviaRPCRB.setTo(GWT.<RoundTripService> create(RoundTripService.class));

    /**
     * Holds the page content and is swapped between the progress icon, the main form and the
     * result panel by refreshContainer; created once by getContent.
     */
    private HTMLSimpleContainer container;
    private final RoundTripExportDialogConfig config;

    private HTMLComposite mainComposite;
    /**
     * The radio fields are set while the type grid is built; a radio stays null when its type is
     * not offered (for example collaborationRadio when a filter is set).
     */
    private JRadioGroupItem prioritizationRadio;
    private JRadioGroupItem collaborationRadio;
    private JRadioGroupItem reviewRadio;

    /**
     * Option panels, one per type, placed under their radio; only the panel of the selected type
     * holds content and is visible, the others hold an empty text widget.
     */
    private HTMLSimpleContainer reviewOptionsContainer;
    private HTMLSimpleContainer prioritizationOptionsContainer;
    private HTMLSimpleContainer collaborationOptionsContainer;
    /**
     * Created on first use and then reused, so its checked state carries over when the user
     * switches between review and prioritization.
     */
    private JSCheckBox noCommentsCheckBox;
    private JSCheckBox rememberBox;

    private JSWizardButton startButton;

    private JSWizardButton closeButton;

    /**
     * Round-trip data from getRoundTripData; its field list is edited in place by the field
     * checkboxes and sent as-is to startExport.
     */
    private JSRoundTripData data;

    public static final RoundTripExportDialogPage.CSS style()
    {
        // Lazy creation: the first call builds the bundle and injects the stylesheet into the
        // page, and later calls only return the cached CssResource.
        if (RoundTripExportDialogPage.CSSB == null)
        {
            RoundTripExportDialogPage.CSSB = GWT.create(RoundTripExportDialogPage.CssBundle.class);
            RoundTripExportDialogPage.CSSB.css().ensureInjected();
        }

        return RoundTripExportDialogPage.CSSB.css();
    }

    /**
     * Creates the Start and Close wizard buttons; the Cancel button comes from the base class. The
     * content itself is built later by getContent.
     */
    public RoundTripExportDialogPage(@NotNull RoundTripExportDialogConfig config) {
        this.config = config;

        startButton = new JSWizardButton(Localization.getString("definition.start"), "/cydevia/ria/images/wizards/start.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleStart();
            }
        }, false, false);
        // Registered with this page like the other buttons and the content widgets created below.
        registerChild(startButton);

        closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Close only appears after an export has started, and it runs the close callback
                // held by the base class.
                RoundTripExportDialogPage.this.closeCallBack.callBack();
            }
        }, false, false);
        registerChild(closeButton);

        // Before an export starts only Start and Cancel are visible; handleStart switches to Close
        // only.
        setButtons(true, false, true);
    }

    /**
     * Shows or hides each of the three footer buttons; all three are always rendered by
     * renderButtons, so visibility alone decides which ones the user sees.
     */
    private void setButtons(boolean start, boolean close, boolean cancel) {
        startButton.setVisible(start);
        cancelButton.setVisible(cancel);
        closeButton.setVisible(close);
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        // Footer order is Start, Close, Cancel.
        startButton.render(builder);
        closeButton.render(builder);
        cancelButton.render(builder);
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.roundtrip.exportTitle");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/round_trip_export_big.png";
    }

    @Override
    protected IHTMLJsWidget getContent() {
        // Runs only on the first call: later calls return the same container without reloading the
        // data.
        if (container == null) {
            container = new HTMLSimpleContainer();
            registerChild(container);
            // The progress icon fills the container until the RPC reply arrives and dataLoaded
            // swaps in the form.
            container.setContent(createProgressComposite());
            loadData();
        }
        return container;
    }


    /**
     * Fetches the round-trip data for the configured document reference; a reply that comes back
     * after the page was removed is dropped.
     */
    private void loadData() {
        service.getRoundTripData(config.getDocumentReference(), new RPCCallback<JSRoundTripData>() {
            @Override
            public void callback(JSRoundTripData data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                dataLoaded(data);
            }
        });
    }

    /**
     * Stores the data before building the form, because createFieldsTable and handleStart both
     * read the data field.
     */
    protected void dataLoaded(JSRoundTripData roundTripData) {
        data = roundTripData;
        mainComposite = createMainComposite();
        refreshContainer(mainComposite);
    }

    private HTMLComposite createProgressComposite() {
        HTMLComposite progressComposite = new HTMLComposite();
        // Used both while loading and after Start, so the spinner also stands for a running
        // export.
        progressComposite.setLayout(new RowLayout(false, "20", null, null));
        JIcon progressIcon = new JIcon("/cydevia/ria/images/progress.gif", false);
        progressComposite.addChild(progressIcon, null);
        return progressComposite;
    }

    /**
     * Lays the form out with a border layout: intro text on top, the type grid in the middle
     * stretched to full height, and the remember checkbox at the bottom.
     */
    private HTMLComposite createMainComposite() {
        HTMLComposite mainComposite = new HTMLComposite();
        mainComposite.setLayout(new JSBorderLayout(null, null));

        HTMLComposite introComposite = createIntroComposite();
        mainComposite.addChild(introComposite, new BorderLayout.Data("top"));

        IHTMLWidget typeWidget = createTypeComposite();
        mainComposite.addChild(typeWidget, new BorderLayout.Data("middle", null, "vertical-align: top;height:100%;"));

        mainComposite.addChild(createRememberComposite(), new BorderLayout.Data("bottom"));
        return mainComposite;
    }

    /**
     * Result panel built as raw HTML: on success a finished message with a Download button,
     * otherwise a failed message with a button that opens the job log for the export id in a new
     * window.
     */
    private IHTMLJsWidget createDoneComposite(JSExporter.JSExport export) {
        HTMLBuilder html = new HTMLBuilder();

        html.appendTable("5", "5", null, null);
        html.appendElementStart("tr", null, null, null);
        if (export.isSuccessful()) {
            html.appendElementStart("td", null, null, null);
            html.appendHTML(Localization.getString("dialog.roundtrip.exportFinished"));
            html.appendElementEnd("td");

            html.appendElementStart("td", null, null, null);
            // The download also starts automatically when the export succeeds (see
            // watchRunningExport); this button lets the user start it again.
            JButton downloadButton = new JButton(Localization.getString("definition.download"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    handleDownload(export);
                }
            }, false, null);
            registerChild(downloadButton);
            downloadButton.render(html);
            html.appendElementEnd("td");
        } else {
            html.appendElementStart("td", null, null, null);
            html.appendHTML(Localization.getString("dialog.roundtrip.exportFailed"));
            html.appendElementEnd("td");

            html.appendElementStart("td", null, null, null);
            JButton logButton = new JButton(Localization.getString("definition.showLog"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    JSUtil.openInNewWindow(JSJob.getJobLogUrl(export.getId()));
                }
            }, false, null);
            registerChild(logButton);
            logButton.render(html);
            html.appendElementEnd("td");
        }
        html.appendElementEnd("tr");
        html.appendElementEnd("table");
        return new HTMLSimpleContainer(html.toString());
    }

    /**
     * Opens the exported file in the same window. For example, file name "doc.docx" and id "42"
     * give "/cydevia/export/doc.docx?id=42".
     */
    protected void handleDownload(JSExporter.JSExport jsexport) {
        // The file name comes from the loaded round-trip data in the data field, not from the
        // export object; only the id is taken from the export.
        JSUtil.openInWindow("/cydevia/export/" + data.getFileName() + "?id=" + jsexport.getId(), "_self", null);
    }

    /**
     * All content changes go through here, so the container keeps only one of progress, form or
     * result at any time.
     */
    private void refreshContainer(IHTMLJsWidget widget) {
        container.setContent(widget);
    }

    private HTMLComposite createIntroComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        // The localized intro text is followed by the localized colon string.
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.exportIntro") + Localization.getString("definition.colon")), null);
        return composite;
    }

    /**
     * Three-column grid: each type adds an image, a radio and a label (one row), then two empty
     * cells and its options panel, so the panel sits in the third column under the label.
     */
    private IHTMLWidget createTypeComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(3, "5", null, null, false));

        String groupName = "roundTripType";
        // Choices stored by an earlier run when Remember was checked; null if none was stored
        // under the key.
        WordRTExportSaveData savedData = (WordRTExportSaveData) UICustomizationManager.getData(WORD_RT_EXPORT_CONFIG);

        // When only review is offered it is always preselected, whatever was saved.
        if (showOnlyReviewType()) {
            createReview(composite, groupName, true, savedData);
        }
        else
        {
            // With a filter only review and prioritization are offered. Review is preselected
            // unless saved data names one of these two; for example, saved collaboration has both
            // flags false, so review is chosen.
            if (config.getFilter() != null) {
                boolean reviewSelected = true;
                if ((savedData == null) || (!savedData.reviewSelected && !savedData.prioritizationSelected)) {
                    reviewSelected = true;
                } else {
                    reviewSelected = savedData.reviewSelected;
                }
                createReview(composite, groupName, reviewSelected, savedData);
                createPrioritization(composite, groupName, savedData);
            } else {
                // Without a filter all three types are offered, and the saved review flag decides
                // directly; for example, saved collaboration sets reviewSelected to false, and
                // createCollaboration then checks its own radio.
                boolean reviewSelected = true;
                if (savedData != null) {
                    reviewSelected = savedData.reviewSelected;
                }
                createReview(composite, groupName, reviewSelected, savedData);
                createPrioritization(composite, groupName, savedData);
                createCollaboration(composite, groupName, savedData);
            }
        }
        return composite;
    }

    protected boolean showOnlyReviewType() {
        return config.showOnlyReviewType();
    }

    /**
     * Adds the review row and its hidden options panel to the grid; selected sets the radio's
     * initial state.
     */
    private void createReview(final HTMLComposite composite, String groupName, boolean selected, WordRTExportSaveData savedData) {
        composite.addChild(createTypeImage("/cydevia/ria/images/wizards/round_trip_review.png"), null);

        reviewRadio = new JRadioGroupItem("", groupName, "", selected, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleTypeChange();
            }
        }, false);
        composite.addChild(reviewRadio, null);
        composite.addChild(createTypeLabel(Localization.getString("dialog.roundtrip.exportTypeReview"), Localization.getString("dialog.roundtrip.exportTypeReviewDesc")), new GridLayout.Data(RoundTripExportDialogPage.style().TypeLabelCell()));
        composite.addChild(new HTMLTextWidget(""), null);
        composite.addChild(new HTMLTextWidget(""), null);
        reviewOptionsContainer = new HTMLSimpleContainer();
        reviewOptionsContainer.setVisible(false);
        composite.addChild(reviewOptionsContainer, null);

        // Shows the review options when review is preselected or was saved. The other two
        // containers are created after this one, so during the first build they are still null and
        // the checks below skip them.
        if (selected || (savedData != null && savedData.roundTripType.equals(JSRoundTripData.JSRoundTripType.REVIEW))){
            reviewOptionsContainer.setContent(createReviewOptions(savedData));
            reviewOptionsContainer.setVisible(true);
            if (prioritizationOptionsContainer != null) {
                prioritizationOptionsContainer.setContent(new HTMLTextWidget(""));
                prioritizationOptionsContainer.setVisible(false);
            }

            if (collaborationOptionsContainer != null) {
                collaborationOptionsContainer.setContent(new HTMLTextWidget(""));
                collaborationOptionsContainer.setVisible(false);
            }
        }
    }

    private void createPrioritization(final HTMLComposite composite, String groupName, WordRTExportSaveData savedData) {
        composite.addChild(createTypeImage("/cydevia/ria/images/wizards/round_trip_prioritization.png"), null);

        // The saved prioritization flag sets the initial radio state; with no saved data the radio
        // starts unchecked.
        prioritizationRadio = new JRadioGroupItem("", groupName, "", savedData!= null? savedData.prioritizationSelected : false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleTypeChange();
            }
        }, false);
        composite.addChild(prioritizationRadio, null);
        composite.addChild(createTypeLabel(Localization.getString("dialog.roundtrip.exportTypePrioritization"), Localization.getString("dialog.roundtrip.exportTypePrioritizationDesc")), new GridLayout.Data(RoundTripExportDialogPage.style().TypeLabelCell()));
        composite.addChild(new HTMLTextWidget(""), null);
        composite.addChild(new HTMLTextWidget(""), null);
        prioritizationOptionsContainer = new HTMLSimpleContainer();
        prioritizationOptionsContainer.setVisible(false);
        composite.addChild(prioritizationOptionsContainer, null);

        // Shows the prioritization options only when the saved type is prioritization; the
        // collaboration container does not exist yet during the first build, hence the null check.
        if (savedData != null && savedData.roundTripType.equals(JSRoundTripData.JSRoundTripType.PRIORITIZATION)){
            prioritizationOptionsContainer.setContent(createPrioritizationOptions(savedData));
            prioritizationOptionsContainer.setVisible(true);
            if (collaborationOptionsContainer != null) {
                collaborationOptionsContainer.setContent(new HTMLTextWidget(""));
                collaborationOptionsContainer.setVisible(false);
            }
        }
    }

    private void createCollaboration(final HTMLComposite composite, String groupName, WordRTExportSaveData savedData) {
        composite.addChild(createTypeImage("/cydevia/ria/images/wizards/round_trip_collaboration.png"), null);

        // Checked from the saved collaboration flag; this row is only added when no filter is set.
        collaborationRadio = new JRadioGroupItem("", groupName, "", savedData != null ? savedData.collaborationSelected : false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleTypeChange();
            }
        }, false);
        composite.addChild(collaborationRadio, null);
        composite.addChild(createTypeLabel(Localization.getString("dialog.roundtrip.exportTypeCollaboration"), Localization.getString("dialog.roundtrip.exportTypeCollaborationDesc")), new GridLayout.Data(RoundTripExportDialogPage.style().TypeLabelCell()));
        composite.addChild(new HTMLTextWidget(""), null);
        composite.addChild(new HTMLTextWidget(""), null);
        collaborationOptionsContainer = new HTMLSimpleContainer();
        collaborationOptionsContainer.setVisible(false);
        composite.addChild(collaborationOptionsContainer, null);

        // For a saved collaboration type the prioritization panel, built just before, is cleared
        // and hidden, and the collaboration fields table is shown.
        if (savedData != null && savedData.roundTripType.equals(JSRoundTripData.JSRoundTripType.COLLABORATION)){
            if (prioritizationOptionsContainer != null) {
                prioritizationOptionsContainer.setContent(new HTMLTextWidget(""));
                prioritizationOptionsContainer.setVisible(false);
            }
            collaborationOptionsContainer.setContent(createCollaborationOptions(savedData));
            collaborationOptionsContainer.setVisible(true);
        }
    }

    /**
     * Review options hold only the no-comments checkbox, indented by the 100px left padding.
     */
    private IHTMLJsWidget createReviewOptions(WordRTExportSaveData savedData) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("5", null, "padding-left: 100px", true));
        composite.addChild(createAdditionalOptionsComposite(savedData), new RowLayout.Data(RoundTripExportDialogPage.style().FieldsCell()));
        return composite;
    }

    /**
     * Prioritization shows the fields table and then the no-comments checkbox.
     */
    private IHTMLJsWidget createPrioritizationOptions(WordRTExportSaveData savedData) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, "padding-left: 100px"));
        composite.addChild(createFieldsTable(JSRoundTripData.JSRoundTripType.PRIORITIZATION, savedData), new RowLayout.Data(RoundTripExportDialogPage.style().FieldsCell()));
        composite.addChild(createAdditionalOptionsComposite(savedData), new RowLayout.Data(RoundTripExportDialogPage.style().FieldsCell()));
        return composite;
    }

    /**
     * Collaboration shows only the fields table; with no no-comments box on screen, handleStart
     * sends noComments as false for this type.
     */
    private IHTMLJsWidget createCollaborationOptions(WordRTExportSaveData savedData) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("5", null, "padding-left: 100px", false));
        composite.addChild(createFieldsTable(JSRoundTripData.JSRoundTripType.COLLABORATION, savedData), new RowLayout.Data(RoundTripExportDialogPage.style().FieldsCell()));
        return composite;
    }

    /**
     * Builds a one-column table of field checkboxes for the given type, or a warning text when the
     * data has no fields. Changing a checkbox writes straight into the JSField, so
     * data.getFields() already holds the user's choices when the export starts.
     */
    private IHTMLWidget createFieldsTable(final JSRoundTripData.JSRoundTripType roundTripType, final WordRTExportSaveData savedData) {
        if (data.getFields().isEmpty()) {
            return new HTMLTextWidget(Localization.getString("dialog.roundtrip.exportNoFields"), RoundTripExportDialogPage.style().WarnText());
        }

        JSTableColumnsModel<JSField> cModel = new JSTableColumnsModel<JSField>();

        cModel.columns().add(new JSTableColumnModel<JSField>(cModel, true, false, false, 220, false, "left") {
            @Override
            public String getId() {
                return "field";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.field"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSField data, IHTMLJsContainerWidget widget) {

                // Rows for a field with a null id render a placeholder label instead of a
                // checkbox.
                if (data.getId() != null) {
                    // Saved unchecked field ids are applied only when the type selected now
                    // matches the saved type, so the ids saved for collaboration do not uncheck
                    // fields in the prioritization table.
                    if (savedData != null && getRoundTripType().equals(savedData.roundTripType)
                            && savedData.uncheckedFields.contains(data.getId())) {
                        data.setEditableInRoundTrip(false);
                    }

                    // Checked only when the field is editable in round trip and not read-only for
                    // this type; the read-only flag is also passed to the checkbox.
                    final JSCheckBox box = new JSCheckBox("", data.isEditableInRoundTrip() && !data.isReadOnly(roundTripType), data.isReadOnly(roundTripType));

                    // Keeps the field model in step with the box; getUncheckedFields and
                    // startExport read the result from the fields.
                    IJSCallback valueChangedCallback = new IJSCallback() {
                        @Override
                        public void callBack() {
                            data.setEditableInRoundTrip(box.isChecked());
                        }

                    };

                    if (data.isReadOnly(roundTripType)) {
                        box.setTooltip(Localization.getString("dialog.roundtrip.exportFieldNotEditable"));
                    }

                    box.setValueChangedCallback(valueChangedCallback);
                    // Registered with the page before being rendered into the builder's HTML.
                    registerChild(box);

                    builder.appendTable("0", "0", null, null);
                    builder.appendElementStart("tr", null, null, null);
                    builder.appendElementStart("td", null, null, null);
                    box.render(builder);
                    builder.appendElementEnd("td");
                    builder.appendElementStart("td", null, null, null);
                    builder.appendText(data.getLabel());
                    builder.appendElementEnd("td");
                    builder.appendElementEnd("tr");
                    builder.appendElementEnd("table");
                } else {
                    builder.appendText(Localization.getString("dialog.roundtrip.exportNoFieldsLabel"));
                }
            }

        });
        JTreeModel<JSField> model = new JTreeModel<JSField>(new JTreeModelNode<JSField>(null, null, null, true, null, true,
                null, null));

        JSTreeTable<JSField> table = new JSTreeTable<JSField>(model, null, cModel, false, false)
        {
            // Overridden with an empty body, so size changes run no code in this table.
            @Override
            public void sizeChanged() {
            }
        };

        // The table only lists checkboxes, so row selection is turned off and its size is fixed at
        // 250 by 100.
        table.setSelectionAllowed(false);
        table.setCssClass(RoundTripExportDialogPage.style().Table());
        table.setHeight(100);
        table.setWidth(250);

        List<JTreeModelNode<JSField>> nodes = new ArrayList<JTreeModelNode<JSField>>();

        // One child node per field under an invisible root; each node carries the JSField that
        // renderColumnValue receives.
        if (!data.getFields().isEmpty()) {
            for (JSField jsField : data.getFields()) {
                nodes.add(new JTreeModelNode<JSField>("", null, null, true, null, true, jsField, null));
            }
        } else {
            nodes.add(new JTreeModelNode<JSField>("", null, null, true, null, true, new JSField(null, null, false, false), null));
        }

        model.getRootNode().setChildren(nodes);

        return table;
    }

    /**
     * Two-column grid with the shared no-comments checkbox and its label. A saved true value
     * checks the box; a null or false saved value leaves its current state as it is.
     */
    private IHTMLWidget createAdditionalOptionsComposite(WordRTExportSaveData savedData) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "0", null, null, false));
        if (noCommentsCheckBox == null) {
            noCommentsCheckBox = new JSCheckBox("noComments", false, false);
        }

        if ((savedData != null) && savedData.noComments) {
            noCommentsCheckBox.setChecked(true);
        }
        composite.addChild(noCommentsCheckBox, null);
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.exportNoComments")), null);

        return composite;
    }

    private IHTMLWidget createRememberComposite() {
        HTMLComposite rememberComposite = new HTMLComposite();
        rememberComposite.setLayout(new RowLayout("5", null, null, false));
        // Read only in handleStart; when it is checked the current choices are stored for the next
        // time the dialog opens.
        rememberBox = new JSCheckBox("rememberConfiguration", false, false);
        rememberComposite.addChild(rememberBox, new RowLayout.Data(RoundTripExportDialogPage.style().Label()));
        rememberComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.remember")), new RowLayout.Data(RoundTripExportDialogPage.style().Label()));
        return rememberComposite;
    }

    /**
     * Checks the radios in the order review, prioritization, collaboration and returns the first
     * one that is checked, or null if none is.
     */
    private JSRoundTripData.JSRoundTripType getRoundTripType() {
        if (reviewRadio.isChecked()) {

            return JSRoundTripData.JSRoundTripType.REVIEW;
        } else if (prioritizationRadio.isChecked()) {

            return JSRoundTripData.JSRoundTripType.PRIORITIZATION;
        } else if (collaborationRadio.isChecked()) {

            return JSRoundTripData.JSRoundTripType.COLLABORATION;
        }
        return null;
    }

    /**
     * Runs on any radio click: builds fresh options for the selected type with no saved data (so
     * no saved unchecked fields are applied) and empties and hides the other panels. Null checks
     * cover types that were not offered.
     */
    private void handleTypeChange() {
        switch (getRoundTripType()) {
        case REVIEW:
            if (reviewOptionsContainer != null) {
                reviewOptionsContainer.setContent(createReviewOptions(null));
                reviewOptionsContainer.setVisible(true);
            }
            if (prioritizationOptionsContainer != null) {
                prioritizationOptionsContainer.setContent(new HTMLTextWidget(""));
                prioritizationOptionsContainer.setVisible(false);
            }
            if (collaborationOptionsContainer != null) {
                collaborationOptionsContainer.setContent(new HTMLTextWidget(""));
                collaborationOptionsContainer.setVisible(false);
            }
            break;

        case PRIORITIZATION:
            if (reviewOptionsContainer != null) {
                reviewOptionsContainer.setContent(new HTMLTextWidget(""));
                reviewOptionsContainer.setVisible(false);
            }
            if (prioritizationOptionsContainer != null) {
                prioritizationOptionsContainer.setContent(createPrioritizationOptions(null));
                prioritizationOptionsContainer.setVisible(true);
            }
            if (collaborationOptionsContainer != null) {
                collaborationOptionsContainer.setContent(new HTMLTextWidget(""));
                collaborationOptionsContainer.setVisible(false);
            }
            break;

        case COLLABORATION:
            if (reviewOptionsContainer != null) {
                reviewOptionsContainer.setContent(new HTMLTextWidget(""));
                reviewOptionsContainer.setVisible(false);
            }
            if (prioritizationOptionsContainer != null) {
                prioritizationOptionsContainer.setContent(new HTMLTextWidget(""));
                prioritizationOptionsContainer.setVisible(false);
            }
            if (collaborationOptionsContainer != null) {
                collaborationOptionsContainer.setContent(createCollaborationOptions(null));
                collaborationOptionsContainer.setVisible(true);
            }
            break;
        }
    }

    /**
     * Two-row HTML table with the type name styled as TypeLabel above its description styled as
     * TypeDescription.
     */
    private IHTMLWidget createTypeLabel(String label, String description) {
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendTable("2", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", RoundTripExportDialogPage.style().TypeLabel(), null, null);
        builder.appendText(label);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", RoundTripExportDialogPage.style().TypeDescription(), null, null);
        builder.appendText(description);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        return new HTMLSimpleContainer(builder.toString());
    }

    /**
     * Wraps the image URL in a plain img element inside a simple container.
     */
    private IHTMLWidget createTypeImage(String imageUrl) {
        return new HTMLSimpleContainer("<img src=\"" + imageUrl + "\"/>");
    }

    /**
     * The dialog's OK action starts the export just like the Start button.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleStart();
            }
        };
    }

    /**
     * Shows the progress icon and leaves only Close visible, optionally stores the choices, then
     * starts the export with the current type, the edited fields, the no-comments flag, the site
     * scope and role, and the configured filter and revision.
     */
    protected void handleStart() {
        refreshContainer(createProgressComposite());
        setButtons(false, true, false);

        // The no-comments flag only counts for review and prioritization; for collaboration it is
        // always false, even if the shared checkbox is still checked from an earlier choice.
        boolean noComments = getRoundTripType() != JSRoundTripData.JSRoundTripType.COLLABORATION && noCommentsCheckBox.isChecked();
        if (rememberBox.isChecked()) {
            // Stores the type, a single selected flag per type, the unchecked field ids and the
            // no-comments flag; createTypeComposite reads them back when the dialog is next built.
            WordRTExportSaveData savedData = new WordRTExportSaveData();
            savedData.roundTripType = getRoundTripType();
            getModeSelection(savedData);
            savedData.uncheckedFields = getUncheckedFields();

            savedData.noComments = noComments;
            UICustomizationManager.setData(WORD_RT_EXPORT_CONFIG, savedData);
        }

        // Scope and role are taken from the current navigation context at the moment Start is
        // pressed.
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();

        IScope scope = context.getScope();

        service.startExport(getRoundTripType(),data.getFields(), noComments, scope, context.getRole(), config.getFilter(), config.getRevision(), new RPCCallback<JSExporter.JSExport>() {

            @Override
            public void callback(JSExporter.JSExport data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                // Polling starts at zero elapsed seconds with the id returned for the new export.
                watchRunningExport(data.getId(), 0);
            }
        });
    }

    /**
     * Sets exactly one of the three selected flags to match the stored type, which drives the
     * initial radio states when the dialog is next opened.
     */
    private void getModeSelection(WordRTExportSaveData savedData) {
        switch (savedData.roundTripType) {
        case REVIEW:
            savedData.reviewSelected = true;
            savedData.prioritizationSelected = false;
            savedData.collaborationSelected = false;
            break;
        case PRIORITIZATION:
            savedData.reviewSelected = false;
            savedData.prioritizationSelected = true;
            savedData.collaborationSelected = false;
            break;
        case COLLABORATION:
            savedData.reviewSelected = false;
            savedData.prioritizationSelected = false;
            savedData.collaborationSelected = true;
            break;
        }
    }

    /**
     * Lists the ids of fields the user left unchecked. Review has no fields table, so it always
     * stores an empty list, and an empty field list also gives an empty result.
     */
    private List<String> getUncheckedFields() {
        List<String> result = new ArrayList<String>();
        if (getRoundTripType() == JSRoundTripData.JSRoundTripType.REVIEW || data.getFields().isEmpty()) {
            return result;
        }

        for (JSField field : data.getFields()) {
            if (!field.isEditableInRoundTrip()) {
                result.add(field.getId());
            }
        }
        return result;
    }

    /**
     * Asks for the export state, and if it is not finished schedules itself again. The seconds
     * value is the sum of the delays so far, not measured time.
     */
    private void watchRunningExport(final String exportId, final int seconds) {
        service.getExport(exportId, new RPCCallback<JSExporter.JSExport>() {

            @Override
            public void callback(JSExporter.JSExport data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                // A finished export replaces the spinner with the result panel; a successful one
                // also starts the download at once.
                if (data.isFinished()) {
                    refreshContainer(createDoneComposite(data));
                    if (data.isSuccessful()) {
                        RoundTripExportDialogPage.this.handleDownload(data);
                    }
                } else {
                    // poll less often the longer the export runs
                    final int timeout = (seconds < 10) ? 2 : ((seconds < 60) ? 5 : 10);
                    // The delay is passed in milliseconds. Traced: elapsed 0, 2, 4, 6 and 8 wait 2
                    // s each, elapsed 10 to 55 wait 5 s, and from elapsed 60 on every poll waits
                    // 10 s.
                    JSContext.setJSTimeout(new IJSCallback() {

                        @Override
                        public void callBack() {
                            // Checked again when the timer fires, because the dialog may have
                            // closed during the wait.
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            watchRunningExport(exportId, seconds + timeout);
                        }
                    }, timeout * 1000);
                }
            }
        });
    }

    /**
     * Returns null: this page has no save action.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    /**
     * The Cancel button is shown; its visibility is then set by setButtons.
     */
    @Override
    protected boolean showCancelButton() {
        return true;
    }
}
