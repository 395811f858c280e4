/*
 * Builds an import dialog page that loads the importers available for an import type and the
 * current scope, lets the user pick a format, a configuration and a file, fill in per-importer
 * parameters, and then validates, uploads and runs the import. Control flows getContent → create
 * and loadData → dataLoaded → handleImporterChange to build the form. The start button then drives
 * handleStartImport → validateImport → file upload → startImport, which either opens the Excel
 * wizard or runs the server import whose result showImport renders. An importStarted flag, shared
 * by these asynchronous callbacks, blocks repeated starts until an abort or error clears it, and
 * setButtons switches the visible buttons at each stage.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportParameter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImportInfo;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData.JSImporter;
import com.cydevia.alm.ui.client.importer.ExcelImportPage1;
import com.cydevia.alm.ui.client.importer.ExcelImportService;
import com.cydevia.alm.ui.client.importer.ExcelImportServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSIntegerEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDialogPage extends AbstractDialogPage {

	/**
	 * Matched by isDefaultTemplate with or without an extension, so "Default" and "Default.doc"
	 * both get preselected in the configuration combo.
	 */
	private static final String DEFAULT_TEMPLATE = "Default";
	/**
	 * Key under which the chosen file name is added to the parameters sent to the server.
	 */
	private static final String PARAM_FILE_NAME = "_fileName";
	/**
	 * Compared with JSImporter.id; the word importer gets its module name filled from the file
	 * name when left blank.
	 */
	private static final String WORD_IMPORTER = "word";
	/**
	 * Compared with JSImporter.id; the excel importer gets a "not selected" configuration entry
	 * and is routed to the Excel import wizard instead of a direct server import.
	 */
	private static final String EXCEL_IMPORTER = "excel";
	/**
	 * Key of the module-name parameter that handleStartImport fills in for the word importer.
	 */
	public static final String WORD_IMPORTER_MODULE_NAME = "module_name";

	/**
	 * Passed to every import service call and used by getTitle to pick the dialog title.
	 */
	private String importType;
	/**
	 * Recreated on every getContent call; RPC callbacks receive it, and its content switches from
	 * the form to the result HTML after an import.
	 */
	private HTMLRPCAwareContainer pageContainer;
	private HTMLComposite composite;
	private JComboBox<JSImporter> formatCombo;
	private JComboBox<String> templateCombo;
	private JSFileUpload fileUpload;
	private HTMLTextWidget configurationLabel;
	/**
	 * Rebuilt on each importer change, so the parameter editors always belong to the currently
	 * selected importer.
	 */
	private HTMLComposite paramsComposite;
	private HTMLSimpleContainer paramsContainer;
	/**
	 * Maps a parameter id to its editor model; handleStartImport reads the entered values from it,
	 * and an id maps to null when its type has no editor.
	 */
	private Map<String,JSEditorModel<?>> paramModels;

	/**
	 * Shared by all instances; startExcelImport uses its own local Excel service instead.
	 */
	private static final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
	
	public interface CSS extends CssResource {
		String Container();

		String ParameterCell();

		String ParameterValue();

		String HelpStyleClass();

		String ButtonLabel();
		
		String LinkButton();
		
		String LinkButtonData();
	}
	protected interface CssBundle extends ClientBundle {
		@Source("ImportDialogPage.css")
		CSS css();
	}
	private static CssBundle CSSB;
	/**
	 * Creates the bundle lazily and injects its stylesheet only on the first call; later calls
	 * return the same CSS instance.
	 */
	public static final CSS css2() {
		if(CSSB==null) {
			CSSB = GWT.create(CssBundle .class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	/**
	 * Creates the start and close buttons here, while cancelButton is inherited. The start handler
	 * sets the flag before calling handleStartImport, so further clicks are ignored while
	 * validation, upload or import requests are still pending.
	 */
	public ImportDialogPage(String importType) {
		super();
		this.importType = importType;

		startButton = new JSWizardButton(
				Localization.getString("definition.start"), "/cydevia/ria/images/wizards/start.gif",
				null, new IJSEventHandler() { 
					@Override
					public void handleEvent(Event event, Node target) {
						if(!isImportStarted()) {
							markImportStarted();
							handleStartImport();
						}
					}
				}, false,false);
		registerChild(startButton);
		closeButton = new JSWizardButton(
				Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif",
				null, new IJSEventHandler() {
					@Override
					public void handleEvent(Event event, Node target) {
						// closeCallBack is inherited from the dialog base class.
						closeCallBack.callBack();
					}
				}, false,false);
		registerChild(closeButton);

		// Only cancel is visible until the importer list has loaded.
		setButtons(false, false, true);

	}

	/**
	 * The states used are (false,false,true) while loading, (true,false,true) when the form is
	 * ready or after a failed import, and (false,true,false) once a server import has started.
	 */
	private void setButtons(boolean start, boolean close, boolean cancel) {
		startButton.setVisible(start);
		cancelButton.setVisible(cancel);
		closeButton.setVisible(close);
	}

	@Override
	protected void renderButtons(IHTMLJsBuilder sb) {
		// Buttons render in the order start, close, cancel; setButtons only toggles visibility, so
		// all three are always present in the markup.
		startButton.render(sb);
		closeButton.render(sb);
		cancelButton.render(sb);
	}

	@Override
	protected IHTMLJsWidget getContent() {
		// A fresh container is built on each call; the form is created now but only placed into
		// the container by dataLoaded.
		pageContainer = new HTMLRPCAwareContainer();
		setButtons(false, false, true);
		create();
		loadData();
		return pageContainer;
	}

	/**
	 * Lays out a two-column grid with labels on the left and widgets on the right.
	 */
	private void create() {
		composite = new HTMLComposite();
		registerChild(composite);
		composite.setLayout(new GridLayout(2, "5", css2().Container(), null));
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.format")
				+ Localization.getString("definition.colon")), null);
		formatCombo = new JComboBox<JSImportData.JSImporter>("format_combo", null,330, false, false);
		formatCombo.addListener(new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
				handleImporterChange();
			}
			@Override
			public void openChanged() {}
		});
		composite.addChild(formatCombo, null);
		configurationLabel=new HTMLTextWidget(Localization.getString("definition.configuration")
				+ Localization.getString("definition.colon"));
		composite.addChild(configurationLabel, null);
		templateCombo = new JComboBox<String>("configuration_combo", null, 330, false, false);
		composite.addChild(templateCombo, null);
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.file")
				+ Localization.getString("definition.colon")), null);
		fileUpload = new JSFileUpload();
		composite.addChild(fileUpload, null);
		paramsContainer = new HTMLSimpleContainer();
		// An empty filler takes the left cell so the parameter editors land in the right column.
		composite.addChild(new HTMLSimpleContainer(), null);
		composite.addChild(paramsContainer, null);
	}

	private void loadData() {
		// Clears any leftover started flag so the start button works on a freshly loaded page.
		markImportCanceled();
		PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
		service.getImportData(importType,context.getScope(),new RPCWidgetCallback<JSImportData>(null,pageContainer,true) {
			@Override
			public void callback(JSImportData data) {
				// The response is dropped if the page was detached while the request was pending.
				if(!isRegisteredWithParents()) {
					return;
				}
				dataLoaded(data);
			}
		});
	}
	
	/**
	 * Adds one combo item per importer, with its label shown, its id as value and the importer
	 * object as data. It then runs handleImporterChange for the initial selection before showing
	 * the form and enabling start.
	 */
	protected void dataLoaded(JSImportData importdata) {
		List<ComboBoxItem<JSImporter>> formatItems=new ArrayList<JComboBox.ComboBoxItem<JSImporter>>();
		for(JSImporter importer:importdata.getImporters()) {
			formatItems.add(new ComboBoxItem<JSImportData.JSImporter>(importer.label, importer.id, null, null, importer, null));
		}
		formatCombo.setItems(formatItems);
		handleImporterChange();
		pageContainer.setContent(composite);
		setButtons(true, false, true);
	}
	
	/**
	 * For an importer marked cannotUse, clears and disables the configuration combo, shows the
	 * escaped reason in place of the parameters and disables start. Otherwise it rebuilds the
	 * configuration list and the parameter editors for the selected importer.
	 */
	protected void handleImporterChange() {
		JSImporter importer=formatCombo.getSelectedItem().getData();
		if(importer != null && importer.cannotUse) {
			templateCombo.setItems(new ArrayList<ComboBoxItem<String>>());
			templateCombo.setDisabled(true);
			paramsContainer.setHTMLContent(HTMLBuilder.escape2(importer.cannotUseReason));
			startButton.setDisabled(true);
			return;
		}
		startButton.setDisabled(false);
		templateCombo.setDisabled(false);
		List<ComboBoxItem<String>> templates=new ArrayList<JComboBox.ComboBoxItem<String>>();
		String defaultTemplateValue = null;
		// The configuration row is hidden only when templates is null; an empty list still shows
		// the label and the combo.
		boolean hasConfiguration = importer.templates != null;
		if(hasConfiguration) {
            if (EXCEL_IMPORTER.equals(importer.id)) {
                // Excel import may also run without a selected configuration
                templates.add(new ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
            }
			for(JSImportData.JSImportTemplate template : importer.templates) {
				// If several templates qualify, the last one wins; for example "Custom.xlsx" and
				// "Default.xlsx" leave "Default.xlsx" preselected.
				if (isDefaultTemplate(template.getName())) {
				    defaultTemplateValue = template.getName();
				}
				templates.add(new ComboBoxItem<String>(template.getLabel(), template.getName(),
						null, template.getTooltip(), template.getName(), null));
			}
		}
		
		templateCombo.setItems(templates);
		if (defaultTemplateValue != null) {
		    templateCombo.selectByValue(defaultTemplateValue);
		}
		configurationLabel.setVisible(hasConfiguration);
		templateCombo.setVisible(hasConfiguration);
		
		// A new composite replaces the old editors, and paramModels is reset so ids from the
		// previous importer do not linger.
		paramsComposite=new HTMLComposite();
		registerChild(paramsComposite);
		paramsComposite.setLayout(new RowLayout(true,"5", null, "width:100%"));
		paramModels=new HashMap<String, JSEditorModel<?>>();
		if(importer != null) {
			for(JSExportParameter param : importer.getParameters()) {
				HTMLComposite paramComposite=new HTMLComposite();
				// Boolean parameters get a layout variant that differs from the other types by the
				// last constructor argument.
				paramComposite.setLayout(new RowLayout("5",null,null, !"java.lang.Boolean".equals(param.getType())));
	
				HTMLSimpleContainer label=new HTMLSimpleContainer();
				// The label text goes through chooseModuleNameLabel and is followed by a colon and
				// a space.
				label.setHTMLContent(chooseModuleNameLabel(param.getLabel())+":"+" ");
				label.setCssClass(CssFonts.css().basic());
				label.setStyles("white-space:nowrap;");
				paramComposite.addChild(label, new RowLayout.Data(css2().ParameterCell()));
				// Stays null for types other than Boolean, Integer and String; the id is still
				// stored, so such a parameter is sent with a null value.
				JSEditorModel<?> editorModel=null;
				if("java.lang.Boolean".equals(param.getType())) {
					// The default value is cast to the declared type, so a mismatched default
					// throws ClassCastException.
					Boolean value=(Boolean) param.getDefaultValue();
					JSBooleanEditor editor=new JSBooleanEditor();
					editorModel = editor.createModel(value, param.getLabel(), null, false, false, false, false);
					editor.setEditOnDemand(false);
					paramComposite.addChild(editor, null);
				} else if("java.lang.Integer".equals(param.getType())) {
					Integer value=(Integer) param.getDefaultValue();
					JSIntegerEditor editor=new JSIntegerEditor();
					editorModel = editor.createModel(value, param.getLabel(), null, false, false, false, false);
					editor.setEditOnDemand(false);
					paramComposite.addChild(editor, null);
				} else if("java.lang.String".equals(param.getType())) {
					String value=(String) param.getDefaultValue();
					JSTextEditor editor=new JSTextEditor();
					editorModel = editor.createModel(value, param.getLabel(), null, false, false, false, false);
					editor.setEditOnDemand(false);
					editor.getTextBox().setFullSize();
					paramComposite.addChild(editor, new RowLayout.Data(css2().ParameterValue()));
				}
				paramModels.put(param.getId(), editorModel);
				paramsComposite.addChild(paramComposite, null);
			}
		}
		paramsContainer.setContent(paramsComposite);
			
	}
	
	/**
	 * Compares against the localized module-name text; a parameter with exactly that label is
	 * shown with the localized document-name text instead, and any other label is returned
	 * unchanged.
	 */
	private String chooseModuleNameLabel(String label){
		String moduleName = Localization.getString("definition.moduleName");
		return moduleName.equals(label) ? Localization.getString("definition.documentName") : label;
	}
	
	/**
	 * Case-sensitive; "Default.doc" matches, but "Default.backup.doc" does not, because only the
	 * last extension is stripped and the result is "Default.backup".
	 */
	private boolean isDefaultTemplate(String name) {
        if (name.equals(DEFAULT_TEMPLATE) ||
                getTemplateBaseName(name).equals(DEFAULT_TEMPLATE))
            return true;
        return false;
	}
	
	// Strips the extension: Default.doc ==> Default
	private String getTemplateBaseName(String name) {
	    String result = name;
	    // lastIndexOf removes only the final extension; a name without a dot is returned
	    // unchanged, and ".doc" becomes an empty string.
	    int lastDotIdx = name.lastIndexOf(".");
	    if (lastDotIdx >= 0)
	        result = name.substring(0, lastDotIdx);
	    return result;
	}
	
	/**
	 * Each early return clears the started flag so the user can press start again after correcting
	 * the input.
	 */
	protected void handleStartImport() {
		final JSImporter importer = formatCombo.getSelectedItem().getData();

		if(importer == null || importer.cannotUse) {
            markImportCanceled();
			return;
		}
		
		if(!fileUpload.isFilled()) {
			markImportCanceled();
			JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile"));
			return;
		}

		// A LinkedHashMap keeps the importer's parameter order. Each entry carries only the
		// entered value, and _fileName plus, for word, the module name are added after the
		// importer parameters.
		final Map<String,JSExportParameter> params = new LinkedHashMap<String, JSExportParameter>();
		final String fileName = fileUpload.getFileName();
		for(JSExportParameter param : importer.getParameters()) {
			JSEditorModel<?> model=paramModels.get(param.getId());
			Object value=null;
			if(model!=null) {
				value=model.getData();
			}
			JSExportParameter paramValue = new JSExportParameter(null, null, null, value);
			params.put(param.getId(),paramValue);
		}

		// Overwrites any importer parameter that happens to use the same id.
		params.put(PARAM_FILE_NAME,new JSExportParameter(PARAM_FILE_NAME, PARAM_FILE_NAME, null, fileName));
		// When the module name entered is missing, empty or whitespace only, the file name without
		// its extension is used, so "Spec v2.docx" becomes "Spec v2". Re-putting an existing key
		// keeps its position in the map.
		if(WORD_IMPORTER.equals(importer.id)) {
            JSExportParameter moduleNameParam = params.get(WORD_IMPORTER_MODULE_NAME);
			String moduleName = moduleNameParam != null ? (String)moduleNameParam.getDefaultValue() : null;
			if(moduleName == null || moduleName.trim().length() == 0) {
				moduleName = removeExtension(fileName);
			}
			params.put(WORD_IMPORTER_MODULE_NAME,new JSExportParameter(null, null, null, moduleName));
		}
        if(WORD_IMPORTER.equals(importer.id)) {
            final JSExportParameter moduleNameParam = params.get(WORD_IMPORTER_MODULE_NAME);
            String moduleName = moduleNameParam != null ? (String)moduleNameParam.getDefaultValue() : null;
            if(moduleName == null || moduleName.trim().length() == 0) {
                moduleName = removeExtension(fileName);
            }
        }
		// template is null when nothing is selected or when Excel's "not selected" entry is
		// chosen.
		final JComboBox.ComboBoxItem<String> templateItem = templateCombo.getSelectedItem();
		final String template = templateItem != null ? templateItem.getData() : null;
		PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
		final IScope scope=context.getScope();
		// The server validates before the file is uploaded. A non-empty error string aborts with
		// an alert; otherwise the file is uploaded and startImport receives the server-side path.
		service.validateImport(importer.id, importType, params, template, scope, new RPCCallback<String>(){
			@Override
			public void callback(String error) {
				if(error!=null&&error.length()>0) {
					markImportCanceled();
					JSSharedUtil.alert(error);
					return;
				}
				fileUpload.upload(new JSFileUpload.ICallback() {
					@Override
					public void fileUploaded(String path) {
						startImport(importer,path,fileName,params, template, scope);
					}
					@Override
					public boolean fileUploadFailed(Throwable caught) {
                        // A failed upload clears the flag so start can be pressed again.
                        markImportCanceled();
                        return false;
                    }
				});
			}
			@Override
			public boolean handleError(Throwable caught) {
				// Clears the flag before the default RPC error handling runs.
				markImportCanceled();
				return super.handleError(caught);
			}
		});
	}

    /**
     * Asks the Excel service for the import settings of the uploaded file and then replaces the
     * workbench working area with the Excel import wizard, started with the chosen template and
     * those settings. The local service variable shadows the static field. On error, the flag is
     * cleared and the start and cancel buttons reappear.
     */
    private void startExcelImport(final String filePath, final String fileName, final String template, final IScope scope) {
        ExcelImportServiceAsync service = (ExcelImportServiceAsync) CydeviaRPCRB.setTo(GWT.create(ExcelImportService.class));
        service.getParams(filePath, template, scope, new RPCWidgetCallback<ExcelImportService.Params>(null, pageContainer, false) {
            @Override
            public void callback(ExcelImportService.Params params) {
                ExcelImportPage1 page = new ExcelImportPage1(filePath, fileName, scope);
                Workbench.getInstance().setWorkingAreaContent(page);
                page.start(template, params);
            }

            @Override
            public boolean handleError(Throwable caught) {
                markImportCanceled();
                ImportDialogPage.this.setButtons(true, false, true);
                return super.handleError(caught);
            }
        });
    }

	/**
	 * Excel imports leave here for the wizard. Other importers switch to the close-only button
	 * state and start the server import, whose result is rendered by showImport if the page is
	 * still attached. On error, the flag is cleared and start and cancel are restored.
	 */
	protected void startImport(final JSImporter importer,String path,String fileName,final Map<String, JSExportParameter> params, String template, final IScope scope) {
	    if (EXCEL_IMPORTER.equals(importer.id)) {
	        startExcelImport(path, fileName, template, scope);
	        return;
	    }
		setButtons(false, true, false);
		
		service.startImport(importer.id, importType, false, false, path, params, template, scope, 
			new RPCWidgetCallback<JSImportInfo>(null,pageContainer,true) {
				@Override
				public void callback(JSImportInfo data) {
					if(!isRegisteredWithParents()) {
						return;
					}
					showImport(data);
				}
				@Override
				public boolean handleError(Throwable caught) {
	                markImportCanceled();
	                ImportDialogPage.this.setButtons(true, false, true);
					return super.handleError(caught);
				}
			});
	}
	
	/**
	 * Same stripping rule as getTemplateBaseName: "a.b.txt" gives "a.b", and "README" stays
	 * "README".
	 */
	private String removeExtension(String fileName) {
		int lastDotIdx = fileName.lastIndexOf(".");
		if (lastDotIdx >= 0)
			return fileName.substring(0, lastDotIdx);
		return fileName;
	}
	
	/**
	 * Builds one HTML string that replaces the page content. The status table holds an icon, a
	 * message and a link that opens the job log in a new window. An optional result table follows,
	 * with created, updated and all rows whose buttons open a tracker table for a query in the
	 * project of the current scope.
	 */
	protected void showImport(final JSImportInfo jsimport) {
		String message;
		String iconUrl;
		final HTMLBuilder html = new HTMLBuilder();
		html.appendTable("5", "5", null, "margin:10px 10px;");
			html.appendElementStart("tr", null, null, null);
			// There are three outcomes: success without statusMessage shows the approved icon and
			// the default finished text, success with statusMessage shows the warning icon and
			// that message, and failure shows the rejected icon and the failed text.
			if (jsimport.successful) {
		        message = jsimport.statusMessage != null ? jsimport.statusMessage : Localization.getString("dialog.roundtrip.importFinished");
		        iconUrl = jsimport.statusMessage != null ? "/cydevia/ria/images/enums/build_OK_WITH_FAILURES.png" : "/cydevia/ria/images/enums/req_status_approved.gif";
			} else {
		        message = Localization.getString("dialog.roundtrip.importFailed"); 
	            iconUrl = "/cydevia/ria/images/enums/req_status_rejected.gif";
			}
			html.appendElementStart("td", null, "vertical-align: center; padding-right: 0px;", null);
			html.appendImage(iconUrl, null, null, null);
			html.appendElementEnd("td");
			
			html.appendElementStart("td", null, "padding-left: 0px;", null);
	        html.appendHTML(message);
			html.appendElementEnd("td");

            html.appendElementStart("td", null, null, null);
		    final JButton logButton = new JButton(Localization.getString("definition.showLog"), null, null,
		            new IJSEventHandler() {
		        @Override
		        public void handleEvent(Event event, Node target) {
		            JSUtil.openInNewWindow(JSJob.getJobLogUrl(jsimport.id));
		        }
		    },false,css2().LinkButton());
            logButton.setLabelClass(css2().LinkButtonData());
            // Buttons are registered as children and rendered into the builder so their click
            // handlers stay attached after the markup is inserted.
            registerChild(logButton);
		    logButton.render(html);
		    html.appendElementEnd("td");

        html.appendElementEnd("tr");
        html.appendElementEnd("table");
        
        // The scope is read once when the result is rendered, so the view buttons use that project
        // even if navigation changes later.
        final IScope scope=NavigationControler.getInstance().getCurrentContext().getScope();
        final JSImportData.JSImportResult importResult = jsimport.importResult;
        if (importResult != null) {
            html.appendTable("5", "0", null, "margin:10px 0 0 50px;");
            if (importResult.isCreated()) {
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                html.appendImage("/cydevia/ria/images/control/createdIcon.png", null, "vertical-align:middle; margin-right:5px;", null);
                // A count of exactly 1 uses the singular text; any other count, including 0, is
                // passed as an argument to the plural text.
                if (importResult.getCreatedCount() == 1)
                    html.appendHTML(Localization.getString("dialog.import.workitemCreated"));
                else
                    html.appendHTML(Localization.getString("dialog.import.workitemsCreated", String.valueOf(importResult.getCreatedCount())));
                html.appendElementEnd("td");
                // The view button appears only when the server returned a query for the created
                // items.
                if (importResult.getCreatedQuery() != null) {
                    html.appendElementStart("td", null, null, null);
                    final JButton createdButton = new JButton(Localization.getString("dialog.import.button.view"), null, null,
                            new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            JSUtil.openInNewWindow("/cydevia/#" + PortalService
                                    .getPortal().createTrackerTableUrlHash(scope.getProjectId(), null, importResult.getCreatedQuery(), null, null));
                        }
                    },false,null);
                    createdButton.setLabelClass(css2().ButtonLabel());
                    registerChild(createdButton);
                    createdButton.render(html);
                    html.appendElementEnd("td");
                }
                html.appendElementEnd("tr");
            }
            if (importResult.isUpdated()) {
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                html.appendImage("/cydevia/ria/images/control/changedIcon.png", null, "vertical-align:middle; margin-right:5px;", null);
                if (importResult.getUpdatedCount() == 1)
                    html.appendHTML(Localization.getString("dialog.import.workitemChanged"));
                else
                    html.appendHTML(Localization.getString("dialog.import.workitemsChanged", String.valueOf(importResult.getUpdatedCount())));
                html.appendElementEnd("td");
                // Same pattern as the created row, using the updated count and query.
                if (importResult.getUpdatedQuery() != null) {
                    html.appendElementStart("td", null, null, null);
                    final JButton createdButton = new JButton(Localization.getString("dialog.import.button.view"), null, null,
                            new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            JSUtil.openInNewWindow("/cydevia/#" + PortalService
                                    .getPortal().createTrackerTableUrlHash(scope.getProjectId(), null, importResult.getUpdatedQuery(), null, null));
                        }
                    },false,null);
                    createdButton.setLabelClass(css2().ButtonLabel());
                    registerChild(createdButton);
                    createdButton.render(html);
                    html.appendElementEnd("td");
                }
                html.appendElementEnd("tr");
            }
            // The "all" row holds only a button whose label carries the total count.
            if (importResult.isAll()) {
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                final JButton createdButton = new JButton(Localization.getString("dialog.import.button.viewAll", String.valueOf(importResult.getAllCount())), null, null,
                        new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        JSUtil.openInNewWindow("/cydevia/#" + PortalService
                                .getPortal().createTrackerTableUrlHash(scope.getProjectId(), null, importResult.getAllQuery(), null, null));
                    }
                },false,null);
                createdButton.setLabelClass(css2().ButtonLabel());
                registerChild(createdButton);
                createdButton.render(html);
                html.appendElementEnd("td");
                html.appendElementEnd("tr");
            }
            html.appendElementEnd("table");
        }
		pageContainer.setHTMLContent(html.toString());
	}
	
	/**
	 * No OK or save callback is supplied; the page's actions go through the start, close and
	 * cancel buttons built here.
	 */
	@Override
	protected IJSCallback getOkCallBack() {
		return null;
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}

	/**
	 * Titles are chosen by importType: modules, a single module, or work items for any other
	 * value.
	 */
	@Override
	protected String getTitle() {
		if(JSImporter.IMPORT_TYPE_MODULES.equals(importType)) {
		    return Localization.getString("dialog.import.importModules");
		} else if(JSImporter.IMPORT_TYPE_MODULE.equals(importType)) {
            return Localization.getString("dialog.import.importModule");
		}
		return Localization.getString("dialog.import.importWorkItems");
	}

	@Override
	protected String getTitleImage() {
		return "/cydevia/ria/images/wizards/import_big.gif";
	}

	/**
	 * Set on the first start click and cleared by markImportCanceled on load, on every abort and
	 * on every error; it stays set after a successful start.
	 */
	private boolean importStarted;
	private JSWizardButton startButton;
	private JSWizardButton closeButton;

	private boolean isImportStarted() {
		return importStarted;
	}

	private void markImportStarted() {
		importStarted = true;
	}

    private void markImportCanceled() {
        importStarted = false;
    }

}
