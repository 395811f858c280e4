/*
 * Builds a dialog page that collects PDF export options and starts the export in a new browser
 * window. On construction it asks the server for an export id over RPC and keeps it for the export
 * URL. Each OK press creates an ExportExecution, which shows a wait popup and starts the export in
 * one of two ways: by posting a form that carries page parameters from the working_area frame, or
 * by opening the built URL. It then polls the export status with growing delays until the export
 * ends. The two constructors pick two URL styles: an EasyURL edited in place, or a plain url with
 * an optional revision and raw query string.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PDFDialogPage extends AbstractDialogPage implements CommonComponentWithChanges {
    private JComboBox<JComboBox.ComboBoxItem<String>> paperSize;
    private JComboBox<JComboBox.ComboBoxItem<String>> orientation;
    private JSCheckBox adjustPageWidth;
    private JSCheckBox generateBookmarks;
    private JSCheckBox includeFooterHeader;
    private HTMLRPCAwareContainer rpcAwareContainer;
    private JSCheckBox generateTOC;
    private String url;
    private String revision;
    private EasyURL easyURL = null;
    private String language;
    /**
     * Filled by the requestPdfExportId reply, so it stays null until that reply has arrived.
     */
    private String exportId;
    /**
     * One async proxy serves both the export id request and the status polling.
     */
    private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
    private PDFExportConfigurationProvider provider;
    /**
     * Appended only in the plain-URL branch of buildUrl, after its trailing "&".
     */
    private @Nullable String queryString;

    /**
     * Supplies the header and footer configuration: show() is wired to the configure link, and its
     * change flags become this page's change flags.
     */
    public interface PDFExportConfigurationProvider extends CommonComponentWithChanges {
        void show();
    }

    /**
     * EasyURL mode: url, revision and queryString stay null and buildUrl edits easyURL. A null
     * provider leaves out the configure link and makes both change checks return false.
     */
    public PDFDialogPage(EasyURL easyURL, String language, @Nullable PDFExportConfigurationProvider provider) {
        this.easyURL = easyURL;
        this.language = language;
        this.provider = provider;
        initRpcContainer();
    }

    /**
     * Plain-URL mode: easyURL stays null, which also makes handleExport look for the working_area
     * frame. There is no provider, so no configure link is shown and no changes are ever reported.
     */
    public PDFDialogPage(String url, String revision, String queryString) {
        this.url = url;
        this.revision = revision;
        this.queryString = queryString;
        initRpcContainer();
    }

    /**
     * Content is built before the RPC is sent, so every widget exists whatever the reply timing.
     */
    private void initRpcContainer() {
        rpcAwareContainer = new HTMLRPCAwareContainer();
        rpcAwareContainer.setContent(initContent());
        service.requestPdfExportId(new RPCWidgetCallback<String>(null, rpcAwareContainer, false) {

            @Override
            public void callback(String exportId) {
                // A reply that arrives after the page was detached is dropped, so a closed dialog
                // is not updated.
                if (!isRegisteredWithParents()) {
                    return;
                }
                PDFDialogPage.this.exportId = exportId;
            }
        });
    }

    @NotNull
    private HTMLComposite initContent() {
        // okButton and cancelButton come from AbstractDialogPage; the OK label is changed again
        // after the first export.
        okButton.setLabel(Localization.getString("definition.export"));
        cancelButton.setLabel(Localization.getString("definition.close"));
        final HTMLComposite composite = new HTMLComposite();
        // Two columns, so children are added as label and control pairs; each addChild fills the
        // next cell.
        composite.setLayout(new GridLayout(
            2,
            "2",
            null,
            null));
        paperSize = new JComboBox<JComboBox.ComboBoxItem<String>>(null, getPaperSizeOptions(), 150, false, false);
        orientation = new JComboBox<JComboBox.ComboBoxItem<String>>(null, getOrientationOptions(), 150, false, false);
        // Defaults: fit to page width and header/footer start checked, bookmarks and TOC
        // unchecked.
        adjustPageWidth = new JSCheckBox(null, true, false);
        generateBookmarks = new JSCheckBox(null, false, false);
        generateTOC = new JSCheckBox(null, false, false);
        includeFooterHeader = new JSCheckBox(null, true, false);
        // One layout data object is shared by all label cells.
        final GridLayout.Data layoutData = new GridLayout.Data(css().LabelStyleClass());
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.exportToPDF.label.paperSize") + Localization.getString("definition.colon")),
            layoutData);
        composite.addChild(paperSize, null);
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.exportToPDF.label.orientation") + Localization.getString("definition.colon")),
            layoutData);
        composite.addChild(orientation, null);
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.exportToPDF.label.fitToPageWidth") + Localization.getString("definition.colon")),
            layoutData);
        composite.addChild(adjustPageWidth, null);
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.exportToPDF.label.generateBookmarks") + Localization.getString("definition.colon")),
            layoutData);
        composite.addChild(generateBookmarks, null);
        composite.addChild(
            new HTMLTextWidget(Localization.getString("dialog.exportToPDF.label.includeHeaderAndFooter") + Localization.getString("definition.colon")),
            layoutData);
        initHeaderFooterSection(composite);
        return composite;
    }

    /**
     * Adds exactly one child, the control cell of the header/footer row, so the two-column pairing
     * stays aligned. With a provider that cell is a row holding the checkbox and a configure link;
     * without one it is the bare checkbox.
     */
    private void initHeaderFooterSection(final HTMLComposite composite) {
        if (provider != null) {
            final HTMLComposite headerFooterComposite = new HTMLComposite();
            headerFooterComposite.setLayout(new RowLayout(
                false,
                null,
                null,
                null));
            headerFooterComposite.addChild(includeFooterHeader, null);
            final HTMLContainer configure = new HTMLContainer();
            configure.setHTMLContent(Localization.getString("dialog.exportToPDF.button.configure"));
            configure.setCssClass("cydevia-dle-pdfExportConfigurationDialog-configure");
            configure.setClickHandler(new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    provider.show();
                }
            });
            // Hover swaps to the "-over" class and mouseout restores the base class; no other
            // state changes.
            configure.addHandlerReference("mouseover", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    configure.setCssClass("cydevia-dle-pdfExportConfigurationDialog-configure-over");
                }
            }, false);
            configure.addHandlerReference("mouseout", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    configure.setCssClass("cydevia-dle-pdfExportConfigurationDialog-configure");
                }
            }, false);
            headerFooterComposite.addChild(configure, null);
            composite.addChild(headerFooterComposite, null);
        } else {
            composite.addChild(includeFooterHeader, null);
        }
    }

    /**
     * Item values are the localized strings themselves, so the selected value placed in the export
     * URL is the text shown to the user.
     */
    private ArrayList getOrientationOptions() {
        final ArrayList<JComboBox.ComboBoxItem<String>> result = new ArrayList<JComboBox.ComboBoxItem<String>>();
        result.add(getItem(Localization.getString("dialog.exportToPDF.portrait")));
        result.add(getItem(Localization.getString("dialog.exportToPDF.landscape")));
        return result;
    }

    private ArrayList getPaperSizeOptions() {
        final ArrayList<JComboBox.ComboBoxItem<String>> result = new ArrayList<JComboBox.ComboBoxItem<String>>();
        result.add(getItem(Localization.getString("dialog.exportToPDF.aFour")));
        result.add(getItem(Localization.getString("dialog.exportToPDF.aThree")));
        result.add(getItem(Localization.getString("dialog.exportToPDF.letter")));
        result.add(getItem(Localization.getString("dialog.exportToPDF.legal")));
        result.add(getItem(Localization.getString("dialog.exportToPDF.tabloid")));
        return result;
    }

    /**
     * Uses the same string as both value and label, e.g. getItem(s) yields an item whose value and
     * display text are both s.
     */
    private JComboBox.ComboBoxItem<String> getItem(String value) {
        return new JComboBox.ComboBoxItem<String>(value, value, null, null, null, null);
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.exportToPDF");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/pdf.png";
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return rpcAwareContainer;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Every OK press runs a fresh ExportExecution with its own popup and polling loop; earlier
     * exports go on being polled too.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                okButton.setLabel(Localization.getString("dialog.exportToPDF.button.reexport"));
                new ExportExecution().handleExport();
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // No save callback is supplied.
        return null;
    }

    /**
     * Both change checks delegate to the provider; without one they always return false.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (provider != null) {
            return provider.areThereUnsavedChanges();
        }
        return false;
    }

    @Override
    public boolean areThereChangesForSave() {
        if (provider != null) {
            return provider.areThereChangesForSave();
        }
        return false;
    }

    /**
     * One instance per export. The wait popup is created and shown in the constructor and hidden
     * only when polling sees a finished status.
     */
    private class ExportExecution {
        final SharedRpcPopupPanel rpcPopupPanel;
        final UiContext uiContext = ClientUiContext.getInstance();

        public ExportExecution() {
            rpcPopupPanel = uiContext.create().composite().rpcPopupPanel(uiContext.localization().getString("definition.pleaseWait"));
            rpcPopupPanel.showProgress();
        }

        public void handleExport() {
            boolean exportedByForm = false;
            // Only plain-URL mode searches for the working_area frame; EasyURL mode always opens
            // the URL directly.
            if (easyURL == null) {
                // If the working area frame is present, post its page parameters along with the export request.
                NodeList<Element> elements = Document.get().getElementsByTagName("iframe");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element iframe = elements.getItem(i);
                    if ("working_area".equals(iframe.getAttribute("name"))) {
                        // Reads the page parameter inputs from the frame's own document, not from
                        // the outer page.
                        DivElement pageParamsDiv = DivElement.as(IFrameElement.as(iframe)
                            .getContentDocument()
                            .getElementById("pageParametersData"));
                        // The form's action is the export URL and its target is a new window, so
                        // the page parameters travel as POST fields. The break stops at the first
                        // matching frame.
                        FormElement formElem = createForm();
                        createHiddenInputParams(formElem, pageParamsDiv);
                        formElem.setTarget("_blank");
                        formElem.setAction(buildUrl(true));
                        formElem.submit();
                        exportedByForm = true;
                        break;
                    }
                }
            }
            // Used in EasyURL mode, or when no frame named working_area exists.
            if (!exportedByForm) {
                JSUtil.openInNewWindow(buildUrl(true));
            }
            // Polling starts at once, with zero seconds counted.
            watchRunningExport(0);
        }

        /**
         * The form is appended into this page's DOM, because browsers submit only forms connected
         * to a document.
         */
        private FormElement createForm() {
            FormElement formElem = Document.get().createFormElement();
            formElem.setMethod("post");
            // multipart/form-data encoding is used for the posted hidden fields.
            formElem.setEnctype("multipart/form-data");
            formElem.setName("pdfExportForm");
            getJDOM().appendChild(formElem);
            return formElem;
        }

        /**
         * Only direct children of the div that are input elements become hidden fields, copying
         * their name and value. Text nodes and other tags are skipped, and an empty div adds no
         * fields.
         */
        private void createHiddenInputParams(@NotNull FormElement formElem, @NotNull DivElement pageParamsDiv) {
            NodeList<Node> paramsNodes = pageParamsDiv.getChildNodes();
            ClientHtmlNodeFactory factory = new ClientHtmlNodeFactory();
            for (int y = 0; y < paramsNodes.getLength(); y++) {
                Node item = paramsNodes.getItem(y);
                ClientHtmlNode htmlNode = factory.createFor(item);
                if (htmlNode.is().input()) {
                    InputElement formHiddenParam = Document.get().createHiddenInputElement();
                    formHiddenParam.setName(htmlNode.getAttribute().name());
                    formHiddenParam.setValue(htmlNode.getAttribute().value());
                    formElem.appendChild(formHiddenParam);
                }
            }
        }

        /**
         * includeQueryString affects only the plain-URL branch; the only caller passes true.
         */
        private String buildUrl(boolean includeQueryString) {
            String encodedURL = null;
            // The EasyURL is changed in place, so repeated exports reuse it. The flag of an
            // unchecked box is removed, so one set in an earlier export does not stay set.
            if (easyURL != null) {
                easyURL.setQueryParam("pdf", "true");
                easyURL.setQueryParam("paperSize", paperSize.getValue());
                easyURL.setQueryParam("orientation", orientation.getValue());
                // The value written is the boolean as text, so a checked box yields
                // adjustWidth=true. The same pattern is used for the next three boxes.
                if (adjustPageWidth.isChecked()) {
                    easyURL.setQueryParam("adjustWidth", adjustPageWidth.isChecked() + "");
                } else {
                    easyURL.removeQueryParam("adjustWidth");
                }
                if (generateBookmarks.isChecked()) {
                    easyURL.setQueryParam("generateBookmarks", generateBookmarks.isChecked() + "");
                } else {
                    easyURL.removeQueryParam("generateBookmarks");
                }
                if (generateTOC.isChecked()) {
                    easyURL.setQueryParam("generateTOC", generateTOC.isChecked() + "");
                } else {
                    easyURL.removeQueryParam("generateTOC");
                }
                if (includeFooterHeader.isChecked()) {
                    easyURL.setQueryParam("includeHeaderFooter", includeFooterHeader.isChecked() + "");
                } else {
                    easyURL.removeQueryParam("includeHeaderFooter");
                }
                // A null language leaves any language parameter already on the EasyURL as it is.
                if (language != null) {
                    easyURL.setQueryParam("language", language);
                }
                // A null exportId is passed as it is to setQueryParam.
                easyURL.setQueryParam("exportId", exportId);
                encodedURL = easyURL.toEncodedURL();
            } else {
                // Parameters are concatenated as they are, with no encoding. With revision "5" and
                // default boxes this gives
                // url?rev=5&headerFooter=true&bookmarks=false&adjustWidth=true&generateTOC=false&orientation=<o>&paper=<p>&exportId=<id>&
                // followed by queryString.
                encodedURL = url + "?";
                if (revision != null) {
                    encodedURL += "rev=" + revision + "&";
                }
                encodedURL += "headerFooter=" + includeFooterHeader.isChecked() + "&";
                encodedURL += "bookmarks=" + generateBookmarks.isChecked() + "&";
                encodedURL += "adjustWidth=" + adjustPageWidth.isChecked() + "&";
                encodedURL += "generateTOC=" + generateTOC.isChecked() + "&";
                encodedURL += "orientation=" + orientation.getValue() + "&";
                encodedURL += "paper=" + paperSize.getValue() + "&";
                encodedURL += "exportId=" + exportId + "&";
                if (includeQueryString && queryString != null) {
                    encodedURL += queryString;
                }
            }
            return encodedURL;
        }

        /**
         * seconds is the sum of the delays waited so far; it does not count RPC round-trip time.
         * It only chooses the next delay.
         */
        private void watchRunningExport(final int seconds) {
            service.getPdfExportStatus(exportId, new RPCCallback<PdfExportStatus>() {
                @Override
                public void callback(PdfExportStatus status) {
                    if (!isRegisteredWithParents()) {
                        return;
                    }

                    // A null status counts as not finished, so polling goes on.
                    if (status != null && status.isFinished()) {
                        if (!status.isSuccessful()) {
                            // A failed export shows its status message in an alert; a successful
                            // one only hides the popup.
                            uiContext.browserProxy().alert(status.getStatusMessage());
                        }
                        rpcPopupPanel.hideProgress();
                    } else {
                        // The delay grows with elapsed time: 2 s steps give 0, 2, 4, 6, 8, 10;
                        // then 3 s steps give 13, 16, … 58, 61; from then on steps are 5 s.
                        final int timeout = seconds < 10 ? 2 : seconds < 60 ? 3 : 5;
                        JSContext.setJSTimeout(new IJSCallback() {
                            @Override
                            public void callBack() {
                                // Polling stops once the page is removed, so no RPC runs for a
                                // closed dialog.
                                if (!isRegisteredWithParents()) {
                                    return;
                                }

                                watchRunningExport(seconds + timeout);
                            };
                        }, timeout * 1000);
                    }
                }
            });
        }
    }
}
