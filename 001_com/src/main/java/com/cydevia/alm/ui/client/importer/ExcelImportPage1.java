/*
 * Builds and drives the first page of a spreadsheet import wizard: the sheet, the start cell, the
 * header and split-values options, and an optional switch to import into a new document with a
 * space, title, name and type. start or setModel first builds the widget tree through create, then
 * updateFromModel pushes a Params object into the controls, and readStateFromView copies the
 * controls back into that same object. Continue validates the input, may ask the wiki service
 * whether the target page exists, then reuses the earlier model or fetches a new one, and hands
 * off to ExcelImportPage2 through the Workbench. Cancel re-navigates to the current URL hash, and
 * confirming a discard asks the import service to remove the uploaded temp file.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.tracker.web.js.internal.OptionComboBox;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLClickableLink;
import com.cydevia.reina.web.js.widgets.HTMLClickableLinkWidgetToggler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Page 1 consists of options necessary for Import. When it is filled and
 * user moves forward to page two model is created with these options.
 */

public class ExcelImportPage1 extends JSPageWidget {
    
    /**
     * Async import service proxy made by GWT deferred binding and passed through
     * CydeviaRPCRB.setTo. It is used for getModel and, through cleanup, for removeTempFile.
     */
    private final ExcelImportServiceAsync excelImportService = (ExcelImportServiceAsync) CydeviaRPCRB.setTo(GWT.create(ExcelImportService.class));
    /**
     * Used only by doContinue, to check whether a page with the chosen document name already
     * exists in the chosen space.
     */
    private WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    
    /**
     * Server-side path of the uploaded file. It is passed to getModel, to page 2 and to
     * removeTempFile.
     */
    private final String filePath;
    private final String fileName;
    private final IScope scope;
    
    /**
     * Root of this page. render delegates to it, create replaces its content, and the getModel
     * callback is built with it.
     */
    private HTMLRPCAwareContainer container;

    private JComboBox<String> sheetCombo;
    private JTextBox startCellTextBox;
    private JSCheckBox containsHeaderCheckBox;
    private HTMLSimpleContainer importText;
    private HTMLClickableLinkWidgetToggler documentToggler;
    /**
     * The live Params object shared by view and model. updateFromModel stores it,
     * readStateFromView writes into it, and the toggler callback and doContinue read it. It stays
     * null until setModel runs.
     */
    private ExcelImportService.Params params;
    /**
     * Set only by start and passed to getModel. Calling setModel directly keeps whatever value
     * start stored earlier.
     */
    private String configId;
    
    private JComboBox<JSWikiSpaceNode> documentSpaceCombo;
    private JTextBox documentNameText;
    private JTextBox documentTitleText;
    private OptionComboBox documentTypeCombo;

    private AsciiIdConverterManagerForInputs asciiIdConverterManagerForInputs;
    /**
     * Snapshot of params taken before the user edits anything. doContinueInternal compares the
     * current params against it to decide whether oldModel can be reused.
     */
    private ExcelImportService.Params oldParams;
    private ExcelImportModel oldModel;
    private JSCheckBox splitValuesCheckBox;
    
    /**
     * Only the root container is created here. The real widgets come from create, so start or
     * setModel must run before render, readStateFromView or any button handler.
     */
    public ExcelImportPage1(String filePath, String fileName, IScope scope) {
        super(null);
        this.filePath = filePath;
        this.fileName = fileName;
        this.scope = scope;
        container = new HTMLRPCAwareContainer();
        registerChild(container);
    }
    
    /**
     * Entry point when no model exists yet. oldModel becomes null, so continuing always requests a
     * fresh model from the server.
     */
    public void start(String configId, ExcelImportService.Params params) {
        this.configId = configId;
        
        setModel(params, null);
    }

    /**
     * The clone must be taken before updateFromModel stores params as the live object, because
     * readStateFromView later mutates that object in place. Without a separate copy,
     * modelNeedsUpdate would compare the object with itself. create runs on every call, so all
     * widget fields are replaced and the container gets new content.
     */
    public void setModel(ExcelImportService.Params params, ExcelImportModel model) {
        oldParams = params.myClone();
        oldModel = model;
        
        create(params.documentTypes);
        updateFromModel(params);
    }

