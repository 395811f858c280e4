/*
 * A GWT dialog page that lets the user pick an export format, a template, the columns to export
 * and extra options, then starts a server-side export and follows it to the end. The constructor
 * builds three alternative contents: a progress loader, the main form and a result view.
 * getContent shows the loader while the export data loads, and the reply fills the form. Choosing
 * a format rebuilds the column lists, template list and option editors. OK sends the export
 * request, polls until the job finishes, then shows the result and starts the download. The
 * setters must be called before getContent, because loading reads their values.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.http.client.URL;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExportData;
import com.cydevia.alm.tracker.web.internal.shared.JSExportField;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExport;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportParameter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportTemplate;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSMatrixExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSModuleExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSTreeExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLClickableLinkWidgetToggler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JListBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JText;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSIntegerEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Dialog page with three stages (loading, form, result) that are swapped into one scroll pane; all
 * server calls go through the single async service field.
 */
public class ExportDialogPage extends AbstractDialogPage {

    /**
     * Exporter id passed to selectByValue once the exporter list arrives, so this format is
     * preselected when the server offers it.
     */
    private static final String DEFAULT_EXPORTER = "xlsx";
    /**
     * Key under which UICustomizationManager keeps the remembered list of exported field ids;
     * handleStartExport writes it, and the label text, addSelectedCustomFields and isVisibleColumn
     * read it.
     */
    private static final String EXPORT_CONFIG = "export_user_config";

    /**
     * Tree query; when set and the export type is not the module type, handleStartExport builds a
     * tree export configuration from it.
     */
    private WITreeQuery filter;
    /**
     * Row and column queries plus link role are used only when neither the module type nor a tree
     * filter applies, in which case a matrix configuration is built.
     */
    private TrMatrixQuery rowFilter;
    private TrMatrixQuery colFilter;
    private JSEnumOption linkRole;

    /**
     * Sent to getExportData when the page loads, and compared with JSExporter.EXPORT_TYPE_MODULE
     * to choose the module configuration.
     */
    private String exportType;

    /**
     * Loader shown in the scroll pane while export data loads and again while the export runs.
     */
    private HTMLContainer progressComposite;
    /**
     * Main form; it is built in the constructor and shown once the export data arrives.
     */
    private HTMLComposite composite;
    /**
     * Result view; showExport adds a container to its middle region and then shows it.
     */
    private HTMLComposite doneComposite;
    private JSTreeTable targetTable;
    private JComboBox<JSExporter> formatCombo;
    private JComboBox<String> charsetCombo;
    private JComboBox<JSExporter.JSExportTemplate> templateCombo;
    private HTMLComposite templateComposite;
    private HTMLComposite paramsComposite;
    private HTMLSimpleContainer paramsContainer;
    private HTMLStyledTextWidget hintText;
    private HTMLSimpleContainer exportedFieldsContainer;

    /**
     * Editor models for the current exporter's parameters keyed by parameter id; updateParameters
     * replaces the map on every format change and handleStartExport reads the values from it.
     */
    private Map<String, JSEditorModel<?>> paramModels;

    /**
     * Taken from the current navigation context in loadData; the template link, template field
     * loading and startExport all pass it on, so it stays null until getContent has run.
     */
    private IScope scope;

    private HTMLContainer pageContainer;
    /**
     * Async proxy for the import/export service, created once for each page instance.
     */
    private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
    private HTMLComposite formatComposite;
    private HTMLComposite exportFields;
    private JListBox<JSExportField> visibleColumns;
    private JListBox<JSExportField> availableColumns;
    private HTMLComposite advancedFields;
    /**
     * Inline loader that stands in for the column lists while a template's fields are loading.
     */
    private HTMLContainer progressComposite2;
    private JSCheckBox rememberBox;
    private HTMLComposite rememberComposite;
    private JButton removeButton;

    /**
     * create must run first because the other builders and later code use the widgets it creates;
     * the progress and result views are built here too, so every content switch finds its
     * composite ready.
     */
    public ExportDialogPage() {
        create();
        createProgressComposite();
        createDoneComposite();
    }

    @Override
    protected IHTMLJsWidget getContent() {
        // A new scroll pane is made on each call and starts with the loader; the data request
        // fires before the pane is returned, and its reply swaps in the form.
        pageContainer = new HTMLScrollPane();
        loadData();
        setContentProgress();
        return pageContainer;
    }

    private void setContentProgress() {
        pageContainer.setContent(progressComposite);
    }

    private void setContentMain() {
        pageContainer.setContent(composite);
    }

    private void setContentDone() {
        pageContainer.setContent(doneComposite);
    }

    private void loadData() {
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        scope = context.getScope();
        // The reply shows the form first and fills it next; sizeChanged runs last so the layout is
        // recomputed after dataLoaded has changed what is visible.
        service.getExportData(scope, exportType, filter, new RPCCallback<JSExportData>() {

            @Override
            public void callback(JSExportData data) {
                setContentMain();
                dataLoaded(data);
                composite.sizeChanged();
            }
        });
    }

    private void create() {
        // The charset combo is created here but only placed in the options when the exporter uses
        // a charset; it must exist before dataLoaded fills its items.
        charsetCombo = new JComboBox<String>("charsetCombo", null, 200, false, false);
        createMainComposite();
        HTMLComposite top = createTopComposite();
        top.addChild(createFormatComposite(top), null);
        top.addChild(createHintComposite(top), null);
        top.addChild(createTemplateComposite(top), null);
        creatExportedFieldsContainer();
        // The order of addChild calls sets the vertical order of the form: format, hint and
        // template row, inline loader, column lists, remember checkbox, advanced options.
        composite.addChild(top, new RowLayout.Data(css2().Top()));
        composite.addChild(createProgressComposite2(), new RowLayout.Data(css2().LeftRightPadding()));
        composite.addChild(createExportFields(), new RowLayout.Data(css2().LeftRightPadding(), "padding-left:40px;"));

        composite.addChild(createRememberPart(), new RowLayout.Data(css2().Advanced(), "padding-left:5px;padding-right:5px;"));

        composite.addChild(createAdvanced(), new RowLayout.Data(css2().Advanced(), "padding-left:5px;padding-right:5px;"));
    }

