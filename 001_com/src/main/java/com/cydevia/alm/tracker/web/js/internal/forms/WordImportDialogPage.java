/*
 * Dialog page for importing a Word document: the user picks an import configuration and a file,
 * and the page validates, uploads and opens the result for editing. getContent builds the form and
 * starts an asynchronous load of import data. dataLoaded then takes the first importer, fills the
 * configuration combo and shows the form. Next runs handleStartImport, then the validateImport
 * RPC, the file upload, startImport and the startWordImport RPC. On success this closes the dialog
 * and puts a WordImportPage in the workbench; on failure it restores the form. setButtons switches
 * among the states cancel only, next plus cancel, and close only.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportParameter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImportTemplate;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImporter;
import com.cydevia.alm.ui.client.importer.WordImportPage;
import com.cydevia.alm.ui.client.importer.WordImportService;
import com.cydevia.alm.ui.client.importer.WordImportServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout.Data;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WordImportDialogPage extends AbstractDialogPage {

  /**
   * Matched by isDefaultTemplate both as the whole name and as the name without its last
   * extension.
   */
  private static final String DEFAULT_TEMPLATE = "Default";
  /**
   * Key under which the bare file name, without directories, is sent along with the importer
   * parameters.
   */
  private static final String PARAM_FILE_NAME = "_fileName";
  /**
   * Key of the module name entry, filled in handleStartImport and read back in startImport.
   */
  public static final String WORD_IMPORTER_MODULE_NAME = "module_name";

  /**
   * Fixed importer type, sent with both the import data request and the validation request.
   */
  private String importType = JSImportData.JSImporter.IMPORT_TYPE_MODULES;
  /**
   * Replaced on each getContent call. RPC callbacks are tied to it, and it receives the form once
   * data has loaded or after a failed import.
   */
  private HTMLRPCAwareContainer pageContainer;
  private HTMLComposite composite;
  private JComboBox<String> templateCombo;
  private JSFileUpload fileUpload;
  private HTMLSimpleContainer paramsContainer;

  /**
   * Parameter editors keyed by parameter id. In handleStartImport, an id with no entry sends a
   * null value.
   */
  private Map<String, JSEditorModel<?>> paramModels = new LinkedHashMap<String, JSEditorModel<?>>();

  /**
   * Null until dataLoaded finds at least one importer; handleStartImport does nothing while it is
   * null or cannotUse is set.
   */
  private JSImporter importer = null;
  /**
   * Both RPC proxies go through CydeviaRPCRB.setTo before use.
   */
  private final ImportExportDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ImportExportDataService> create(ImportExportDataService.class));
  private final WordImportServiceAsync wordService = CydeviaRPCRB.setTo(GWT
      .<WordImportService> create(WordImportService.class));

  /**
   * Created on the first css2 call and reused after that.
   */
  private static WordImportDialogPage.CssBundle CSSB;
  /**
   * The Next button. It is disabled while validation and upload run, and the upload result or an
   * RPC error enables it again.
   */
  private JSWizardButton startButton = new JSWizardButton(Localization.getString("definition.next"),
      "/cydevia/ria/images/wizards/next.gif", null, new IJSEventHandler() {

        public void handleEvent(Event event, Node target) {
          handleStartImport();
        }
      }, false, false);
  /**
   * Shown only once the import has started; it runs closeCallBack.
   */
  private JSWizardButton closeButton;

  public static interface CSS extends CssResource {
    String Container();

    String ParameterCell();

    String ParameterValue();

    String HelpStyleClass();

    String ButtonLabel();

    String LinkButton();

    String LinkButtonData();
  }

  protected static interface CssBundle extends ClientBundle {

    @Source("ImportDialogPage.css")
    WordImportDialogPage.CSS css();
  }

  /**
   * The first call creates the bundle and injects its stylesheet; later calls return the same CSS
   * resource.
   */
  public static final WordImportDialogPage.CSS css2() {
    if (CSSB == null) {

      CSSB = GWT.<WordImportDialogPage.CssBundle> create(WordImportDialogPage.CssBundle.class);
      CSSB.css().ensureInjected();
    }
    return CSSB.css();
  }

  /**
   * Both wizard buttons are registered as children, and the page starts with only Cancel visible.
   */
  public WordImportDialogPage() {
    registerChild(startButton);
    closeButton = new JSWizardButton(Localization.getString("definition.close"),
        "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {

          public void handleEvent(Event event, Node target) {
            closeCallBack.callBack();
          }
        }, false, false);
    registerChild(closeButton);
    setButtons(false, false, true);
  }

  private void setButtons(boolean start, boolean close, boolean cancel) {
    startButton.setVisible(start);
    cancelButton.setVisible(cancel);
    closeButton.setVisible(close);
  }

  @Override
  protected void renderButtons(IHTMLJsBuilder builder) {
    startButton.render(builder);
    closeButton.render(builder);
    cancelButton.render(builder);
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
  protected IHTMLJsWidget getContent() {
    pageContainer = new HTMLRPCAwareContainer();
    setButtons(false, false, true);
    create();
    loadData();
    return pageContainer;
  }

  private void create() {
    composite = new HTMLComposite();
    registerChild(composite);
    // Two-column grid: each label is followed by its control in the second column.
    composite.setLayout(new GridLayout(2, "5", css2().Container(), null));

    //Select configuration

    composite.addChild(new HTMLTextWidget(Localization.getString("definition.configuration")
        + Localization.getString("definition.colon")), null);

    templateCombo = new JComboBox<String>("templatesBox", null, 300, false, false);
    composite.addChild(templateCombo, null);

    //Select file
    composite.addChild(new HTMLTextWidget(Localization.getString("definition.file")
        + Localization.getString("definition.colon")), new Data(css2().ParameterCell()));

    fileUpload = new JSFileUpload();
    composite.addChild(fileUpload, null);

    // parameters for template
    paramsContainer = new HTMLSimpleContainer();
    // Empty filler cell, so the parameter container lands in the second column.
    composite.addChild(new HTMLSimpleContainer(), null);
    composite.addChild(paramsContainer, null);
    HTMLSimpleContainer help = new HTMLSimpleContainer(
        HTMLBuilder.escape2(Localization.getString("dialog.import.importWordDocumentHelp")));
    help.setCssClass(css2().HelpStyleClass());
    Data layoutData = new GridLayout.Data();
    // The help text spans both columns below the form.
    layoutData.colspan = 2;
    composite.addChild(help, layoutData);
  }

  private void loadData() {
    PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
    service.getImportData(importType, context.getScope(), new RPCWidgetCallback<JSImportData>(null, pageContainer, true) {

      public void callback(JSImportData data) {
        // A reply that arrives after the page has been taken off its parents is dropped.
        if (!isRegisteredWithParents()) {
          return;
        }
        dataLoaded(data);
      }

    });
  }

  protected void dataLoaded(JSImportData importdata) {
    // default importer is the first one
    if (!importdata.getImporters().isEmpty()) {
      importer = importdata.getImporters().get(0);
    }
    handleImporterChange();
    pageContainer.setContent(composite);
    setButtons(true, false, true);
  }

  protected void handleImporterChange() {
    // An importer flagged cannotUse gets an empty, disabled combo and a license message in the
    // parameter area. Next still appears, but handleStartImport ignores it.
    if (this.importer != null && this.importer.cannotUse) {
      this.templateCombo.setItems(new ArrayList<ComboBoxItem<String>>());
      this.templateCombo.setDisabled(true);
      this.paramsContainer
          .setHTMLContent(HTMLBuilder.escape2(Localization.getString("license.featureNotAvailable")));
      return;

    }
    List<ComboBoxItem<String>> templates = new ArrayList<ComboBoxItem<String>>();
    String defaultTemplateValue = null;
    if (importer.templates != null) {
      // Each template becomes a combo item built from its label, name and tooltip. If several
      // names count as default, the last one in the list is selected.
      for (JSImportTemplate template : importer.templates) {
        if (isDefaultTemplate(template.getName())) {
          defaultTemplateValue = template.getName();
        }
        templates.add(new ComboBoxItem<String>(template.getLabel(), template.getName(), null, template.getTooltip(),
            template.getName(), null));
      }
    }
    this.templateCombo.setItems(templates);
    if (defaultTemplateValue != null) {
      this.templateCombo.selectByValue(defaultTemplateValue);
    }

    // The combo is disabled only when the template list is null; an empty list leaves it enabled.
    this.templateCombo.setDisabled(importer.templates == null);
  }

  /**
   * True for names such as Default or Default.xml; false for MyDefault.xml or Default.v1.xml,
   * whose base name is Default.v1.
   */
  private boolean isDefaultTemplate(String name) {
    if (!name.equals(DEFAULT_TEMPLATE) && !getTemplateBaseName(name).equals(DEFAULT_TEMPLATE)) {
      return false;
    }
    return true;
  }

  private String getTemplateBaseName(String name) {
    // Only text after the last dot is cut, so a.b.xml gives a.b and a name without a dot is
    // returned whole.
    int lastDotIdx = name.lastIndexOf(".");
    if (lastDotIdx >= 0) {
      return name.substring(0, lastDotIdx);
    }
    return name;
  }

  protected void handleStartImport() {
    // The steps run in this order: check the importer, check the file, disable Next, collect
    // parameters, resolve the module name, read the template, then validate on the server.
    if (importer == null || importer.cannotUse) {
      return;
    }

    if (!fileUpload.isFilled()) {
      JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile"));
      return;
    }

    startButton.setEnabled(false);

    final Map<String, JSExportParameter> params = new LinkedHashMap<String, JSExportParameter>();
    final String fileName = getFileName(fileUpload.getInputValue());
    // Every importer parameter is sent under its id, with the value from its editor model.
    for (JSExportParameter param : importer.getParameters()) {
      // The lookup by id may return null, and then the value is null.
      JSEditorModel<?> model = paramModels.get(param.getId());
      Object value = null;
      if (model != null) {
        value = model.getData();
      }
      params.put(param.getId(), new JSExportParameter(null, null, null, value));
    }
    // Added after the loop, so it replaces any importer parameter that uses the same key.
    params.put(PARAM_FILE_NAME, new JSExportParameter(PARAM_FILE_NAME, PARAM_FILE_NAME, null, fileName));

    JSExportParameter moduleNameParam = params.get(WORD_IMPORTER_MODULE_NAME);
    String moduleName = moduleNameParam != null ? (String) moduleNameParam.getDefaultValue() : null;
    // A blank or missing module name falls back to the file name without its last extension:
    // C:\docs\Spec.v2.docx gives Spec.v2.
    if (moduleName == null || moduleName.trim().length() == 0) {
      moduleName = removeExtension(fileName);
    }
    params.put(WORD_IMPORTER_MODULE_NAME, new JSExportParameter(null, null, null, moduleName));

    ComboBoxItem<String> templateItem = this.templateCombo.getSelectedItem();
    // Null when no configuration is selected.
    final String template = templateItem != null ? templateItem.getData() : null;
    final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
    IScope scope = context.getScope();
    validateImport(params, fileName, template, scope);
  }

  private void validateImport(final Map<String, JSExportParameter> params, final String fileName, final String template,
      final IScope scope) {
    // A non-empty string result is a validation message, shown as an alert. A null or empty result
    // starts the upload, and a successful upload starts the import.
    service.validateImport(importer.id, importType, params, template, scope, new RPCCallback<String>() {

      @Override
      public void callback(String result) {
        if (result != null && result.length() > 0) {
          JSSharedUtil.alert(result);
          return;
        }
        fileUpload.upload(new JSFileUpload.ICallback() {

          public void fileUploaded(final String serverPath) {
            startButton.setEnabled(true);
            // The server path returned by the upload is the file path used for the import.
            startImport(importer, serverPath, fileName, params, template, scope);

          }

          public boolean fileUploadFailed(Throwable caught) {
            startButton.setEnabled(true);
            return false;
          }
        });
      }

      @Override
      public boolean handleError(Throwable caught) {
        startButton.setEnabled(true);
        return false;
      }
    });
  }

  protected void startImport(JSImporter importer, String filePath, String fileName, Map<String, JSExportParameter> params,
      String template, IScope scope) {
    // Only Close stays visible while the server builds the import data.
    setButtons(false, true, false);
    JSExportParameter moduleNameParam = params.get(WORD_IMPORTER_MODULE_NAME);
    String moduleName = moduleNameParam != null ? (String) moduleNameParam.getDefaultValue() : null;
    startWordImport(fileName, filePath, template, moduleName);
  }

  private void startWordImport(final String fileName, final String filePath, String template, final String moduleName) {

    // The scope is read again from the current navigation context.
    PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
    IScope scope = context.getScope();
    wordService.getWordImportData(filePath, template, scope,
        new RPCWidgetCallback<JSWordImportData>(null, pageContainer, true) {

          @Override
          public void callback(JSWordImportData result) {
            // A result closes this dialog and opens an import page with the file name, server path
            // and module name. A null result shows an error and brings back the form with Next and
            // Cancel.
            if (result != null) {
              closeCallBack.callBack();
              Workbench.getInstance().setWorkingAreaContent(new WordImportPage(result, fileName, filePath, moduleName, true));
            } else {
              JSSharedUtil.alert(Localization.getString("dialog.import.importWordDocumentError"));
              pageContainer.setContent(composite);
              setButtons(true, false, true);
            }
          }
        });

  }

  private String getFileName(String filePath) {
    String fileName = filePath;
    int lastSlashIdx = filePath.lastIndexOf('/');
    int lastBackslashIdx = filePath.lastIndexOf('\\');
    // The later of the last slash or backslash wins, so both path styles work: C:\docs\Spec.docx
    // gives Spec.docx. A path without either separator is returned unchanged.
    int lastSeparatorIdx = lastSlashIdx < lastBackslashIdx ? lastBackslashIdx : lastSlashIdx;
    if (lastSeparatorIdx >= 0) {
      fileName = filePath.substring(lastSeparatorIdx + 1);
    }
    return fileName;
  }

  private String removeExtension(String fileName) {
    // Only the text after the last dot is removed; a name that starts with its only dot, such as
    // .docx, gives an empty string.
    int lastDotIdx = fileName.lastIndexOf(".");
    if (lastDotIdx >= 0) {
      return fileName.substring(0, lastDotIdx);
    }
    return fileName;
  }

  @Override
  protected boolean showCancelButton() {
    return true;
  }

  @Override
  protected String getTitle() {
    return Localization.getString("dialog.import.importDocument");
  }

  @Override
  protected String getTitleImage() {
    return "/cydevia/ria/images/documents/type_big_word.gif";
  }

}