    /**
     * Pushes every value of params into the controls. It runs after create and again from the
     * toggler callback, after readStateFromView, so the mode text and the link texts follow the
     * new mode.
     */
    private void updateFromModel(ExcelImportService.Params params) {
        this.params = params;

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (String sheetName: params.sheetNames) {
            // Each sheet name serves as the label, the value and the data of its item.
            items.add(new JComboBox.ComboBoxItem<String>(sheetName, sheetName, null, null, sheetName, null));
        }
        sheetCombo.setItems(items);
        // When no sheet name is set, the combo keeps its own default selection.
        if (params.sheetName != null) {
            sheetCombo.select(params.sheetName);
        }

        startCellTextBox.setValue(params.startCell);
        containsHeaderCheckBox.setChecked(params.tableWithHeader);
        splitValuesCheckBox.setChecked(params.splitValues);

        HTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("span", null, "white-space: nowrap; vertical-align: middle;", null);

        // Params are corrected in place, so a document import that is not allowed can never
        // survive into readStateFromView or the toggler state set at the end.
        if (!params.canCreateDocument) {
            params.asDocument = false;
        }

        // The link text turns grey when documents cannot be created. A tooltip explaining why is
        // attached only in that case.
        String togglerTextStyle = new StringBuilder("display: table-cell; height: 22px; text-decoration: underline; ")
            .append(" vertical-align:middle;")
            .append(params.canCreateDocument ? "color: black;" : "color: #BCBCBC;")
            .toString();
        String togglerHiddenText = Localization.getString("dialog.excelImport.page1.asNewDocument");
        String togglerShownText = Localization.getString("dialog.excelImport.page1.asStandaloneWorkItems");
        String togglerTooltip = !params.canCreateDocument 
            ? Localization.getString("dialog.excelImport.page1.cannotCreateDocumentTooltip")
            : null;
        // The first text is offered while the document container is hidden, the second while it is
        // shown. Both replace the plain texts passed to the toggler's constructor.
        documentToggler.setTexts(createStyledTextHtml(togglerHiddenText, togglerTooltip, togglerTextStyle),
            createStyledTextHtml(togglerShownText, togglerTooltip, togglerTextStyle));
        
        // importText names the current mode, while the toggler, shown as "(or …)", offers the
        // other one.
        if (params.asDocument) {
            builder.appendText(Localization.getString("dialog.excelImport.page1.importAsNewDocument"));
        } else {
            builder.appendText(Localization.getString("dialog.excelImport.page1.importAsStandaloneWorkItems"));
        }
        
        builder.appendElementEnd("span");

        importText.setHTMLContent(builder.toString());

        List<JComboBox.ComboBoxItem<JSWikiSpaceNode>> spaceItems = new ArrayList<JComboBox.ComboBoxItem<JSWikiSpaceNode>>();
        for (JSWikiSpaceNode space : params.documentSpaces) {
            // Item label is the space title, value is the space id, and data is the node itself.
            // readStateFromView reads the id back from the data.
            spaceItems.add(new JComboBox.ComboBoxItem<JSWikiSpaceNode>(space.title, space.id, null, null, space, null));
        }
        documentSpaceCombo.setItems(spaceItems);
        // A stored space id is reselected by value; otherwise the first space is chosen.
        if (params.documentSpace != null) {
            documentSpaceCombo.selectByValue(params.documentSpace);
        } else {
            documentSpaceCombo.select(0);
        }

        // The title and name writes below happen while the id converter is stopped with true; it
        // is restarted with false once they are done.
        asciiIdConverterManagerForInputs.stopTargetConverting(true);
        // An empty string counts as null on both sides, so the box is rewritten only on a real
        // difference. For example, box "" and param null leaves the box alone, while box "Spec"
        // and param "Plan" writes "Plan".
        String titleTextBoxValue = documentTitleText.getValue() != null && documentTitleText.getValue().isEmpty() ? null
            : documentTitleText.getValue();
        String paramTitle = params.documentTitle != null && params.documentTitle.isEmpty() ? null : params.documentTitle;
        if (!JSSharedUtil.areEqual(titleTextBoxValue, paramTitle)) {
            documentTitleText.setValue(params.documentTitle);
        }
        String nameTextBoxValue = documentNameText.getValue() != null && documentNameText.getValue().isEmpty() ? null
            : documentNameText.getValue();
        String paramName = params.documentName != null && params.documentName.isEmpty() ? null : params.documentName;
        if (!JSSharedUtil.areEqual(nameTextBoxValue, paramName)) {
            documentNameText.setValue(params.documentName);
        }
        asciiIdConverterManagerForInputs.stopTargetConverting(false);

        // Same guard as createDocumentContainer, which creates documentTypeCombo only for a
        // non-empty list. Both use params.documentTypes.
        if (!params.documentTypes.isEmpty()) {
            documentTypeCombo.setOptions(params.documentTypes);
            if (params.documentTypeId != null) {
                documentTypeCombo.selectByValue(params.documentTypeId);
            }
        }

        // Done last, so the document container's visibility matches the asDocument value settled
        // above.
        documentToggler.setWidgetShown(params.asDocument);
    }
    
