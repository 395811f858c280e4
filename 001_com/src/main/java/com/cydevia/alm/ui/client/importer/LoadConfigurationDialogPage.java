/*
 * Dialog page that lets the user choose a saved import template for one importer and passes the
 * template's name to a subclass. getContent builds a progress view and the main form, shows the
 * progress view, and asks the import/export service for the importer. When the reply arrives and
 * the page is still attached, the combo is filled with the importer's templates and the main form
 * replaces the spinner. Choosing an entry only stores it. The Load button then closes the dialog
 * and calls doLoadConfiguration with that template's name.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadConfigurationDialogPage extends AbstractDialogPage {
    /**
     * CydeviaRPCRB.setTo is given the GWT-created service proxy and its result is used as the
     * async service for all calls from this page.
     */
    private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));

    /**
     * Shows either progressComposite or composite; setContentProgress and setContentMain switch
     * between them.
     */
    private HTMLContainer pageContainer;

    private HTMLComposite progressComposite;
    private HTMLComposite composite;
    private JComboBox<JSImportData.JSImportTemplate> templateCombo;
    private JSWizardButton startButton;
    private JSWizardButton closeButton;

    /**
     * Null until the user changes the combo selection, and Load does nothing while it is null.
     */
    private JSImportData.JSImportTemplate selectedTemplate;
    private String importerId;

    private String title;
    private String titleImage;
    private String hint;

    public interface CSS extends CssResource {
        String Container();

        String ParameterCell();

        String ParameterValue();

        String HelpStyleClass();
    }

    protected interface CssBundle extends ClientBundle {
        @ClientBundle.Source("LoadConfigurationDialogPage.css")
        CSS css();
    }

    /**
     * css2 creates this on its first call and reuses it after that, so the stylesheet is injected
     * only once.
     */
    private static CssBundle CSSB;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public LoadConfigurationDialogPage(String importerId, String title, String titleImage, String hint) {
        this.importerId = importerId;
        this.title = title;
        this.titleImage = titleImage;
        this.hint = hint;

        // The buttons are built in the constructor so that setButtons and renderButtons can use
        // them before getContent runs.
        startButton = new JSWizardButton(Localization.getString("definition.load"), "/cydevia/ria/images/wizards/start.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleLoadConfiguration();
            }
        }, false, false);
        registerChild(startButton);

        closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // closeCallBack comes from AbstractDialogPage; this page has no field of that
                // name.
                closeCallBack.callBack();
            }
        }, false, false);
        registerChild(closeButton);

        // The page starts with only Cancel visible; Load appears once dataLoaded has run.
        setButtons(false, false, true);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        pageContainer = new HTMLContainer();
        // Resetting to Cancel only each time the content is built keeps Load hidden until the
        // importer has been fetched again.
        setButtons(false, false, true);
        // Order matters: the spinner must be set as content before the RPC starts, and create must
        // build composite and templateCombo before dataLoaded can fill and show them.
        renderProgress();

        create();

        loadData();

        return pageContainer;
    }

    private void setContentProgress() {
        pageContainer.setContent(progressComposite);
    }

    private void setContentMain() {
        pageContainer.setContent(composite);
    }

    private void renderProgress() {
        progressComposite = new HTMLComposite();
        registerChild(progressComposite);
        progressComposite.setLayout(new JSBorderLayout(css2().Container(), null));
        final JIcon progressIcon = new JIcon("/cydevia/ria/images/progress.gif", false);
        progressComposite.addChild(progressIcon, new BorderLayout.Data("middle", null, null));
        setContentProgress();
    }

    private void create() {

        composite = new HTMLComposite();
        registerChild(composite);
        composite.setLayout(new GridLayout(1, "5", css2().Container(), "width:100%"));

        HTMLComposite paramComposite = new HTMLComposite();
        paramComposite.setLayout(new RowLayout("5", null, null, true));

        HTMLSimpleContainer label = new HTMLSimpleContainer();
        label.setHTMLContent(Localization.getString("definition.configuration") + Localization.getString("definition.colon"));
        label.setCssClass(CssFonts.css().basic());
        label.setStyles("white-space:nowrap;");
        paramComposite.addChild(label, new RowLayout.Data(css2().ParameterCell()));

        templateCombo = new JComboBox<JSImportData.JSImportTemplate>("templatesBox", null,
                250, false, false);
        templateCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                // A selection change only records the chosen template; nothing loads until the
                // Load button is pressed.
                handleLoadConfigurationChange();
            }

            @Override
            public void openChanged() {
            }
        });
        paramComposite.addChild(templateCombo, new RowLayout.Data(css2().ParameterValue()));
        composite.addChild(paramComposite, null);

        HTMLSimpleContainer help = new HTMLSimpleContainer(hint);
        help.setCssClass(css2().HelpStyleClass());
        composite.addChild(help, null);

    }

    private void loadData() {
        // The scope sent to the service is taken from the current portal navigation context when
        // loading starts.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        service.getImporter(importerId, context.getScope(), new RPCCallback<JSImportData.JSImporter>() {

            @Override
            public void callback(JSImportData.JSImporter importer) {
                // The reply can come back after the dialog has closed. If the page is no longer
                // registered with its parents the result is dropped, so the detached combo and
                // buttons are left alone.
                if (!isRegisteredWithParents()) {
                    return;
                }
                dataLoaded(importer);
            }
        });
    }

    private void dataLoaded(JSImportData.JSImporter importer) {
        // A null importer disables the combo instead of filling it. A non-null importer with null
        // templates gives an empty combo. In every case Load becomes visible, but with nothing
        // selected handleLoadConfiguration does nothing.
        if (importer != null) {
            List<JComboBox.ComboBoxItem<JSImportData.JSImportTemplate>> templates = new ArrayList<JComboBox.ComboBoxItem<JSImportData.JSImportTemplate>>();
            if (importer.templates != null) {
                for (JSImportData.JSImportTemplate template : importer.templates) {
                    // The label is the text shown and the name is the item value. The template
                    // itself is kept as item data, which getSelectedItemData later returns into
                    // selectedTemplate.
                    templates.add(new JComboBox.ComboBoxItem<JSImportData.JSImportTemplate>(template.getLabel(), template.getName(), null, template.getTooltip(), template,
                            null));
                }
            }
            templateCombo.setItems(templates);
        } else {
            templateCombo.setDisabled(true);
        }
        setButtons(true, false, true);
        setContentMain();
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        // cancelButton comes from the superclass; the buttons render in the order Load, Close,
        // Cancel.
        startButton.render(builder);
        closeButton.render(builder);
        cancelButton.render(builder);
    }

    private void setButtons(boolean start, boolean close, boolean cancel) {
        // The three flags map to Load, Close and Cancel in that order; for example, (true, false,
        // true) shows Load and Cancel.
        startButton.setVisible(start);
        cancelButton.setVisible(cancel);
        closeButton.setVisible(close);
    }

    private void handleLoadConfiguration() {
        if (selectedTemplate != null) {
            // The dialog closes before the subclass is asked to load, so doLoadConfiguration runs
            // after closeCallBack has returned.
            closeCallBack.callBack();
            doLoadConfiguration(selectedTemplate.getName());
        }
    }

    /**
     * Called only with the name of a template the user actually selected, because
     * handleLoadConfiguration checks for null first.
     */
    protected abstract void doLoadConfiguration(String templateName);

    private void handleLoadConfigurationChange() {
        selectedTemplate = templateCombo.getSelectedItemData();
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected String getTitleImage() {
        return titleImage;
    }

    @Override
    protected boolean showCancelButton() {
        // Cancel stays enabled so the user can leave while the importer is still loading.
        return true;
    }

}
