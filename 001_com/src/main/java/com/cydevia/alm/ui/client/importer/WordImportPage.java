/*
 * Builds the Word-document import page as a split pane. The left side holds an iframe preview with
 * validation panels above it. The right side holds the document settings (title, name id, an
 * optional type and the space), a scrollable list of rule widgets, and the Preview, Cancel and
 * Import buttons. The constructor builds the widgets; init then fills them from the import data
 * and ends in loadConfig, which adds the initial rules and requests a first preview. getRules
 * turns the rule widgets into a list of models, in display order, and that list feeds the
 * validate, load/save configuration, preview and import calls. Preview, configuration save and
 * import each run validateConfiguration first and go on only when it returns a null message.
 * Import also first asks the wiki service whether a page with the chosen name already exists in
 * the chosen space, and a successful import sets saved so that leaving the page no longer asks for
 * confirmation.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.dle.ImportPreviewValidationPanelsContainer;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.tracker.web.js.internal.OptionComboBox;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.portal.shared.importer.PreviewResult;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIFrame;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WordImportPage extends JSPageWidget {

    /**
     * Importer key handed to the load and save configuration dialog pages, so that stored
     * configurations are looked up under this importer.
     */
    private static final String IMPORTER_ID = "word";

    /**
     * Static so one bundle, and one injected stylesheet, serves every page instance; it stays null
     * until css() is first called.
     */
    private static CssBundle CSS_BUNDLE;

    /**
     * The first call creates the bundle with GWT.create and injects its stylesheet, and later
     * calls return the same CSS resource. The layout code calls css() while the page is being
     * built, so building the first page is what injects the styles.
     */
    public static final CSS css() {
        if (WordImportPage.CSS_BUNDLE == null) {
            WordImportPage.CSS_BUNDLE = (CssBundle) GWT.create(CssBundle.class);
            WordImportPage.CSS_BUNDLE.css().ensureInjected();
        }
        return WordImportPage.CSS_BUNDLE.css();
    }

    /**
     * Async proxy for the import RPCs (configuration validation, load, save, preview and import),
     * made by GWT.create and passed through CydeviaRPCRB.setTo before being stored.
     */
    private final WordImportServiceAsync service = (WordImportServiceAsync)CydeviaRPCRB.setTo(GWT.<WordImportService> create(WordImportService.class));

    /**
     * Used by doSave, through pageExist, to check whether the chosen name is already taken in the
     * chosen space before importing.
     */
    private final WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));

    /**
     * Supplies the document types, spaces, start conditions and initial rules, and is also handed
     * to every WorkItemRuleWidget that this page creates.
     */
    protected JSWordImportData importData;
    private HTMLSplitPane splitPane;
    private JTextBox moduleNameText;
    private JTextBox moduleTitleText;
    private OptionComboBox moduleTypeCombo;
    private JComboBox<JSWikiSpaceNode> moduleSpaces;
    private HTMLSimpleContainer titleContainer;
    private HTMLComposite rulesComposite;
    private HTMLRPCAwareContainer rightMiddleComposite;

    private final String filePath;
    private final String fileName;
    /**
     * Rule widgets in display order. The add and remove methods update this list together with
     * rulesComposite's children, and getRules reads the list in this order.
     */
    private final List<WorkItemRuleWidget> ruleWidgets = new ArrayList<WorkItemRuleWidget>();
    /**
     * Stays false until an import reports success; areThereUnsavedChanges returns its negation, so
     * the discard prompt depends only on this flag and not on rule edits.
     */
    protected boolean saved = false;
    /**
     * Passed to CreateModuleDialogPage.validateModuleName, and chooses between the document and
     * module wording of the message shown when the name already exists.
     */
    private final boolean documentTitles;
    private HTMLRPCAwareContainer previewContainer;
    private JIFrame iframe;
    private HTMLJsGwtWidget importPreviewValidationPanelsContainer;
    private HTMLComposite leftPane;
    private ImportPreviewValidationPanelsContainer validationPanelsContainer;
    
    /**
     * Order matters here. importData and documentTitles are set before create() because building
     * the right pane calls hasDocumentTypes, which reads importData. init runs last because
     * setDocumentName reads fileName, and loadConfig at the end of init starts a preview whose
     * callback reads filePath.
     */
    public WordImportPage(JSWordImportData importData, String fileName, String filePath, String moduleName, boolean documentTitles) {
        super(null);
        this.importData = importData;
        this.documentTitles = documentTitles;
        create();
        this.fileName = fileName;
        this.filePath = filePath;
        init(moduleName);
    }

    private void create() {
        // The left (preview) pane is passed first and the rule pane second. Registering the split
        // pane as a child matters because render draws only the split pane, so every other widget
        // is reached through it.
        splitPane = new HTMLSplitPane(createLeftPane(), createRightPane(), false, new HTMLSplitPane.Data(60, true, null, -1));
        registerChild(splitPane);
    }

    private IHTMLJsWidget createLeftPane() {
        leftPane = new HTMLComposite();
        leftPane.setLayout(new BorderLayout(null, null));
        previewContainer = new HTMLRPCAwareContainer();
        // The preview JSP is requested with the GWT permutation strong name as a query parameter;
        // setFrameContent later replaces the body of this frame with the preview HTML.
        iframe = new JIFrame("import_preview", null, null, "/cydevia/webcontent/dle_preview.jsp?permutation=" + GWT.getPermutationStrongName());
        previewContainer.setContent(iframe);
        // The validation panels are built around the same iframe, and their GWT widget is wrapped
        // in HTMLJsGwtWidget so that it can sit in the border layout's top region above the
        // preview.
        validationPanelsContainer = new ImportPreviewValidationPanelsContainer(UiContextFactory.getInstance(), iframe);
        importPreviewValidationPanelsContainer = new HTMLJsGwtWidget(((ClientWidget) validationPanelsContainer.getWidget()).getGwtWidget());
        leftPane.addChild(importPreviewValidationPanelsContainer, new BorderLayout.Data("top"));
        // The preview takes the middle region at full height; init hides it until doPreview has
        // passed validation.
        leftPane.addChild(previewContainer, new BorderLayout.Data("middle", null, "height:100%"));
        return leftPane;
    }

    private IHTMLJsWidget createRightPane() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        // The rule pane uses a fixed 90px header and a fixed 40px button bar, with the rule list
        // in the middle region taking the remaining height.
        composite.addChild(createRightTopComposite(), new BorderLayout.Data("top", null, "height:90px;padding: 0px;background:#F5F5F5;"));
        composite.addChild(createRightMiddleComposite(), new BorderLayout.Data("middle", null, "background:#F5F5F5;"));
        composite.addChild(createRightBottomComposite(), new BorderLayout.Data("bottom", null, "height:40px;padding: 0px;background:#F5F5F5;"));
        return composite;
    }

    private IHTMLWidget createRightTopComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));

        HTMLComposite titleComposite = new HTMLComposite();
        // Two columns: the Word icon, then documentComposite, which stacks the title line above
        // the grid of property labels and inputs.
        titleComposite.setLayout(new GridLayout(2, "2", null, null, false));
        titleComposite.addChild(new HTMLSimpleContainer("<img src=\"/cydevia/ria/images/documents/type_big_word.gif\"/>"), null);
        GridLayout.Data widthFillingStyle = new GridLayout.Data(css().WidthFilling());
        HTMLComposite documentComposite = new HTMLComposite();
        documentComposite.setLayout(new GridLayout(1, "5", null, "width: 100%", false));
        titleComposite.addChild(documentComposite, widthFillingStyle);
        titleContainer = new HTMLSimpleContainer();
        documentComposite.addChild(titleContainer, widthFillingStyle);
        HTMLComposite dataComposite = new HTMLComposite();
        dataComposite.setLayout(new GridLayout(2, "2", null, null, false));
        documentComposite.addChild(dataComposite, widthFillingStyle);

        // Each label is added with this style just before its input, so the two-column data grid
        // pairs every label with its field on one row.
        GridLayout.Data propertyLabelStyle = new GridLayout.Data(css().PropertyLabelCss());
        moduleNameText = new JTextBox("moduleName", null, false, false, null);
        moduleNameText.setWidth(200);
        moduleTitleText = new JTextBox("moduleName", null, false, false, null);
        moduleTitleText.setWidth(200);
        new AsciiIdConverterManagerForInputs(moduleTitleText, moduleNameText).setup();
        dataComposite.addChild(new HTMLTextWidget(Localization.getString("definition.title") + Localization.getString("definition.colon") + " "), propertyLabelStyle);
        dataComposite.addChild(moduleTitleText, null);
        dataComposite.addChild(new HTMLTextWidget(Localization.getString("definition.nameId") + Localization.getString("definition.colon") + " "), propertyLabelStyle);
        dataComposite.addChild(moduleNameText, null);
        // The type combo exists only when the import data lists document types; otherwise
        // moduleTypeCombo stays null, so init and doSave check hasDocumentTypes before using it.
        if (hasDocumentTypes()) {
            moduleTypeCombo = new OptionComboBox("moduleType");
            moduleTypeCombo.setWidth(200);
            moduleTypeCombo.layoutWithLabel(Localization.getString("definition.type"), false, propertyLabelStyle, dataComposite);
        }
        // Created empty here; fillSpacesItems supplies its items and its preselected space during
        // init.
        moduleSpaces = new JComboBox<JSWikiSpaceNode>(Localization.getString("definition.space"), null, 200, false, false);
        dataComposite.addChild(new HTMLTextWidget(Localization.getString("definition.space") + Localization.getString("definition.colon")), new GridLayout.Data(css().PropertyLabelCss()));
        dataComposite.addChild(moduleSpaces, null);

        composite.addChild(titleComposite, null);

        HTMLComposite propsComposite = new HTMLComposite();
        // Three columns: the add-rule button, a width-filling empty cell, and the configuration
        // button, so the empty cell pushes the cog button to the right edge.
        propsComposite.setLayout(new GridLayout(3, null, null, "width:100%;", false));
        createAddWIRuleButton(propsComposite);
        createConfigurationButton(propsComposite);
        composite.addChild(propsComposite, null);
        return composite;
    }

    private void createConfigurationButton(@NotNull HTMLComposite propsComposite) {
        JSPopupButton configureButton = new JSPopupButton(null, "/cydevia/ria/images/control/cog.png", null, createConfigureMenuActions(), null, null);
        propsComposite.addChild(configureButton, null);
    }

    private void createAddWIRuleButton(@NotNull HTMLComposite propsComposite) {
            JSPopupButton addRuleButton = new JSPopupButton(Localization.getString("dialog.import.button.addWorkItemRule"), "/cydevia/ria/images/control/plus16.gif", null, createAddWorkItemRuleMenuActions(), css().Button(), null);
            propsComposite.addChild(addRuleButton, null);
        propsComposite.addChild(new HTMLTextWidget(""), new GridLayout.Data(css().WidthFilling()));
    }

    /**
     * Reads importData on every call and assumes getDocumentTypes returns a list rather than null.
     */
    private boolean hasDocumentTypes() {
        return !importData.getDocumentTypes().isEmpty();
    }

    /**
     * Adds one item per space, using the title as its text, the id as its value and the node as
     * its data. It then preselects the space named by the segment just before the last one in the
     * URL hash. For example, "p/wiki/Specs/Page" is cut to "p/wiki/Specs" and yields "Specs". If
     * no item has that value, the first item is selected. The hash must contain at least one '/',
     * since lastIndexOf returns -1 otherwise and substring(0, -1) throws.
     */
    private void fillSpacesItems(JSWordImportData importData) {
        List<JComboBox.ComboBoxItem<JSWikiSpaceNode>> items = new ArrayList<JComboBox.ComboBoxItem<JSWikiSpaceNode>>();
        for (JSWikiSpaceNode space : importData.getSpaces()) {
            items.add(new JComboBox.ComboBoxItem<JSWikiSpaceNode>(space.title, space.id, null, null, space, null));
        }
        moduleSpaces.setItems(items);
        String urlHash = NavigationControler.getInstance().getUrlHash();
        String substring = urlHash.substring(0, urlHash.lastIndexOf('/'));
        String spaceName = substring.substring(substring.lastIndexOf('/') + 1);
        boolean selected = moduleSpaces.selectByValue(spaceName);
        if (!selected) {
            moduleSpaces.select(0);
        }
    }

    /**
     * Prefers the condition with id "containsWords" and falls back to the first listed one. It
     * returns the result of copy() rather than the list element itself, or null when the import
     * data has no conditions.
     */
    private JSCondition getDefaultStartCondition() {
        if (importData.getConditions().isEmpty()) {
            return null;
        }
        for (JSCondition condition : importData.getConditions()) {
            if (condition.getId().equals("containsWords")) {
                return condition.copy();
            }
        }
        return importData.getConditions().get(0).copy();
    }

    @NotNull
    private List<IContextMenuItem> createAddWorkItemRuleMenuActions() {
        final List<IContextMenuItem> actionList = new ArrayList<IContextMenuItem>();
        ContextMenuItem markParagraphsAction = new ContextMenuItem(Localization.getString("dialog.import.button.item.markParagraphs"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                addWiParagraphRuleBlock();
            }

            private void addWiParagraphRuleBlock() {
                // A new paragraph rule starts with the default start condition and with "id" and
                // "severity" as its layout fields at start and end.
                JSWorkItemRule rule = new JSWorkItemRule();
                rule.getStartConditions().add(getDefaultStartCondition());
                rule.setLayoutFieldsAtStart("id");
                rule.setLayoutFieldsAtEnd("severity");
                addWorkItemRule(rule);
            }
        });
        actionList.add(markParagraphsAction);
        ContextMenuItem markTablesAction = new ContextMenuItem(Localization.getString("dialog.import.button.item.markTables"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                addWiTableRuleBlock();
            }

            private void addWiTableRuleBlock() {
                final JSWorkItemsTableRule rule = new JSWorkItemsTableRule();
                // The table rule is flagged isNew before its widget is created, since
                // WorkItemRuleWidget receives the rule in its constructor.
                rule.isNew = true;
                addWorkItemRule(rule);
            }
        });
        actionList.add(markTablesAction);

        return actionList;
    }

    /**
     * Creates context menu items for button
     *
     * @return list of context menu items for button
     */
    private List<IContextMenuItem> createConfigureMenuActions() {
        // Load opens the load dialog right away, while Save first validates the current rules on
        // the server (see showSaveConfigurationDialog).
        final List<IContextMenuItem> actionList = new ArrayList<IContextMenuItem>();
        ContextMenuItem loadAction = new ContextMenuItem(Localization.getString("dialog.import.load"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                showLoadConfigurationDialog();
            }
        });

        actionList.add(loadAction);

        ContextMenuItem saveAction = new ContextMenuItem(Localization.getString("dialog.import.save"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                showSaveConfigurationDialog();
            }
        });

        actionList.add(saveAction);
        return actionList;
    }

    private IHTMLWidget createRightMiddleComposite() {

        // The rule list lives inside this RPC-aware container. doLoad passes it to
        // RPCWidgetCallback, and refreshRules re-renders its content after every add or remove.
        rightMiddleComposite = new HTMLRPCAwareContainer();
        rightMiddleComposite.setStyles("background:white;");
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setStyles("background:white;border: 1px solid #CECECE;");
        rulesComposite = new HTMLComposite();
        // Rules stack as rows spaced "10" apart, in the order they were added to ruleWidgets.
        rulesComposite.setLayout(new RowLayout(true, "10", css().RulesCompositeCss(), null));

        scrollPane.setContent(rulesComposite);
        rightMiddleComposite.setContent(scrollPane);

        return rightMiddleComposite;
    }

    private IHTMLWidget createRightBottomComposite() {
        HTMLComposite rightBottomComposite = new HTMLComposite();
        // Four columns: Preview, a width-filling empty cell, Cancel as a link-styled button, and
        // Import, so the empty cell pushes Cancel and Import to the right.
        rightBottomComposite.setLayout(new GridLayout(4, "7", null, "width: 100%", false));

        JButton previewButton = new JButton("<< " + Localization.getString("dialog.import.button.preview"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doPreview();
            }
        }, false, css().BigButton());
        rightBottomComposite.addChild(previewButton, null);
        rightBottomComposite.addChild(new HTMLTextWidget(""), new GridLayout.Data(css().WidthFilling()));
        JButton cancelButton = new JButton(Localization.getString("dialog.import.cancelImport"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doCancel();
            }
        }, false, css().LinkButton());
        cancelButton.setLabelClass(css().LinkButtonData());
        rightBottomComposite.addChild(cancelButton, null);
        JButton importButton = new JButton(Localization.getString("dialog.import.button.import") + " >>", null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                doSave();
            }
        }, false, css().BigButton());
        rightBottomComposite.addChild(importButton, null);
        return rightBottomComposite;
    }

    /**
     * Delegates to addWorkItemRules with a one-element list, after which the new widget is the
     * last entry of ruleWidgets, so it is fetched at size - 1 and collapse-triggered. Rules loaded
     * through doLoad skip this method and are therefore not collapse-triggered.
     */
    public void addWorkItemRule(@NotNull ImportRule rule) {
        addWorkItemRules(Collections.singletonList(rule));
        final WorkItemRuleWidget workItemRuleWidget = ruleWidgets.get(ruleWidgets.size() - 1);
        workItemRuleWidget.triggerCollapse();
    }

    /**
     * Creates one widget per rule and appends it to both the composite and ruleWidgets. The
     * content is re-rendered once after the loop, and the last widget is scrolled into view. An
     * empty list still re-renders but scrolls nothing.
     */
    public void addWorkItemRules(@NotNull List<ImportRule> rules) {
        WorkItemRuleWidget lastWidget = null;
        for (ImportRule rule : rules) {
            WorkItemRuleWidget ruleWidget = new WorkItemRuleWidget(importData, this, rule);
            rulesComposite.addChild(ruleWidget, null);
            ruleWidgets.add(ruleWidget);
            lastWidget = ruleWidget;
        }
        refreshRules();
        if (lastWidget != null) {
            lastWidget.scrollIntoView();
        }
    }

    public void removeWorkItemRule(WorkItemRuleWidget rule) {
        removeWorkItemRules(Collections.singletonList(rule));
    }

    /**
     * Each widget is unregistered from the composite before removeAll runs, so passing ruleWidgets
     * itself, as doLoad does, finishes the loop first and then empties the list.
     */
    public void removeWorkItemRules(List<WorkItemRuleWidget> rules) {
        for (WorkItemRuleWidget rule : rules) {
            rulesComposite.unRegisterChild(rule);
        }
        ruleWidgets.removeAll(rules);
        refreshRules();
    }

    /**
     * Re-renders rules
     */
    public void refreshRules() {
        rightMiddleComposite.reRenderContentWidget();
    }

    private void showLoadConfigurationDialog() {
        // The anonymous page routes the configuration name the user picks to doLoad. The dialog is
        // registered as a child of this page before being shown at 420 by 320.
        final LoadConfigurationDialogPage page = new LoadConfigurationDialogPage(IMPORTER_ID, Localization.getString("dialog.import.wordImportLoadConfigurationTitle"), "/cydevia/ria/images/documents/type_big_word.gif", Localization.getString("dialog.import.wordLoadConfigurationHint")) {

            @Override
            protected void doLoadConfiguration(String configName) {
                doLoad(configName);
            }

        };
        final Dialog<LoadConfigurationDialogPage> dialog = new Dialog<LoadConfigurationDialogPage>(page, Localization.getString("dialog.import.wordImportLoadConfigurationTitle"), true);
        registerChild(dialog);
        dialog.setWidth(420);
        dialog.setHeight(320);
        dialog.show();
    }

    private void showSaveConfigurationDialog() {
        // The scope and the rule list are captured at click time for validation. If
        // validateConfiguration returns a non-null message, it is shown and no dialog opens.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        final IScope scope = context.getScope();
        final List<ImportRule> rules = getRules();
        service.validateConfiguration(rules, scope, new RPCRegisteredCallback<String>() {

			@Override
            public void callback(String message) {
                if (message != null) {
                    JSSharedUtil.alert(message);
                } else {
			        final SaveConfigurationDialogPage page = new SaveConfigurationDialogPage(IMPORTER_ID, Localization.getString("dialog.import.wordImportSaveConfigurationTitle"), "/cydevia/ria/images/documents/type_big_word.gif", Localization.getString("dialog.import.wordImportSaveConfigurationHelp")) {
			            @Override
			            protected void doSaveConfiguration(String configName, boolean projectCfg, boolean overwrite) {
			                // Rules are collected again when the user confirms, so edits made
			                // while the dialog was open are saved. The project and overwrite flags
			                // come straight from the dialog, and the scope is the one captured
			                // when Save was clicked.
			                final List<ImportRule> rules = getRules();
			                service.saveConfiguration(configName, projectCfg, overwrite, scope, rules, new RPCRegisteredCallback<String>() {
			                    @Override
			                    public void callback(String s) {

			                    }
			                });
			            }
			        };
			        final Dialog<SaveConfigurationDialogPage> dialog = new Dialog<SaveConfigurationDialogPage>(page, Localization.getString("dialog.import.wordImportSaveConfigurationTitle"), true);
			        registerChild(dialog);
			        dialog.setWidth(410);
			        dialog.setHeight(390);
			        dialog.show();
                }
            }
		});
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Only the split pane is rendered; every other widget on the page is built inside it.
        splitPane.render(builder);
    }

    private void setModuleName(String moduleName) {
        moduleTitleText.setValue(moduleName);
    }

    private void setDocumentName(String fileName) {
        // The file name is HTML-escaped before being placed in the bold title markup, and a null
        // name renders as an empty string.
        titleContainer.setHTMLContent("<b>" + Localization.getString("dialog.import.importDocument") + " " + SafeHtmlUtils.htmlEscape(fileName == null ? "" : fileName) + "</b>");
    }

    /**
     * fillSpacesItems must run before loadConfig, because loadConfig ends in doPreview, which
     * reads the selected space. The preview is hidden first, so it appears only after a validated
     * preview.
     */
    private void init(String moduleName) {
        // Document name
        setDocumentName(fileName);

        // Module settings
        setModuleName(moduleName);

        // Preview iframe
        previewContainer.setVisible(false);

        // Document types combo
        if (hasDocumentTypes()) {
            moduleTypeCombo.setOptions(importData.getDocumentTypes());
        }

        // Spaces
        fillSpacesItems(importData);

        loadConfig();
    }

    /**
     * Reloads the rules from a named configuration for the current scope. The callback replaces
     * every current rule widget with the loaded rules, keeping the order they arrive in.
     */
    public void doLoad(String configName) {
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        final IScope scope = context.getScope();
        service.loadConfiguration(configName, scope, new RPCWidgetCallback<List<ImportRule>>(null, rightMiddleComposite, true) {
            public void callback(List<ImportRule> newRules) {
                removeWorkItemRules(ruleWidgets);
                addWorkItemRules(newRules);
            }
        });
    }

    /**
     * Validates locally in this order: a blank title, a blank name, then validateModuleName. Each
     * failure alerts and returns before any RPC is made. For example, a title of "  " trims to
     * empty and shows the enter-title message.
     */
    public void doSave() {
        String moduleTitle = moduleTitleText.getValue();
        if (moduleTitle == null || moduleTitleText.getValue().trim().isEmpty()) {
            JSSharedUtil.alert(Localization.getString("dialog.createNewDocument.message.enterTitle"));
            return;
        }
        final String moduleName = moduleNameText.getValue();
        if (moduleName == null || moduleName.trim().isEmpty()) {
            JSSharedUtil.alert(Localization.getString("dialog.createNewDocument.message.enterDocumentName"));
            return;
        }
        String validationMessage = CreateModuleDialogPage.validateModuleName(documentTitles, moduleName);
        if (validationMessage != null) {
            JSSharedUtil.alert(validationMessage);
            return;
        }

        // Project, trimmed space id and type are read now, so changing the fields while pageExist
        // is pending does not change what gets imported.
        final String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        final String spaceId = moduleSpaces.getSelectedItem().getData().id.trim();
        final JSEnumOption moduleType = hasDocumentTypes() ? moduleTypeCombo.getSelectedOption() : null;
        wikiService.pageExist(projectId, spaceId, moduleName, new RPCRegisteredCallback<Boolean>() {
            public void callback(Boolean exists) {
                // Either message names the module and the selected space's text. The import goes
                // ahead only when pageExist answers false.
                if (exists.booleanValue()) {
                    if (documentTitles) {
                        JSSharedUtil.alert(Localization.getString("validation.documentOrPageExists", moduleName, moduleSpaces.getSelectedItem().getText()));
                    } else {
                        JSSharedUtil.alert(Localization.getString("validation.moduleOrPageExists", moduleName, moduleSpaces.getSelectedItem().getText()));
                    }
                } else {
                    processSave(moduleName, moduleTitle, spaceId, moduleType);
                }
            }
        });

    }

    /**
     * Runs validateConfiguration again on the rules as they are at this moment. A non-null message
     * is alerted and stops the import; otherwise a progress window opens and startImport runs.
     */
    private void processSave(String moduleName, String moduleTitle, String spaceId, JSEnumOption moduleType) {
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        final IScope scope = context.getScope();
        final List<ImportRule> rules = getRules();
        final String moduleTypeId = moduleType != null ? moduleType.getId() : null;
        service.validateConfiguration(rules, scope, new RPCCallback<String>() {
            @Override
            public void callback(String message) {
                if (message != null) {
                    JSSharedUtil.alert(message);
                } else {
                    final ProgressWindow progressWindow = new ProgressWindow();
                    // The progress window is registered as a child before it starts, and
                    // callFinished below closes it once the import call ends.
                    registerChild(progressWindow);
                    progressWindow.startProgress();
                    service.startImport(filePath, fileName, moduleName, moduleTitle, spaceId, moduleTypeId, rules, scope, new RPCCallback<JSImportData.JSImportInfo>() {

                        @Override
                        public void callback(JSImportData.JSImportInfo importInfo) {
                            if (importInfo.successful) {
                                progressWindow.stopProgress(Localization.getString("dialog.import.importFinished"));
                                if (importInfo.statusMessage != null) {
                                    JSSharedUtil.alert(importInfo.statusMessage);
                                }
                                // Reload the previous tree node
                                saved = true;
                                Navigator.getInstance().refreshModules();
                                // After the module list is refreshed, the page moves to the new
                                // wiki page built from the project, the chosen space and the
                                // module name.
                                final String portalUrlHash = PortalService.getPortal().createProjectWikiUrlHash(scope.getProjectId(), spaceId, moduleName, null, null);
                                NavigationControler.getInstance().navigate(portalUrlHash.toString());// telling nc to open new page with updated tree.
                            } else {
                                String message = Localization.getString("dialog.import.importFailed");
                                // The server's message replaces the generic failure text only when
                                // no id came back. For example, successful=false with id null and
                                // a status message alerts that message, while the same message
                                // with a non-null id still shows the generic failure text.
                                if (importInfo.id == null && importInfo.statusMessage != null) {
                                    message = importInfo.statusMessage;
                                }
                                JSSharedUtil.alert(message);
                            }
                        }

                        @Override
                        protected void callFinished() {
                            // The superclass step runs first; the progress window is then closed
                            // on every completion path, success or failure alike.
                            super.callFinished();
                            progressWindow.close();
                        }
                    });
                }
            }
        });
    }

    public void doCancel() {
        // Cancelling re-navigates to the current URL hash; while saved is false,
        // checkDiscardChanges applies to leaving the page.
        final NavigationControler navigation = NavigationControler.getInstance();
        navigation.navigate(navigation.getUrlHash());
    }

    public void doPreview() {
        // Validates the current rules with the preview container as the callback widget. Only a
        // null message reveals the preview and requests it for the selected space's id.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        final IScope scope = context.getScope();
        final List<ImportRule> rules = getRules();
        service.validateConfiguration(rules, scope, new RPCWidgetCallback<String>(null, previewContainer, true) {
            @Override
            public void callback(String aValue) {
                if (aValue != null) {
                    JSSharedUtil.alert(aValue);
                } else {
                    previewContainer.setVisible(true);
                    final String spaceId = moduleSpaces.getSelectedItem().getData().id;
                    service.createImportPreview(filePath, spaceId, rules, scope, new RPCWidgetCallback<PreviewResult>(null, previewContainer, true) {
                        @Override
                        public void callback(PreviewResult result) {
                            // The returned HTML goes into the iframe body. The partially imported
                            // and unsupported table ids go to the validation panels, which are
                            // then shown. sizeChanged lets the split pane lay out again now that
                            // the top region above the preview holds those panels.
                            setFrameContent(result.html);
                            validationPanelsContainer.setPartiallyImportedTableIds(result.partiallyImportedTableIds);
                            validationPanelsContainer.setUnsupportedTables(result.unsupportedTableIds);
                            validationPanelsContainer.setVisible();
                            splitPane.sizeChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes into the iframe only when both its content document and that document's body exist;
     * if either is null, the HTML is not written anywhere.
     */
    protected void setFrameContent(String html) {
        if (iframe.getJDOM().getContentDocument() != null) {
            BodyElement elem = iframe.getJDOM().getContentDocument().getBody();
            if (elem != null) {
                elem.setInnerHTML(html);
            }
        }
    }

    /**
     * Adds the initial rules one at a time through addWorkItemRule, so each is collapse-triggered.
     * A null import data or a null or empty rule list adds nothing. A preview is requested in
     * every case, even with no rules.
     */
    public void loadConfig() {
        if (importData != null) {
            final List<ImportRule> jsWorkItemRules = importData.getWorkItemRules();
            if (jsWorkItemRules != null && !jsWorkItemRules.isEmpty()) {
                for (ImportRule jsRule : jsWorkItemRules) {
                    addWorkItemRule(jsRule);
                }
            }
        }
        // refresh preview
        doPreview();
    }

    /**
     * Calls updateModel on each widget before getModel so the widget's current edits are pushed
     * into its model. The result is a new list in display order, and it is empty when there are no
     * rule widgets.
     */
    List<ImportRule> getRules() {
        List<ImportRule> rules = new ArrayList<ImportRule>();
        for (WorkItemRuleWidget child : ruleWidgets) {
            child.updateModel();
            rules.add(child.getModel());
        }
        return rules;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return !saved;
    }

    /**
     * Method called when page is to be closed. It can ask user whether to stay or leave.
     *
     * @return <code>true</code> if page can change, <code>false</code> if the change should be cancelled
     */
    @Override
    public boolean checkDiscardChanges() {
        // Asks the user only when changes are unsaved and the workbench init data does not disable
        // the discard dialog, and returns the user's answer; in all other cases it allows the page
        // to change.
        if (areThereUnsavedChanges() && !Workbench.getInstance().getInitData().disableDiscardChangesDialog) {
            return JSSharedUtil.confirm(Localization.getString("dialog.import.wordImportDiscardChanges"), true);
        } else {
            return true;
        }
    }

    protected interface CssBundle extends ClientBundle {

        /**
         * Binds the stylesheet WordImportPage.css to the CSS interface below. It is reached only
         * through css(), which creates and injects the bundle once.
         */
        @ClientBundle.Source("WordImportPage.css")
        public CSS css();
    }

    //@formatter:off
    public interface CSS extends CssResource {

        String RightPaneCss();

        String PropertyLabelCss();

        String PropertyValueCss();

        String RulesHeaderCss();

        String RulesCompositeLayoutCss();

        String RulesCompositeCss();

        String RuleCompositeCss();

        String Preview();

        String WidthFilling();

        String Button();

        String BigButton();

        String LinkButton();

        String LinkButtonData();

    }
    //@formatter:on

}