    private static String createStyledTextHtml(String plainText, String tooltip, String style) {
        HTMLBuilder builder = new HTMLBuilder();
        // The title attribute is added only when a tooltip is given. For example, tooltip "X" adds
        // ` title="X"` to the span, and null adds nothing.
        builder.appendElementStart("span", null, style, tooltip != null ? new StringBuilder(" title=\"")
            .append(tooltip).append("\"").toString() : null);
        builder.appendText(plainText);
        builder.appendElementEnd("span");
        return builder.toString();
    }

    /**
     * Layout: the main border layout holds a top part and the middle hint widget below it. The top
     * part holds a toolbar row (title and buttons) and a field area. In the field area, a
     * two-column grid sits between two separator lines, with labels in the left column and editors
     * in the right. The order of the createRow calls fixes the order of the grid rows.
     */
    private void create(@NotNull List<JSEnumOption> documentTypes) {
        HTMLComposite mainComposite = new HTMLComposite();
        JSBorderLayout layout = new JSBorderLayout(null, null);

        mainComposite.setLayout(layout);
        
        HTMLComposite topComposite = new HTMLComposite();
        topComposite.setLayout(new JSBorderLayout(null, "background:#f5f5f5;"));
        mainComposite.addChild(topComposite, new BorderLayout.Data("top"));
        
        HTMLComposite toolbarComposite = new HTMLComposite();
        toolbarComposite.setLayout(new RowLayout("0", null, null, true));
        topComposite.addChild(toolbarComposite, new BorderLayout.Data("top", null, null));
        
        // The file name is shortened with getLimitedFileName before it is put into the localized
        // title.
        HTMLTextWidget titleWidget = new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.title",
            getLimitedFileName(fileName)));
        titleWidget.setStyle("color: black; font-size: 10pt; font-weight: bold;");
        toolbarComposite.addChild(titleWidget, new RowLayout.Data(null, "width:100%; padding-left: 10px; vertical-align: middle;"));
        
        HTMLComposite buttonsComposite = new HTMLComposite();
        RowLayout rowLayout = new RowLayout("0", null, null, true);
        rowLayout.setWidth("");
        buttonsComposite.setLayout(rowLayout);
        
        toolbarComposite.addChild(buttonsComposite, null);
        createButtons(buttonsComposite);

        HTMLComposite fieldsComposite = new HTMLComposite();
        fieldsComposite.setLayout(new RowLayout(true, "2", null, null));
        topComposite.addChild(fieldsComposite, new BorderLayout.Data("middle"));
        
        HTMLSimpleContainer separator = new HTMLSimpleContainer();
        separator.setStyles("height:2px;"
            + "background-image:url('/cydevia/ria/images/excelimport/separatorLineHorizontal.png');"
            + "background-repeat:repeat-x;");
        fieldsComposite.addChild(separator, null);

        HTMLComposite editorComposite = new HTMLComposite();
        editorComposite.setLayout(new GridLayout(2, "5", null, "padding-left: 5px; font-weight: bold;", false));
        
        fieldsComposite.addChild(editorComposite, null);
        createRow1(editorComposite);
        createRow2(editorComposite);
        createRow3(editorComposite);
        createRow4(editorComposite);
        createDocumentRow(editorComposite, documentTypes);

        separator = new HTMLSimpleContainer();
        separator.setStyles("height:2px;"
            + "background-image:url('/cydevia/ria/images/excelimport/separatorLineHorizontal.png');"
            + "background-repeat:repeat-x;");
        fieldsComposite.addChild(separator, null);

        mainComposite.addChild(createBearWidget(), new BorderLayout.Data("middle"));

        // Replaces any content left by an earlier create call.
        container.setContent(mainComposite);
    }

    /*
     * create a row with 'asDocument' toggler and its content 
     */
    private void createDocumentRow(HTMLComposite editorComposite, List<JSEnumOption> documentTypes) {
        // This local shadows the container field. It holds, in order, the mode text, the hidden
        // document editors, "(or", the toggler link and ")".
        HTMLComposite container = new HTMLComposite();
        container.setLayout(new RowLayout(false, "0", null, 
            "color: black; font-weight: bold;" +
            "height: 22px; " + 
            "display:table-row;"));

        importText = new HTMLSimpleContainer();
        container.addChild(importText, new RowLayout.Data(null, "display: table-cell; height:22px; vertical-align:middle;"));

        HTMLJsWidget documentContainer = createDocumentContainer(documentTypes);
        // Starts hidden; from here on the toggler drives its visibility.
        documentContainer.setVisible(false);
        container.addChild(documentContainer, null);

        HTMLTextWidget orText = new HTMLTextWidget(Localization.getString("definition.openBracket") + Localization.getString("definition.or")); 
        container.addChild(orText, new RowLayout.Data(null, "height: 22px; padding-left: 5px; vertical-align:middle;display:table-cell;"));

        documentToggler = new HTMLClickableLinkWidgetToggler(documentContainer, false, 
            Localization.getString("dialog.excelImport.page1.asNewDocument"),
            Localization.getString("dialog.excelImport.page1.asStandaloneWorkItems"),
            "text-decoration:underline;cursor:pointer;color:black;font-weight:normal;white-space:nowrap;");
        documentToggler.setStyles("display: table-cell;height: 22px; vertical-align:middle; font-weight: bold; white-space: nowrap; cursor: pointer;");
        // When creation is not allowed, any attempt to show the editors is undone at once.
        // Otherwise the whole view is read into params and pushed back, so the mode text and link
        // texts match the new state.
        documentToggler.setValueChangedCallback(new IJSCallback() {
            
            @Override
            public void callBack() {
                if (!params.canCreateDocument) {
                    if (documentToggler.isWidgetShown()) {
                        documentToggler.setWidgetShown(false);
                    }
                } else {
                    readStateFromView();
                    updateFromModel(params);
                }
            }
        });
        container.addChild(documentToggler, new RowLayout.Data(null, "height: 22px; padding-left: 5px; vertical-align:middle;"));

        HTMLTextWidget closingText = new HTMLTextWidget(Localization.getString("definition.closeBracket"));
        container.addChild(closingText, new RowLayout.Data(null, "height: 22px; vertical-align:middle;display: table-cell;"));

        GridLayout.Data layoutData = new GridLayout.Data(null, "color: black;");
        layoutData.colspan = 2;
        editorComposite.addChild(container, layoutData);
    }

    /*
     * create a container for 'asDocument' configuration
     */
    private HTMLJsWidget createDocumentContainer(@NotNull List<JSEnumOption> documentTypes) {
        HTMLComposite documentContainer = new HTMLComposite();
        // The space, title, name and optional type editors are all laid out in a single row.
        documentContainer.setLayout(new RowLayout(false, "0", null, "padding-left: 5px;"));
        
        documentSpaceCombo = new JComboBox<JSWikiSpaceNode>(null, null, 150, false, false);
        documentContainer.addChild(documentSpaceCombo, new RowLayout.Data(null, "vertical-align:middle;"));
        
        documentTitleText = new JTextBox(null, null, false, false, null);
        documentTitleText.setPlaceholder(Localization.getString("definition.title"));
        documentTitleText.setTooltip(Localization.getString("definition.title"));
        documentTitleText.setWidth(150);
        documentContainer.addChild(documentTitleText, new RowLayout.Data(null, "padding-left:5px; vertical-align:middle;"));
        
        documentNameText = new JTextBox(null, null, false, false, null);
        documentNameText.setPlaceholder(Localization.getString("definition.nameId"));
        documentNameText.setTooltip(Localization.getString("definition.nameId"));
        documentNameText.setWidth(150);
        documentContainer.addChild(documentNameText, new RowLayout.Data(null, "padding-left:2px; vertical-align:middle;"));
        
        // Links the title and name boxes. It is created here so that updateFromModel can stop and
        // restart it around programmatic writes.
        asciiIdConverterManagerForInputs = new AsciiIdConverterManagerForInputs(documentTitleText, documentNameText);
        asciiIdConverterManagerForInputs.setup();
        
        // The "of type" label and the type combo exist only when types are offered. Otherwise
        // documentTypeCombo is not assigned here, and getDocumentTypeId guards on the same list
        // before touching it.
        if (!documentTypes.isEmpty()) {
            HTMLTextWidget ofTypeText = new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.ofType"));
            documentContainer.addChild(ofTypeText, new RowLayout.Data(null, "display: table-cell; height:22px; padding-left:5px; vertical-align:middle;" ));

            documentTypeCombo = new OptionComboBox("moduleType");
            documentTypeCombo.setWidth(150);
            documentContainer.addChild(documentTypeCombo, 
                new RowLayout.Data(null, "display: table-cell; height:22px; padding-left:5px; padding-right:5px; vertical-align:middle;"));
        }
        
        return documentContainer;
    }
    
    public static String getLimitedFileName(String fileName) {
        // Keeps the first 25 and the last 10 characters of long names.
        return getLimitedFileName(fileName, 25, 10);
    }

    /**
     * The limit is limitStart + limitEnd + 3. With the defaults it is 38: a 50-character name
     * becomes its first 25 characters, "..." and its last 10, which is 38 characters. A name of 38
     * characters or fewer is returned unchanged.
     */
    public static String getLimitedFileName(String fileName, int limitStart, int limitEnd) {
        String dots = "...";
        int limit = limitStart + limitEnd + dots.length();
        if (fileName.length() > limit) {
            fileName = fileName.substring(0, limitStart)
                + dots
                + fileName.substring(fileName.length() - limitEnd, fileName.length());
        }
        return fileName;
    }

    /**
     * Filler widget for the middle area, showing the page hint above a picture.
     */
    private static IHTMLWidget createBearWidget() {
        return createBearWidget(Localization.getString("dialog.excelImport.page1.hint"),
            "/cydevia/ria/images/excelimport/Bear1.png");
    }
    
    public static IHTMLJsWidget createBearWidget(String message, String imageUrl) {
        return new HTMLSimpleContainer(createBearWidgetHtml(message, imageUrl));
    }

    /**
     * A full-size table with one centered cell holds a bordered message box with the image placed
     * beneath it.
     */
    public static @NotNull String createBearWidgetHtml(@NotNull String message, @NotNull String imageUrl) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendTable("0", "0", null, "width: 100%; height: 100%");
        builder.appendCellStart(null, null, "center", "middle", null, null);

        builder.appendElementStart("div", null, "padding-left: 17px; padding-top: 10px; width: 350px; text-align: left;", null);

        builder.appendElementStart("div", null, "padding: 8px; text-align: center; border-width: 1px 1px 0px 1px; border-style: solid; border-color: #D0D0D0; width: 248px; font-family: Arial; font-size: 16px", null);
        builder.appendText(message);
        builder.appendElementEnd("div");
        
        // Closes the padded outer div before the image div opens, so the image is a sibling below
        // the message rather than inside its padding.
        builder.appendElementEnd("div");
        builder.appendElementStart("div", null, null, null);

        builder.appendImage(imageUrl, null, null, null);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        builder.appendElementEnd("table");
        return builder.toString();
    }

    private void createRow1(HTMLComposite editorsComposite) {
        editorsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.importRowsFrom")),
            new GridLayout.Data(null, "width: 10px; color: black; text-align: right;"));

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        // The combo starts with no items; updateFromModel fills it from params.sheetNames.
        sheetCombo = new JComboBox<String>(null, items, 200, false, false);
        editorsComposite.addChild(sheetCombo, new GridLayout.Data(null, ""));
    }

    private void createRow2(HTMLComposite editorsComposite) {
        editorsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.startFromCell")),
            new GridLayout.Data(null, "color: black; text-align: right;"));

        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "0", null , null));

        // "A2" is only the initial text; updateFromModel overwrites it with params.startCell.
        startCellTextBox = new JTextBox(null, "A2", false, false, null);
        startCellTextBox.setWidth(40);
        composite.addChild(startCellTextBox, null);

        String hint = Localization.getString("dialog.excelImport.page1.startFromCell.hint");
        JIconAction action = createHelpAction(this, hint);
        composite.addChild(action, new GridLayout.Data(null, "padding-left: 2px; padding-top: 3px;"));

        editorsComposite.addChild(composite, null);
    }
    
    /**
     * Each call creates its own InfoWindow of 440×200 holding the hint as HTML, plus a help icon
     * that shows the window when clicked. Both are registered as children of the given parent. The
     * method is public and static, so any container widget can use it.
     */
    public static JIconAction createHelpAction(IHTMLJsContainerWidget parent, String hint) {
        final InfoWindow window = new InfoWindow();
        window.setWidth(440);
        window.setHeight(200);
        HTMLContainer cont = new HTMLContainer();
        cont.setCssClass(CssFonts.css().basic());
        cont.setHTMLContent(hint);
        window.setInfoContent(cont);
        parent.registerChild(window);
        
        final JIconAction icon = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                window.show();
            }
        }, null, null, false);
        icon.setDisplayType(Style.Display.INLINE);
        parent.registerChild(icon);
        return icon;
    }

    private void createRow3(HTMLComposite editorsComposite) {
        editorsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.containsHeader")),
            new GridLayout.Data(null, "color: black; text-align: right;"));

        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "0", null , null));

        // The initial checked state is overwritten by params.tableWithHeader in updateFromModel.
        containsHeaderCheckBox = new JSCheckBox(null, true, false);
        composite.addChild(containsHeaderCheckBox, null);

        String hint = Localization.getString("dialog.excelImport.page1.containsHeader.hint");
        JIconAction action = createHelpAction(this, hint);
        composite.addChild(action, new GridLayout.Data(null, "padding-top: 3px; vertical-align: bottom;"));

        editorsComposite.addChild(composite, null);
    }
    private void createRow4(HTMLComposite editorsComposite) {
        editorsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page1.splitValues")),
            new GridLayout.Data(null, "color: black; text-align: right;"));

        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "0", null , null));

        // The initial checked state is overwritten by params.splitValues in updateFromModel.
        splitValuesCheckBox = new JSCheckBox(null, true, false);
        composite.addChild(splitValuesCheckBox, null);

        String hint = Localization.getString("dialog.excelImport.page1.splitValues.hint");
        JIconAction action = createHelpAction(this, hint);
        composite.addChild(action, new GridLayout.Data(null, "padding-top: 3px; vertical-align: bottom;"));

        editorsComposite.addChild(composite, null);
    }

    /**
     * Adds, left to right, the cancel link, the continue button and the context help icon.
     */
    private void createButtons(HTMLComposite buttonsComposite) {
        buttonsComposite.addChild(new HTMLClickableLink(Localization.getString("dialog.excelImport.button.cancel.label"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doCancel();
            }
        }), new RowLayout.Data(null, "padding: 7px 2px 2px 2px;"));

        buttonsComposite.addChild(new JButton(Localization.getString("dialog.excelImport.page1.button.continue.label") + " >>", 
            null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doContinue();
            }
        }, false, null), new RowLayout.Data(null, "padding: 5px 2px 5px 2px"));
        
        buttonsComposite.addChild(new ContextHelpIcon("excel_import", "/cydevia/ria/images/control/help_link.png"), new RowLayout.Data(null, "padding-top: 7px;"));
    }

    /**
     * Navigates to the current URL hash, which moves away from this wizard page.
     */
    protected void doCancel() {
        NavigationControler navigation = NavigationControler.getInstance();
        navigation.navigate(navigation.getUrlHash());
    }
    
    /**
     * Copies every control into params in place, so page 2 and oldParams comparisons see the
     * edits. It expects a space to be selected, since it reads the id from the selected item's
     * data.
     */
    public void readStateFromView() {
        params.scope = scope;
        params.sheetName = sheetCombo.getValue();
        params.startCell = startCellTextBox.getValue();
        params.tableWithHeader = containsHeaderCheckBox.isChecked();
        params.splitValues = splitValuesCheckBox.isChecked();
        params.asDocument = documentToggler.isWidgetShown();
        params.documentTitle = documentTitleText.getValue();
        params.documentName = documentNameText.getValue();
        params.documentSpace = documentSpaceCombo.getSelectedItemData().id;
        params.documentTypeId = getDocumentTypeId();
    }
    
    /**
     * Returns null when no types are offered or when the combo has no selected option.
     */
    @Nullable
    private String getDocumentTypeId() {
        JSEnumOption documentType = !params.documentTypes.isEmpty() ? documentTypeCombo.getSelectedOption() : null;
        return documentType != null ? documentType.getId() : null;
    }

    /**
     * Checks run in order and stop at the first failure, each with an alert: the start cell must
     * not be empty; then, in document mode only, the name must not be empty, validateModuleName
     * must return null, and the server must report that no such page exists. Only then does
     * doContinueInternal run.
     */
    protected void doContinue() {
        readStateFromView();
        
        if (JSSharedUtil.isEmptyString(params.startCell)) {
            JSSharedUtil.alert(Localization.getString("dialog.excelImport.page1.fillStartFromCell"));
            return;
        }

        if (params.asDocument) {
            if (params.documentName.isEmpty()) {
                JSSharedUtil.alert(Localization.getString("dialog.excelImport.page1.documentNameRequired"));
                return;
            }
            String validateModuleName = CreateModuleDialogPage.validateModuleName(true, params.documentName);
            if (validateModuleName != null) {
                JSSharedUtil.alert(validateModuleName);
                return;
            }
            // Asynchronous, so continuing happens inside the callback, and only when the page does
            // not exist.
            wikiService.pageExist(scope.getProjectId(), params.documentSpace, 
                params.documentName, new RPCRegisteredCallback<Boolean>() {
                
                @Override
                public void callback(Boolean exists) {
                    if (exists) {
                        // The space id is turned into a readable label for the message.
                        String spaceLabel = ReuseModuleDetailsDelegate.localizeDefaultSpace(params.documentSpace);
                        JSSharedUtil.alert(Localization.getString("validation.documentOrPageExists", 
                            params.documentName, spaceLabel));
                        return;
                    }
                    doContinueInternal();
                }
                
            });
        } else {
            doContinueInternal();
        }
    }

    private void doContinueInternal() {
        // If an earlier model exists and the changed params do not require a new one, the wizard
        // goes straight to page 2 with that model, without a server call.
        if (oldModel != null && !params.modelNeedsUpdate(oldParams)) {
            doContinueInternal(oldModel);
            return;
        }
        // Otherwise the server builds the model from the file, config and params. oldModel is
        // passed as well and may be null. The page opens once the reply arrives.
        excelImportService.getModel(filePath, configId, params, oldModel, new RPCWidgetCallback<ExcelImportModel>(null, container, false) {
            
            @Override
            public void callback(ExcelImportModel model) {
                doContinueInternal(model);
            }

        });
    }
    
    private void doContinueInternal(ExcelImportModel newModel) {
        // Page 2 receives the same params object that this page edits, not a copy.
        ExcelImportPage2 page = new ExcelImportPage2(filePath, fileName, params, newModel);
        Workbench.getInstance().setWorkingAreaContent(page);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    /**
     * Always true, so leaving this page always goes through checkDiscardChanges.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        return true;
    }
    
    /**
     * The user is asked to confirm unless the workbench init data disables the dialog, in which
     * case the discard goes ahead without a prompt. Whenever the page is discarded, the uploaded
     * temp file is removed.
     */
    @Override
    public boolean checkDiscardChanges() {
        boolean discard = true;
        if (areThereUnsavedChanges() && !Workbench.getInstance().getInitData().disableDiscardChangesDialog) {
            discard = JSSharedUtil.confirm(Localization.getString("dialog.excelImport.message.discardImport"), true);
        }
        if (discard) {
            cleanup(excelImportService, filePath);
        }
        
        return discard;
    }
    
    /**
     * Fire-and-forget: both callbacks are empty, so the caller learns nothing about success or
     * failure.
     */
    public static void cleanup(ExcelImportServiceAsync service, String filePath) {
        service.removeTempFile(filePath, new AsyncCallback<Void>() {
            
            @Override
            public void onSuccess(Void result) {
            }
            
            @Override
            public void onFailure(Throwable caught) {
            }
        });
    }
}
