/*
 * Lets the user save an importer configuration, either as a new one (scope plus name) or by
 * overwriting an existing template. getContent first shows a progress icon and builds the form. It
 * then asks the server for the importer's templates, and when the reply arrives it fills the
 * template combo and swaps the form in. The save button runs doSave, which checks the input and,
 * for a new name, has the server validate it first. It then hands off to the subclass's
 * doSaveConfiguration and closes the dialog, so the actual storing is left to subclasses.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImportTemplate;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImporter;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Item;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public abstract class SaveConfigurationDialogPage extends AbstractDialogPage {

    /**
     * Suffix added to new names that lack it. It is also sent to the server's name validation, and
     * a name that is only this suffix after trimming is rejected.
     */
    private static final String CFG_SUFFIX = ".xml";

    public interface CSS extends CssResource {

        public String Container();

        public String Label();

        public String HelpStyleClass();
    }

    /**
     * Values shown in the scope combo of the create form. Only a PROJECT selection marks a new
     * configuration as project-level. Each label is looked up once, when the enum is initialised.
     */
    private enum ConfigurationScope {
        GLOBAL(Localization.getString("definition.global")), PROJECT(Localization.getString("definition.project"));

        private String label;

        private ConfigurationScope(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("SaveConfigurationDialogPage.css")
        SaveConfigurationDialogPage.CSS css();
    }

    /**
     * The service proxy is created once per page and passed through CydeviaRPCRB.setTo before any
     * call is made on it.
     */
    private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo((ImportExportDataServiceAsync) GWT.create(ImportExportDataService.class));

    /**
     * Bundle shared by all instances and created on first use by css2().
     */
    private static SaveConfigurationDialogPage.CssBundle CSSB = null;

    /**
     * Creates the bundle lazily and injects its stylesheet on the first call only; later calls
     * reuse the same bundle.
     */
    public static final SaveConfigurationDialogPage.CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.<SaveConfigurationDialogPage.CssBundle> create(SaveConfigurationDialogPage.CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private HTMLContainer pageContainer;
    private HTMLComposite progressComposite;
    private HTMLComposite composite;
    private JTextBox nameText;
    private JRadioGroupItem createCfgRadio;
    private JRadioGroupItem updateCfgRadio;
    private HTMLComposite createComposite;
    private HTMLComposite updateComposite;
    private JComboBox<JSImportTemplate> cfgCombo;
    private JComboBox<ConfigurationScope> scopeCombo;
    private String importerId;
    private String title;
    private String titleImage;
    private String hint;

    /**
     * Replaces the inherited save button with one that runs getSaveCallBack. The old button is
     * unregistered first so that only the new one stays registered as a child.
     */
    public SaveConfigurationDialogPage(String importerId, String title, String titleImage, String hint) {
        this.importerId = importerId;
        this.title = title;
        this.titleImage = titleImage;
        this.hint = hint;
        unRegisterChild(saveButton);
        saveButton = new JSWizardButton(Localization.getString("definition.save"), "/cydevia/ria/images/wizards/save.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node source) {
                getSaveCallBack().callBack();
            }
        }, false, false);
        registerChild(saveButton);
    }

    /**
     * The order matters here. renderProgress puts the spinner in the container while the data
     * loads. create must build cfgCombo before loadData, because the reply handler writes into
     * that combo.
     */
    @Override
    protected IHTMLJsWidget getContent() {
        this.pageContainer = new HTMLContainer();
        this.renderProgress();
        create();
        loadData();
        return this.pageContainer;
    }

    private void setContentProgress() {
        this.pageContainer.setContent(this.progressComposite);
    }

    private void setContentMain() {
        this.pageContainer.setContent(this.composite);
    }

    /**
     * The spinner sits in the middle region of a border layout and becomes the container's content
     * at once.
     */
    private void renderProgress() {
        this.progressComposite = new HTMLComposite();
        registerChild(this.progressComposite);
        this.progressComposite.setLayout(new JSBorderLayout(css2().Container(), null));
        JIcon progressIcon = new JIcon("/cydevia/ria/images/progress.gif", false);
        this.progressComposite.addChild(progressIcon, new BorderLayout.Data("middle", null, null));
        setContentProgress();
    }

    /**
     * Builds a two-column grid. It holds a radio and label, then an empty cell and the create
     * sub-form, then a radio and label, then an empty cell and the update sub-form, and finally
     * the help text across both columns. Both radios share one group name, so only one can be
     * checked, and "create new" starts checked.
     */
    private void create() {
        this.composite = new HTMLComposite();
        registerChild(this.composite);
        this.composite.setLayout(new GridLayout(2, "5", CssFonts.css().basic(), "width:100%;"));
        String groupName = "saveRadio";
        this.createCfgRadio = new JRadioGroupItem("", groupName, "", true, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node source) {
                handleTypeChange();
            }
        }, false);
        this.composite.addChild(this.createCfgRadio, null);
        HTMLTextWidget createLabel = new HTMLTextWidget(Localization.getString("dialog.import.saveConfiguration.createNew"));
        this.composite.addChild(createLabel, null);
        this.composite.addChild(new HTMLTextWidget(""), null);
        this.composite.addChild(createCreateComposite(), null);
        this.updateCfgRadio = new JRadioGroupItem("", groupName, "", false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node source) {
                handleTypeChange();
            }
        }, false);
        this.composite.addChild(this.updateCfgRadio, null);
        HTMLTextWidget updateLabel = new HTMLTextWidget(Localization.getString("dialog.import.saveConfiguration.updateExisting"));
        this.composite.addChild(updateLabel, null);
        this.composite.addChild(new HTMLTextWidget(""), null);
        this.composite.addChild(createUpdateComposite(), null);
        // The hint is escaped before being used as the container's HTML content.
        HTMLSimpleContainer help = new HTMLSimpleContainer(HTMLBuilder.escape2(this.hint));
        help.setCssClass(css2().HelpStyleClass());
        GridLayout.Data data = new GridLayout.Data();
        data.colspan = 2;
        this.composite.addChild(help, data);
        // Syncs visibility with the initial radio state, so the create form shows and the update
        // form stays hidden.
        handleTypeChange();
    }

    /**
     * The scope combo lists every ConfigurationScope in enum order, GLOBAL then PROJECT. Each item
     * carries the enum value as its data, which doSave reads back.
     */
    private IHTMLWidget createCreateComposite() {
        this.createComposite = new HTMLComposite();
        this.createComposite.setLayout(new GridLayout(2, "5", null, "width:100%"));
        HTMLTextWidget scopeLabel = new HTMLTextWidget(Localization.getString("definition.scope") + Localization.getString("definition.colon"));
        this.createComposite.addChild(scopeLabel, new GridLayout.Data(css2().Label()));
        List<Item<ConfigurationScope>> scopeItems = new ArrayList<Item<ConfigurationScope>>();
        for (ConfigurationScope scope : ConfigurationScope.values()) {
            scopeItems.add(new ComboBoxItem<ConfigurationScope>(scope.getLabel(), scope.getLabel(), null, null, scope, null));
        }
        this.scopeCombo = new JComboBox<ConfigurationScope>(null, scopeItems, 80, false, false);
        this.createComposite.addChild(this.scopeCombo, null);
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("definition.name") + Localization.getString("definition.colon"));
        this.createComposite.addChild(label, new GridLayout.Data(css2().Label()));
        this.nameText = new JTextBox("name", null, false, true, CssFonts.css().basic());
        this.nameText.setWidth(257);
        this.createComposite.addChild(this.nameText, null);
        return this.createComposite;
    }

    private IHTMLWidget createUpdateComposite() {
        this.updateComposite = new HTMLComposite();
        this.updateComposite.setLayout(new GridLayout(2, "5", null, "width:100%"));
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("definition.configuration") + Localization.getString("definition.colon"));
        this.updateComposite.addChild(label, new GridLayout.Data(css2().Label()));
        // Starts with no items; dataLoaded fills it once the importer arrives from the server.
        this.cfgCombo = new JComboBox<JSImportTemplate>(null, null, 220, false, false);
        this.updateComposite.addChild(this.cfgCombo, null);
        return this.updateComposite;
    }

    /**
     * Called by both radios and once by create. It shows only the sub-form that belongs to the
     * checked option.
     */
    protected void handleTypeChange() {
        this.createComposite.setVisible(this.createCfgRadio.isChecked());
        this.updateComposite.setVisible(this.updateCfgRadio.isChecked());
    }

    /**
     * Requests the importer for the scope of the current portal context. If the page is no longer
     * registered with its parents when the reply arrives, the reply is ignored and no widget is
     * touched.
     */
    private void loadData() {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        this.service.getImporter(this.importerId, context.getScope(), new RPCCallback<JSImporter>() {
            @Override
            public void callback(JSImporter importer) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                dataLoaded(importer);
            }
        });
    }

    /**
     * A null template list yields an empty combo. Each template appears under its label, with its
     * name as the item value, its tooltip, and the template itself as data. Once the items are
     * set, the container switches from the spinner to the form.
     */
    protected void dataLoaded(JSImporter importer) {
        List<ComboBoxItem<JSImportTemplate>> templates = new ArrayList<ComboBoxItem<JSImportTemplate>>();
        if ((importer.templates != null)) {
            for (JSImportTemplate template : importer.templates) {
                templates.add(new ComboBoxItem<JSImportTemplate>(template.getLabel(), template.getName(), null, template.getTooltip(), template, null));
            }
        }
        this.cfgCombo.setItems(templates);
        setContentMain();
    }

    /**
     * Returns null, so this page supplies no OK callback; saving goes through getSaveCallBack
     * instead.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }

    /**
     * Returns a new callback on every call; each one just runs doSave. The save button built in
     * the constructor calls this.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                doSave();
            }
        };
    }

    /**
     * In create mode the name must be non-null, not blank, and not just ".xml". The suffix is
     * appended when missing, so "report" becomes "report.xml" while "report.xml" stays as it is.
     * The check is case-sensitive, so "report.XML" becomes "report.XML.xml". In update mode a
     * template must be selected, and both its name and its project flag are taken from it.
     */
    private void doSave() {
        String name;
        boolean projectCfg;
        if (this.createCfgRadio.isChecked()) {
            name = this.nameText.getValue();
            if ((name == null) || (name.trim().isEmpty()) || (name.trim().equals(CFG_SUFFIX))) {
                JSSharedUtil.alert(Localization.getString("dialog.import.saveConfiguration.fillConfigurationName"));
                return;
            }
            if (!name.endsWith(CFG_SUFFIX)) {
                name += CFG_SUFFIX;
            }
            projectCfg = this.scopeCombo.getSelectedItemData() == ConfigurationScope.PROJECT;
        } else {
            JSImportTemplate cfg = this.cfgCombo.getSelectedItemData();
            if (cfg == null) {
                JSSharedUtil.alert(Localization.getString("dialog.import.saveConfiguration.selectConfiguration"));
                return;
            }
            name = cfg.getName();
            projectCfg = cfg.isProjectTemplate();
        }
        // A final copy of name, which is reassigned above, so the anonymous callback can use it.
        final String cfgName = name;
        final boolean createNew = this.createCfgRadio.isChecked();
        // New names go through server validation. A non-null message is shown and stops the save,
        // while null lets the save go ahead with overwrite false. A selected existing template is
        // saved straight away with overwrite true.
        if (createNew) {
            PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
            this.service.validateNewConfigurationName(name, projectCfg, CFG_SUFFIX, context.getScope(), new RPCRegisteredCallback<String>() {
                @Override
                public void callback(String msg) {
                    if (msg != null) {
                        JSSharedUtil.alert(msg);
                        return;
                    }
                    saveConfiguration(cfgName, projectCfg, false);
                }
            });
        } else {
            saveConfiguration(cfgName, projectCfg, true);
        }
    }

    /**
     * The dialog is closed right after doSaveConfiguration returns.
     */
    private void saveConfiguration(String name, boolean projectCfg, boolean overwrite) {
        doSaveConfiguration(name, projectCfg, overwrite);
        this.closeCallBack.callBack();
    }

    @Override
    protected String getTitle() {
        return this.title;
    }

    @Override
    protected String getTitleImage() {
        return this.titleImage;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Implemented by subclasses to store the configuration. For new configurations the name always
     * ends with CFG_SUFFIX, and overwrite is true only on the existing-template path.
     */
    protected abstract void doSaveConfiguration(String name, boolean projectCfg, boolean overwrite);

}