    /**
     * Builds the collapsible advanced section; the link toggles paramsContainer, which starts
     * hidden, and updateParameters later replaces the container's content.
     */
    private IHTMLWidget createAdvanced() {
        advancedFields = new HTMLComposite();
        advancedFields.setLayout(new RowLayout(true, "0", null, "width:100%;"));
        paramsContainer = new HTMLSimpleContainer();
        paramsContainer.setVisible(false);
        HTMLClickableLinkWidgetToggler toggler = new HTMLClickableLinkWidgetToggler(paramsContainer, false, Localization.getString("dialog.exportWI.options.showAdvanced"),
                Localization.getString("dialog.exportWI.options.hideAdvanced"));
        advancedFields.addChild(toggler, null);

        advancedFields.addChild(paramsContainer, null);
        return advancedFields;
    }

    private HTMLComposite createExportFields() {
        exportFields = new HTMLComposite();
        exportFields.setLayout(new RowLayout(false, "0", null, "width:100%;"));

        // The visible list shows lock icons whose state is the field's isReadOnly flag; clicking a
        // lock flips that flag unless the field is marked always read-only.
        // canStartExportWithFields later checks the flag for warnings.
        visibleColumns = new JListBox<JSExportField>(null) {
            @Override
            protected String getLockTooltip(JSExportField item) {
                return isItemLocked(item) ? Localization.getString("dialog.exportWI.tooltip.unlockField") : Localization.getString("dialog.exportWI.tooltip.lockField");
            }

            @Override
            protected boolean isItemLocked(JSExportField data) {
                return data.isReadOnly;
            }

            @Override
            protected void handleClickOnLock(JSExportField data) {
                if (data.isAlwaysReadOnly) {
                    JSSharedUtil.alert(Localization.getString("dialog.exportWI.message.cannotUnlockField"));
                    return;
                }
                data.isReadOnly = !data.isReadOnly;
            }
        };
        visibleColumns.setHeight(150);
        availableColumns = new JListBox<JSExportField>(null);
        availableColumns.setHeight(150);

        // Keeps the available list sorted whenever items are added to it, such as fields moved
        // back from the visible list.
        availableColumns.addCallback = new IJSCallback() {
            @Override
            public void callBack() {
                availableColumns.sortItems();
            }
        };

        // Each list names the other as its partner, which gives moveSelectedToAnother its target
        // for the add and remove buttons.
        availableColumns.registerSecondList(visibleColumns);
        visibleColumns.registerSecondList(availableColumns);

        // Disables Remove and sets an explanatory tooltip while the selected visible item is not
        // removable; with no selection the button stays enabled and the tooltip is cleared.
        visibleColumns.selectCallback = new IJSCallback() {

            @Override
            public void callBack() {
                boolean disabled = visibleColumns.getSelectedItem() != null && !visibleColumns.getSelectedItem().isRemovable;
                removeButton.setDisabled(disabled);
                if (disabled) {
                    removeButton.setTooltip(Localization.getString("dialog.exportWI.message.cannotRemoveColumn"));
                } else {
                    removeButton.setTooltip("");
                }
            }
        };
        // Moves the selected available field into the visible list; Remove does the reverse.
        JButton addButton = new JButton(Localization.getString("dialog.exportWI.button.addColumn"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                availableColumns.moveSelectedToAnother();
            }
        }, false, css2().ButtonAddRemove());
        addButton.setLabelClass(css2().AddLabel());
        removeButton = new JButton(Localization.getString("dialog.exportWI.button.removeColumn"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                visibleColumns.moveSelectedToAnother();
            }
        }, false, css2().ButtonAddRemove());
        removeButton.setLabelClass(css2().AddLabel());
        // Up and Down reorder the visible list, and that order becomes the column order sent to
        // the export.
        JButton upButton = new JButton(Localization.getString("definition.up"), "/cydevia/ria/images/actions/moveup.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                visibleColumns.moveUp();
            }
        }, false, css2().Button());
        JButton downButton = new JButton(Localization.getString("definition.down"), "/cydevia/ria/images/actions/movedown.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                visibleColumns.moveDown();
            }
        }, false, css2().Button());

        HTMLComposite right = new HTMLComposite();
        right.setLayout(new RowLayout(true, "2", null, "width:100%;height:100%;"));
        right.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.exportWI.label.selectedColumns") + Localization.getString("definition.colon"), css2().Advanced()), null);
        right.addChild(visibleColumns, new RowLayout.Data(null, "height:100%;"));

        HTMLComposite rightBottom = new HTMLComposite();
        rightBottom.setLayout(new RowLayout(false, "2", null, null));
        rightBottom.addChild(new HTMLContainer(), new RowLayout.Data(null, "width:100%"));
        rightBottom.addChild(upButton, null);
        rightBottom.addChild(downButton, null);
        right.addChild(rightBottom, null);

        HTMLComposite rightBottomBottom = new HTMLComposite();
        rightBottomBottom.setLayout(new RowLayout(false, "2", null, null));
        rightBottomBottom.addChild(new HTMLContainer(), new RowLayout.Data(null, "width:100%"));
        rightBottomBottom.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.exportWI.label.fieldID") + Localization.getString("definition.colon"), css2().Advanced()),
                new RowLayout.Data(css2().AlignMiddle()));
        // Free-text field id; the Add button below turns it into a new removable visible column
        // that uses the typed text as both id and label.
        final JTextBox box = new JTextBox("", null, false, false, null);
        box.setWidth(97);
        rightBottomBottom.addChild(box, new RowLayout.Data(null, "vertical-align:middle;"));
        JButton add = new JButton(Localization.getString("definition.add"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                String value = box.getValue();
                // Empty or null input is rejected with an alert, and the box is cleared only after
                // a successful add.
                if (value != null && value.length() > 0) {
                    JSExportField field = new JSExportField();
                    field.id = value;
                    field.name = value;
                    // The boolean argument is the item's removable flag, the same position where
                    // replaceVisibleFields passes field.isRemovable, so hand-added fields can
                    // always be removed.
                    visibleColumns.add(new JListBox.ListBoxItem<JSExportField>(value, value, null, null, true, field, null));
                    box.setValue(null);
                } else {
                    JSSharedUtil.alert(Localization.getString("dialog.exportWI.message.pleaseFillRequiredFieldId"));
                }
            }
        }, false, null);
        rightBottomBottom.addChild(add, new RowLayout.Data(null, "vertical-align:middle;"));
        right.addChild(rightBottomBottom, null);

        HTMLComposite middle = new HTMLComposite();
        middle.setLayout(new RowLayout(true, "2", null, null));
        middle.addChild(addButton, null);
        middle.addChild(removeButton, null);

        HTMLComposite left = new HTMLComposite();
        left.setLayout(new RowLayout(true, "2", null, "width:100%;height:100%;"));
        left.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.exportWI.label.availableColumns") + Localization.getString("definition.colon"), css2().Advanced()), null);
        left.addChild(availableColumns, new RowLayout.Data(null, "height:100%;"));

        // Horizontal layout: available list at 45% on the left, add and remove buttons in the
        // middle pushed down by padding, visible list with its controls at 45% on the right.
        exportFields.addChild(left, new RowLayout.Data(null, "width:45%;"));
        exportFields.addChild(middle, new RowLayout.Data(null, "padding-top:65px;"));
        exportFields.addChild(right, new RowLayout.Data(null, "width:45%;"));
        return exportFields;
    }

    /**
     * Builds the "exported fields" label and adds the saved-selection note when a remembered
     * configuration exists at build time, that is in the constructor.
     */
    private void creatExportedFieldsContainer() {
        exportedFieldsContainer = new HTMLSimpleContainer();
        HTMLBuilder html = new HTMLBuilder();
        new JText(Localization.getString("dialog.exportWI.label.exportedFields") + Localization.getString("definition.colon")

        + (UICustomizationManager.getData(EXPORT_CONFIG) == null ? "" : (" " + Localization.getString("dialog.exportWI.label.usedSavedSelection")))).render(html);
        exportedFieldsContainer.setHTMLContent(html.toString());

    }

    private HTMLComposite createTopComposite() {
        HTMLComposite top = new HTMLComposite();
        top.setLayout(new RowLayout(true, "2", null, null));
        return top;
    }

    /**
     * The result view uses a border layout; showExport puts its generated HTML into the middle
     * region.
     */
    private void createDoneComposite() {
        doneComposite = new HTMLComposite();
        registerChild(doneComposite);
        doneComposite.setLayout(new JSBorderLayout(css2().Container(), null));
    }

    /**
     * Template row: label, template combo and a link that opens the selected template file.
     */
    private HTMLComposite createTemplateComposite(HTMLComposite top) {
        templateComposite = new HTMLComposite();
        templateComposite.setLayout(new RowLayout(false, "5", null, "white-space: nowrap;"));
        templateComposite.addChild(new JText(Localization.getString("definition.template") + Localization.getString("definition.colon")), new RowLayout.Data(css2().AlignMiddle()));
        templateCombo = new JComboBox<JSExporter.JSExportTemplate>("templatesBox", null, 200, false, false);
        // Choosing a template loads that template's field list, but only for exporters that are
        // both field and template exporters; other exporters just keep the selection.
        templateCombo.addListener(new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                if (templateCombo.getSelectedItemData() != null && getExporter() != null && getExporter().isFieldsExporter() && getExporter().isTemplateExporter()) {
                    String selectedItemData = templateCombo.getSelectedItemData().getName();
                    loadTemplate(selectedItemData);
                }
            }

            @Override
            public void openChanged() {
            }
        });
        templateComposite.addChild(templateCombo, new RowLayout.Data(css2().AlignMiddle()));

        HTMLContainer showTemplate = new HTMLContainer();
        showTemplate.setStyles("height:auto;white-space:nowrap;text-decoration:underline;cursor:pointer;color:black;font-weight:normal;");
        showTemplate.setClickHandler(new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // Without a selection the link only alerts, so the URL below always has a
                // template.
                if (templateCombo.getSelectedItem() == null) {
                    JSSharedUtil.alert(Localization.getString("dialog.exportWI.message.selectTemplate"));
                    return;
                }
                JSExportTemplate selectedItemData = templateCombo.getSelectedItemData();
                // Download URL built from the template's file name and name, the exporter id and
                // the project id when the scope has one. For example file "a.xlsx", name "t1",
                // exporter "xlsx", project "P" gives
                // /cydevia/template-download/a.xlsx?id=t1&descId=xlsx&projectId=P; the whole
                // string is URL-encoded before opening.
                String url = "/cydevia/template-download/" + selectedItemData.getFileName() + "?id="
                        + selectedItemData.getName() + "&descId=" + getExporter().getId()

                        + (scope.getProjectId() != null ? ("&projectId=" + scope.getProjectId()) : "");
                JSUtil.openInNewWindow(URL.encode(url), null);
            }

        });
        showTemplate.setHTMLContent(Localization.getString("dialog.exportWI.label.showTemplate"));
        templateComposite.addChild(showTemplate, new RowLayout.Data(css2().AlignMiddle()));
        return templateComposite;
    }

    /**
     * Hint row with an info icon 30px wide on the left and a text widget that handleExporterChange
     * fills with the exporter's hint.
     */
    private HTMLComposite createHintComposite(HTMLComposite top) {
        HTMLComposite hintComposite = new HTMLComposite();
        hintComposite.setLayout(new BorderLayout(null, null));
        hintComposite.addChild(new JIcon("/cydevia/ria/images/info_links.gif", true), new BorderLayout.Data("left", null, "width:30px;"));
        hintText = new HTMLStyledTextWidget("", css2().Hint());
        hintComposite.addChild(hintText, new BorderLayout.Data("middle"));
        return hintComposite;
    }

    /**
     * Main form composite; it is registered as a child of the page and stacks its sections
     * vertically.
     */
    private void createMainComposite() {
        composite = new HTMLComposite();
        registerChild(composite);
        composite.setLayout(new RowLayout(true, "5", css2().Container(), null));
    }

    /**
     * Renders the loader HTML once into a container; the same container is reused each time
     * setContentProgress runs.
     */
    private void createProgressComposite() {
        progressComposite = new HTMLContainer();
        IHTMLJsBuilder builder = new HTMLBuilder();
        PageProgressLoader.render(builder);
        progressComposite.setHTMLContent(builder.toString());
        registerChild(progressComposite);
    }

    /**
     * Second loader placed inside the form, hidden until loadTemplate shows it.
     */
    private HTMLContainer createProgressComposite2() {
        progressComposite2 = new HTMLContainer();
        registerChild(progressComposite2);
        IHTMLJsBuilder builder = new HTMLBuilder();
        PageProgressLoader.render(builder);
        progressComposite2.setHTMLContent(builder.toString());
        progressComposite2.setVisible(false);
        return progressComposite2;
    }

    /**
     * Format row; any selection change in the combo runs handleExporterChange.
     */
    private HTMLComposite createFormatComposite(HTMLComposite top) {
        formatComposite = new HTMLComposite();
        formatComposite.setLayout(new RowLayout(false, "5", null, "white-space: nowrap;"));
        formatComposite.addChild(new JText(Localization.getString("definition.format") + Localization.getString("definition.colon")), new RowLayout.Data(css2().AlignMiddle()));
        formatCombo = new JComboBox<JSExporter>("formatCombo", null, 250, false, false);
        formatCombo.addListener(new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                handleExporterChange();
            }

            @Override
            public void openChanged() {
            }
        });

        formatComposite.addChild(formatCombo, null);

        return formatComposite;
    }

    /**
     * Fills the format combo with one item per exporter (label shown, id as value, exporter as
     * data), preselects the default format, fills the charsets with UTF-8 preselected, then builds
     * the column lists from the server's fields.
     */
    private void dataLoaded(JSExportData exportData) {

        List<JComboBox.ComboBoxItem<JSExporter>> formatItems = new ArrayList<JComboBox.ComboBoxItem<JSExporter>>();
        for (JSExporter exporter : exportData.getExporters()) {
            formatItems.add(new JComboBox.ComboBoxItem<JSExporter>(exporter.getLabel(), exporter.getId(), null, null, exporter, null));
        }
        formatCombo.setItems(formatItems);
        formatCombo.selectByValue(DEFAULT_EXPORTER);

        JSExporter exporter = getExporter();
        // Template row visibility follows the preselected exporter, which is null when no item
        // matched the default id.
        templateComposite.setVisible(exporter != null && exporter.isTemplateExporter());
        composite.sizeChanged();
        List<JComboBox.ComboBoxItem<String>> charsetItems = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (String charset : exportData.getCharsets()) {
            charsetItems.add(new JComboBox.ComboBoxItem<String>(charset, charset, null, null, charset, null));
        }
        charsetCombo.setItems(charsetItems);
        charsetCombo.select("UTF-8");
        // This must precede handleExporterChange because that method resets the lists from the
        // snapshots taken in fieldsDataLoaded.
        fieldsDataLoaded(exportData.getAvailableColumns());

        // Run explicitly once the fields are loaded so the lists, locks, templates and options
        // match the preselected format; any run caused by the selection above saw empty snapshots.
        handleExporterChange();
    }

    /**
     * Returns the data of the selected format item, or null when nothing is selected.
     */
    private JSExporter getExporter() {
        JSExporter exporter = null;
        if (formatCombo.getSelectedItem() != null) {
            exporter = formatCombo.getSelectedItem().getData();
        }
        return exporter;
    }

    /**
     * Builds the result HTML: a status icon with a finished or failed message, a Show Log button,
     * and a Download button only on success; a second table holds the status message when there is
     * one.
     */
    private void showExport(final JSExport export) {
        HTMLBuilder html = new HTMLBuilder();
        html.appendTable("5", "5", null, "margin:10px 10px;");
        html.appendElementStart("tr", null, null, null);
        String message;
        String iconUrl;
        if (export.isSuccessful()) {
            message = Localization.getString("dialog.roundtrip.exportFinished");
            iconUrl = "/cydevia/ria/images/enums/req_status_approved.gif";
        } else {
            message = Localization.getString("dialog.roundtrip.exportFailed");
            iconUrl = "/cydevia/ria/images/enums/req_status_rejected.gif";
        }

        html.appendElementStart("td", null, "vertical-align: bottom; padding-right: 0px;", null);
        html.appendImage(iconUrl, null, null, null);

        html.appendElementEnd("td");
        html.appendElementStart("td", null, "padding-left: 0px;", " nowrap=\"nowrap\"");
        // The localized message is inserted as HTML, while the server's status message further
        // down goes through appendText.
        html.appendHTML(message);

        html.appendElementEnd("td");
        html.appendElementStart("td", null, null, null);
        // Buttons are registered with the page and rendered into the HTML string rather than added
        // as widgets; the log button opens the job log for this export id.
        JButton logButton = new JButton(Localization.getString("definition.showLog"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                JSUtil.openInNewWindow(JSJob.getJobLogUrl(export.getId()));
            }
        }, false, css2().LinkButton());
        logButton.setLabelClass(css2().LinkButtonData());
        registerChild(logButton);
        logButton.render(html);
        html.appendElementEnd("td");

        if (export.isSuccessful()) {
            html.appendElementStart("td", null, null, null);
            JButton downloadButton = new JButton(Localization.getString("definition.download"), null, null, new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    handleDownload(export);
                }
            }, false, null);
            downloadButton.setLabelClass(css2().ButtonLabel());
            registerChild(downloadButton);
            downloadButton.render(html);
            html.appendElementEnd("td");
        }
        html.appendElementEnd("tr");
        html.appendElementEnd("table");

        if (export.getStatusMessage() != null) {
            html.appendTable("5", "5", null, "margin:10px 10px;");
            html.appendElementStart("tr", null, null, null);

            html.appendElementStart("td", null, null, " width=100%");
            html.appendText(export.getStatusMessage());

            html.appendElementEnd("td");
            html.appendElementEnd("tr");
            html.appendElementEnd("table");
        }

        HTMLContainer cont = new HTMLContainer();
        cont.setHTMLContent(html.toString());
        // Each call adds a new container to the middle region of the result view before it is
        // shown.
        doneComposite.addChild(cont, new BorderLayout.Data("middle", null, null));
        setContentDone();
    }

    /**
     * Rebuilds the form for the selected format. With no exporter every optional section is
     * hidden. With an exporter that cannot be used, the template row and column lists are hidden
     * and the options area shows the not-available text, while the remember row and the advanced
     * section keep their previous visibility. Otherwise hint, templates, locks, column lists and
     * options are all rebuilt.
     */
    private void handleExporterChange() {
        JSExporter exporter = getExporter();
        if (exporter == null) {
            templateComposite.setVisible(false);
            exportFields.setVisible(false);
            rememberComposite.setVisible(false);
            advancedFields.setVisible(false);
            composite.sizeChanged();
            return;
        }
        if (exporter.cannotUse) {
            templateComposite.setVisible(false);
            paramsContainer.setHTMLContent(HTMLBuilder.escape2(Localization.getString("license.featureNotAvailable")));
            exportFields.setVisible(false);
            composite.sizeChanged();
            return;
        }
        hintText.setText(exporter.getHint() != null ? exporter.getHint() : "");
        List<JComboBox.ComboBoxItem<JSExporter.JSExportTemplate>> templateItems = new ArrayList<JComboBox.ComboBoxItem<JSExporter.JSExportTemplate>>();
        if (exporter != null && exporter.isTemplateExporter()) {
            for (JSExportTemplate template : exporter.getTemplates()) {
                templateItems.add(new JComboBox.ComboBoxItem<JSExporter.JSExportTemplate>(template.getLabel(), template.getName(), null, template.getTooltip(), template, null));
            }
        }
        // Lock icons are switched on only for exporters that support changing read-only state.
        if (getExporter().supportReadOnlyChange()) {
            visibleColumns.turnOnLocks();
        } else {
            visibleColumns.turnOffLocks();
        }

        // Resets both lists to the snapshot taken at load, so switching formats drops manual
        // column edits and any fields loaded from a template.
        setDefaultFieldsFromTable();
        exportFields.setVisible(exporter.isFieldsExporter());
        templateCombo.setItems(templateItems);
        templateComposite.setVisible(exporter.isTemplateExporter());
        // The remember option is shown only when canRemember allows it.
        rememberComposite.setVisible(canRemember());
        composite.sizeChanged();

        updateParameters(exporter);
    }

    /**
     * Remembering a column selection applies only to exporters that export fields and use no
     * template. For example a field exporter with templates returns false, so saved ids are
     * neither applied nor written.
     */
    private boolean canRemember() {
        JSExporter exporter = getExporter();
        if (exporter != null && exporter.isFieldsExporter() && !exporter.isTemplateExporter()) {
            return true;
        }
        return false;
    }

    /**
     * Passes the stored snapshot lists back to both list boxes; the snapshots are filled only by
     * fieldsDataLoaded.
     */
    private void setDefaultFieldsFromTable() {

        visibleColumns.setItems(originalVisibleItems);
        availableColumns.setItems(originalInvisibleItems);
    }

    /**
     * Builds a new options composite and a new model map on each call. The charset row reuses the
     * single charsetCombo, so its selection carries over between formats. The advanced section is
     * shown only when the exporter has parameters or a charset choice.
     */
    private void updateParameters(JSExporter exporter) {
        paramsComposite = new HTMLComposite();
        registerChild(paramsComposite);
        paramsComposite.setLayout(new RowLayout(true, "5", null, "width:100%"));

        paramModels = new HashMap<String, JSEditorModel<?>>();
        if (exporter.isCharacterSet()) {
            HTMLComposite encodingComposite = new HTMLComposite();
            encodingComposite.setLayout(new RowLayout(false, "5", null, null));

            HTMLSimpleContainer encodingLabel = new HTMLSimpleContainer();
            encodingLabel.setHTMLContent(Localization.getString("dialog.exportWI.label.charset") + Localization.getString("definition.colon"));
            encodingLabel.setCssClass(CssFonts.css().basic());
            encodingLabel.setStyles("white-space:nowrap");
            encodingComposite.addChild(encodingLabel, new RowLayout.Data(css2().AlignMiddle()));
            encodingComposite.addChild(charsetCombo, null);
            paramsComposite.addChild(encodingComposite, null);
        }
        if (exporter != null) {
            for (JSExportParameter parameter : exporter.getParameters()) {
                updateParameter(parameter);
            }
        }

        advancedFields.setVisible(!exporter.getParameters().isEmpty() || exporter.isCharacterSet());
        paramsContainer.setContent(paramsComposite);
    }

    /**
     * Adds one labelled editor chosen by the parameter's type name: Boolean, Integer or String,
     * each started from the default value. For example type "java.lang.Integer" with default 5
     * gives an integer editor holding 5. Any other type gets only a label, and its map entry is
     * null.
     */
    private void updateParameter(final JSExportParameter parameter) {
        HTMLComposite paramComposite = new HTMLComposite();
        paramComposite.setLayout(new RowLayout(false, "5", null, null));
        HTMLSimpleContainer label = new HTMLSimpleContainer();
        label.setHTMLContent(parameter.getLabel() + ": ");
        label.setCssClass(CssFonts.css().basic());
        label.setStyles("white-space:nowrap");
        paramComposite.addChild(label, new RowLayout.Data(css2().AlignMiddle()));
        JSEditorModel<?> editorModel = null;
        if ("java.lang.Boolean".equals(parameter.getType())) {
            Boolean value = (Boolean) parameter.getDefaultValue();
            final JSBooleanEditor editor = new JSBooleanEditor();
            editorModel = editor.createModel(value, parameter.getLabel(), null, false, false, false, false);
            // When the parameter has a switched-on alert, setting the checkbox to true shows that
            // alert; setting it to false shows nothing.
            if (parameter.getSwitchedOnAlert() != null) {
                editorModel.addListener(new JSEditorModel.DefaultListener() {
                    @Override
                    public void dataChanged() {
                        if (editor.getModel().getData().booleanValue()) {
                            JSSharedUtil.alert(parameter.getSwitchedOnAlert());
                        }
                    }
                });
            }
            editor.setEditOnDemand(false);
            paramComposite.addChild(editor, null);
        } else if ("java.lang.Integer".equals(parameter.getType())) {
            Integer value = (Integer) parameter.getDefaultValue();
            JSIntegerEditor editor = new JSIntegerEditor();
            editorModel = editor.createModel(value, parameter.getLabel(), null, false, false, false, false);
            editor.setEditOnDemand(false);
            paramComposite.addChild(editor, null);
        } else if ("java.lang.String".equals(parameter.getType())) {
            String value = (String) parameter.getDefaultValue();
            JSTextEditor editor = new JSTextEditor();
            editorModel = editor.createModel(value, parameter.getLabel(), null, false, false, false, false);
            editor.setEditOnDemand(false);
            paramComposite.addChild(editor, null);
        }
        // A null model is stored for unsupported types; handleStartExport then sends a null value
        // for that parameter.
        paramModels.put(parameter.getId(), editorModel);
        paramsComposite.addChild(paramComposite, null);
    }

    /**
     * Swaps the column lists for the inline loader and asks the server for the named template's
     * fields for the selected exporter and scope; the reply replaces the visible fields and
     * restores the lists.
     */
    private void loadTemplate(String selectedItemData) {
        exportFields.setVisible(false);
        progressComposite2.setVisible(true);
        service.getTemplateFields(formatCombo.getSelectedItemData().getId(), selectedItemData, scope, new RPCRegisteredCallback<ArrayList<JSExportField>>() {

            @Override
            public void callback(ArrayList<JSExportField> result) {
                replaceVisibleFields(result);
                progressComposite2.setVisible(false);
                exportFields.setVisible(true);
            }

        });
    }

    /**
     * For a non-empty result the template's fields become the visible list in the template's
     * order, and the remaining fields loaded at startup become the available list, sorted. An
     * empty result falls back to the startup snapshot.
     */
    protected void replaceVisibleFields(ArrayList<JSExportField> result) {
        if (!result.isEmpty()) {
            List<JListBox.ListBoxItem<JSExportField>> currentAvailableFields = new ArrayList<JListBox.ListBoxItem<JSExportField>>(allItems);
            List<JListBox.ListBoxItem<JSExportField>> newValues = new ArrayList<JListBox.ListBoxItem<JSExportField>>();
            for (JSExportField field : result) {
                JListBox.ListBoxItem<JSExportField> listBoxItem = new JListBox.ListBoxItem<JSExportField>(field.name, field.id, null, null, field.isRemovable, field, null);
                newValues.add(listBoxItem);
                // Template fields are removed from the available copy twice: here by ListBoxItem
                // equality and below by equality of the JSExportField data. Whatever equality
                // those classes define decides which items go.
                currentAvailableFields.remove(listBoxItem);
            }
            visibleColumns.setItems(newValues);
            Iterator<JListBox.ListBoxItem<JSExportField>> iterator = currentAvailableFields.iterator();
            while (iterator.hasNext()) {
                JListBox.ListBoxItem<JSExportField> listBoxItem = iterator.next();
                if (result.contains(listBoxItem.getData())) {
                    iterator.remove();
                }
            }
            availableColumns.setItems(currentAvailableFields);
            availableColumns.sortItems();
        } else {
            setDefaultFieldsFromTable();
        }
    }

    /**
     * Returns new removable items for remembered field ids that do not appear among the given
     * nodes, using the id as label. For example saved ids [id, title, myField] against nodes [id,
     * title] give one item for myField. The saved list is copied first, so removeAll does not
     * change the stored configuration.
     */
    @SuppressWarnings("unchecked")
    private List<JListBox.ListBoxItem<JSExportField>> addSelectedCustomFields(List<JListBox.ListBoxItem<JSExportField>> nodes) {
        List<String> exportConfig = (List<String>) UICustomizationManager.getData(EXPORT_CONFIG);
        List<String> eC = new ArrayList<String>();
        if (exportConfig != null) {
            eC.addAll(exportConfig);
        }
        List<JListBox.ListBoxItem<JSExportField>> result = new ArrayList<JListBox.ListBoxItem<JSExportField>>();
        List<String> alreadyHandledIds = new ArrayList<String>();
        for (JListBox.ListBoxItem<JSExportField> item : nodes) {
            alreadyHandledIds.add(item.getData().id);
        }

        eC.removeAll(alreadyHandledIds);
        for (String key : eC) {
            result.add(new JListBox.ListBoxItem<JSExportField>(key, key, null, null, true, new JSExportField(key, key), null));
        }
        return result;
    }

    /**
     * Decides whether a column starts visible. The default is used unless remembering applies and
     * a saved list exists; in that case only membership in the saved list counts. For example a
     * column visible in the table but missing from the saved list goes to the available list.
     */
    private boolean isVisibleColumn(boolean defaultVisible, String id) {
        if (!canRemember()) {
            return defaultVisible;
        }
        Object exportConfig = UICustomizationManager.getData(EXPORT_CONFIG);
        if (exportConfig == null) {
            return defaultVisible;
        }
        List exConfig = (List) exportConfig;
        return exConfig.contains(id);
    }

    /**
     * Remember row: a checkbox that starts unchecked, followed by its label; handleStartExport
     * reads the checkbox.
     */
    private HTMLComposite createRememberPart() {
        rememberBox = new JSCheckBox("", false, false);
        rememberComposite = new HTMLComposite();
        rememberComposite.setLayout(new RowLayout(false, "2", null, "width:100%"));
        rememberComposite.addChild(rememberBox, null);
        rememberComposite.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.exportWI.label.rememberSelection"), null), new RowLayout.Data(null, "width:100%;white-space:nowrap;"));
        return rememberComposite;
    }

    /**
     * Collects the form into an export request. Without a usable exporter the dialog is cancelled.
     * Template exporters need a selected template. Field exporters send the visible list in its
     * order. Excel warnings may stop the export. Then the loader is shown and the chosen
     * configuration is sent.
     */
    private void handleStartExport() {
        JSExporter exporter = getExporter();
        if (exporter == null || exporter.cannotUse) {
            getCancelCallBack().callBack();
            return;
        }
        String template = null;
        if (exporter.isTemplateExporter()) {
            if (templateCombo.getSelectedItem() == null) {
                JSSharedUtil.alert(Localization.getString("dialog.exportWI.message.selectTemplate"));
                return;
            }
            template = templateCombo.getSelectedItem().getData().getName();
        }
        List<JSExportField> fields = null;
        ArrayList<String> fieldsForSave = null;
        if (exporter.isFieldsExporter()) {
            fields = new ArrayList<JSExportField>();
            fieldsForSave = new ArrayList<String>();
            for (JListBox.ListBoxItem<JSExportField> element : visibleColumns.getItems()) {
                fields.add(element.getData());
                fieldsForSave.add(element.getData().id);
            }
        }
        // Stopping here leaves the form in place, because the content switches to the loader only
        // after this check.
        if (!canStartExportWithFields(exporter, fields)) {
            return;
        }

        setContentProgress();

        String charset = null;
        if (exporter.isCharacterSet()) {
            charset = charsetCombo.getSelectedItem().getData();
        }
        // The saved selection is written only when remembering applies, the box is checked and
        // fields were collected; it holds the ids in visible order.
        if (canRemember() && rememberBox.isChecked() && fieldsForSave != null) {
            UICustomizationManager.setData(EXPORT_CONFIG, fieldsForSave);
        }
        // Only the value travels with each parameter and the other constructor arguments are null.
        // For example parameter "p" whose model holds true gives {"p": value true}. The
        // LinkedHashMap keeps the exporter's parameter order.
        LinkedHashMap<String, JSExportParameter> params = new LinkedHashMap<String, JSExportParameter>();
        for (JSExportParameter param : exporter.getParameters()) {
            JSEditorModel<?> model = paramModels.get(param.getId());
            Object value = null;
            if (model != null) {
                value = model.getData();
            }
            params.put(param.getId(), new JSExportParameter(null, null, null, value));
        }

        // Configuration choice: the module export type wins, then a set tree filter, otherwise the
        // matrix filters, even when they are null.
        JSExportConfiguration config;
        if (JSExporter.EXPORT_TYPE_MODULE.equals(exportType)) {
            config = new JSModuleExportConfiguration(fields, charset, template, params);
        } else if (filter != null) {
            config = new JSTreeExportConfiguration(filter, fields, charset, template, params);
        } else {
            config = new JSMatrixExportConfiguration(rowFilter, colFilter, linkRole, fields, charset, template, params);
        }
        service.startExport(exporter.getId(), config, scope, new RPCCallback<JSExport>() {
            @Override
            public void callback(JSExport data) {
                // If the page has been detached, for example because the dialog was closed, the
                // reply is ignored and no polling starts.
                if (!isRegisteredWithParents()) {
                    return;
                }
                exportId = data.getId();
                watchRunningExport(0);
            }
        });
    }

    /**
     * Applies only to the Excel exporter. Each unlocked field can add a warning for status or
     * resolution and its own lossy-conversion message. The LinkedHashSet keeps one copy of each
     * text in first-seen order, so unlocked status and resolution give one line. Any warning leads
     * to a confirm prompt whose answer decides; otherwise the export goes ahead.
     */
    private boolean canStartExportWithFields(JSExporter exporter, List<JSExportField> fields) {
        if (JSExporter.EXPORTER_EXCEL.equals(exporter.getId())) {
            LinkedHashSet<String> warnings = new LinkedHashSet<String>();
            for (JSExportField field : fields) {
                if (!field.isReadOnly) {
                    if ("status".equals(field.id) || "resolution".equals(field.id)) {
                        warnings.add(Localization.getString("dialog.exportWI.message.statusOrResolutionUnlockWarning"));
                    }

                    if (field.lossyWarningMessage != null) {
                        warnings.add(field.lossyWarningMessage);
                    }

                }
            }
            if (warnings.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (String warning : warnings) {
                    sb.append(warning);
                    sb.append("\n\n");
                }
                sb.append(Localization.getString("dialog.exportWI.message.unlockWarningStatus"));
                return JSSharedUtil.confirm(sb.toString(), true);
            }
            return true;

        }
        return true;
    }

    /**
     * Id of the running export; it is set by the startExport reply and read on every poll.
     */
    private String exportId;
    /**
     * Snapshot of the starting visible and available items, taken once the fields load and
     * restored by setDefaultFieldsFromTable.
     */
    private List<JListBox.ListBoxItem<JSExportField>> originalVisibleItems = new ArrayList<JListBox.ListBoxItem<JSExportField>>();
    private List<JListBox.ListBoxItem<JSExportField>> originalInvisibleItems = new ArrayList<JListBox.ListBoxItem<JSExportField>>();

    /**
     * Polls the export status; seconds adds up only the timer delays, not the server round trips.
     * Tracing the intervals: 2s while seconds is below 10 (polls at 0, 2, 4, 6, 8), then 5s until
     * 60 (10, 15, ... 55), then 10s from 60 onward.
     */
    private void watchRunningExport(final int seconds) {
        service.getExport(exportId, new RPCCallback<JSExport>() {
            @Override
            public void callback(final JSExport data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                // A finished export always shows the result view, and only a successful one also
                // starts the download at once.
                if (data.isFinished()) {
                    showExport(data);
                    if (data.isSuccessful()) {
                        handleDownload(data);
                    }
                } else {
                    // poll less often the longer the export runs
                    final int timeout = seconds < 10 ? 2 : seconds < 60 ? 5 : 10;
                    JSContext.setJSTimeout(new IJSCallback() {

                        @Override
                        public void callBack() {
                            // Checked again after the delay so that closing the dialog stops the
                            // polling chain.
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            watchRunningExport(seconds + timeout);
                        }
                    }, timeout * 1000);
                }
            }
        });
    }

    /**
     * Navigates the current window to the export download URL for this id; it is used for the
     * automatic download after success and by the Download button.
     */
    protected void handleDownload(JSExport export) {
        String completePageLink = "/cydevia/export?id=" + export.getId();
        JSUtil.openInWindow(completePageLink, "_self", null);
    }

    /**
     * Every field item known after loading, visible and available together; replaceVisibleFields
     * uses it to rebuild the available list.
     */
    private List<JListBox.ListBoxItem<JSExportField>> allItems = new ArrayList<JListBox.ListBoxItem<JSExportField>>();

    /**
     * Splits the fields into visible and available items. Table columns come first in table order,
     * keeping the table's visibility unless a saved selection overrides it. Table columns without
     * a server field get a field named after their id. Matched server fields are removed from
     * data, so the second loop adds only the rest, hidden by default. Example without saved data:
     * table [id, title hidden], data [id, title, status] gives visible [id] and available [title,
     * status].
     */
    private void fieldsDataLoaded(List<JSExportField> data) {

        List<JListBox.ListBoxItem<JSExportField>> visibleNodes = new ArrayList<JListBox.ListBoxItem<JSExportField>>();
        List<JListBox.ListBoxItem<JSExportField>> invisibleNodes = new ArrayList<JListBox.ListBoxItem<JSExportField>>();
        if (targetTable != null) {
            @SuppressWarnings("unchecked")
            Iterator iter = targetTable.getColumnsModel().columns().iterator();

            while (iter.hasNext()) {

                JSTableColumnModel cModel = (JSTableColumnModel) iter.next();
                String columnId = cModel.getId();
                JSExportField column = findColById(data, columnId);
                String columnLabel = column != null ? column.name : columnId;

                JSExportField field = column != null ? column : new JSExportField(columnId, columnId);
                JListBox.ListBoxItem<JSExportField> item = new JListBox.ListBoxItem<JSExportField>(columnLabel, columnId, null, null, true, field, null);

                if (isVisibleColumn(cModel.isVisible(), columnId)) {
                    visibleNodes.add(item);
                } else {
                    invisibleNodes.add(item);
                }
                // This removes entries from the list passed in, which the server reply supplied,
                // so that list no longer holds the table columns afterwards.
                removeColById(data, columnId);
            }
        }

        for (JSExportField column : data) {
            JListBox.ListBoxItem<JSExportField> item = new JListBox.ListBoxItem<JSExportField>(column.name, column.id, null, null, true, column, null);
            if (isVisibleColumn(false, column.id)) {
                visibleNodes.add(item);
            } else {
                invisibleNodes.add(item);
            }
        }
        // Remembered ids that match no visible item are added at the end as free-typed fields.
        visibleNodes.addAll(addSelectedCustomFields(visibleNodes));

        originalVisibleItems.clear();
        originalInvisibleItems.clear();

        originalVisibleItems.addAll(visibleNodes);
        originalInvisibleItems.addAll(invisibleNodes);

        // allItems and both snapshots are refilled on every load, so they match the lists shown at
        // this point.
        allItems.clear();
        allItems.addAll(visibleNodes);
        allItems.addAll(invisibleNodes);

        visibleColumns.setItems(visibleNodes);
        availableColumns.setItems(invisibleNodes);
    }

    /**
     * Returns the first field whose id equals the given id, or null.
     */
    private JSExportField findColById(List<JSExportField> data, String id) {
        for (JSExportField column : data) {
            if (column.id.equals(id)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Removes only the first match and returns straight away, so the loop never continues over a
     * list it has just changed.
     */
    private void removeColById(List<JSExportField> data, String id) {
        for (JSExportField column : data) {
            if (column.id.equals(id)) {
                data.remove(column);
                return;
            }
        }
    }

    @Override
    protected IJSCallback getOkCallBack() {
        // OK starts the export flow; validation failures inside handleStartExport return early and
        // leave the form shown.
        return new IJSCallback() {

            @Override
            public void callBack() {
                handleStartExport();
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.exportWIs");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/export_big.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Columns of this table set the starting order and visibility of the export fields; it is read
     * when the fields arrive, and without it every field starts hidden unless remembered.
     */
    public void setTargetTable(JSTreeTable targetTable) {
        this.targetTable = targetTable;
    }

    /**
     * A tree query here makes non-module exports use the tree configuration; it is also sent when
     * loading export data.
     */
    public void setFilter(WITreeQuery filter) {
        this.filter = filter;
    }

    /**
     * Used for the matrix configuration, which applies when the type is not module and no tree
     * filter is set.
     */
    public void setMatrixFilters(TrMatrixQuery rowFilter, TrMatrixQuery colFilter, JSEnumOption linkRole) {
        this.rowFilter = rowFilter;
        this.colFilter = colFilter;
        this.linkRole = linkRole;
    }

    /**
     * Sent with the initial data request and used to choose the module configuration.
     */
    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    /**
     * Shared by all instances; created and injected lazily by css2.
     */
    private static ExportDialogPage.CssBundle CSSB;

    /**
     * The first call creates the bundle and injects the stylesheet, and later calls return the
     * same CSS resource.
     */
    public static final ExportDialogPage.CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.<CssBundle> create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Class names defined in ExportDialogPage.css, which the form uses for layout and buttons.
     */
    public interface CSS extends CssResource {

        String Hint();

        String Button();

        String Container();

        String AddLabel();

        String Text();

        String Bottom();

        String Top();

        String Advanced();

        String Table();

        String ButtonLabel();

        String LinkButton();

        String LinkButtonData();

        String ButtonAddRemove();

        String LeftRightPadding();

        String AlignMiddle();
    }

    /**
     * ClientBundle whose css method is bound to ExportDialogPage.css by the Source annotation.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("ExportDialogPage.css")
        ExportDialogPage.CSS css();
    }

}
