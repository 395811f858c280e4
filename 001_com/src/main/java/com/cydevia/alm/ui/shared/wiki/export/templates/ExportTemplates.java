/*
 * Lists the exporters that can hold templates, shows the templates of the chosen exporter in a
 * work area, and offers toolbar buttons to upload, download and delete them. setParameters stores
 * the scope and requests the export data. The reply records the modify permission, builds one
 * ExporterView per matching exporter, selects the first one and refreshes the buttons. The views
 * report back through the ExporterViewListener callbacks: exporterSelected swaps the work area
 * content, onItemSelected records the picked template and onViewLoaded clears it. The button
 * handlers and the tooltip logic all read the shared selectedView, selectedItem and
 * hasModifyPermission fields, so the toolbar is built in the constructor before any data arrives.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.JSExportData;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 * Page widget for Template Exports. Allows the user to upload, download and
 * delete templates used for export.
 *
 */
public class ExportTemplates extends JSPageWidget implements ExporterViewListener {

    public static interface CSS extends CssResource {
        String width100percent();

        String height100percent();

        String widthheight100percent();

        String toolbarCell();

        String viewAreaCell();

        String overflowAuto();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("ExportTemplates.css")
        CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects its stylesheet once; later calls reuse the
     * cached bundle.
     */
    public final static CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private List<ExporterView> views;
    private HTMLRPCAwareContainer manageAreaContainer;
    private HTMLComposite manageArea;
    private HTMLComposite exporters;
    private HTMLRPCAwareContainer workplace;
    private HTMLComposite rootHolder;
    private HTMLExporterViewItem selectedItem;
    private ExporterView selectedView;
    private ToolbarButton deleteTemplate;
    private ToolbarButton uploadTemplate;
    private ToolbarButton downloadTemplate;
    private HTMLContainer exporterWindow;
    /**
     * One async service proxy per page widget; CydeviaRPCRB.setTo wraps the generated proxy
     * before it is used for export data and template deletion.
     */
    private final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
    /**
     * Set in setParameters. The data request, the dialog, the download URL and the delete rules
     * all read it, so setParameters must run before any of them.
     */
    private IScope scope;
    /**
     * Only exporters whose isTestsExporter value equals this flag are listed, so one instance
     * shows either the test exporters or the other ones, never both.
     */
    private final boolean testExportTemplates;
    /**
     * Stays false until the reply in loadData sets it. updateButtons and updateTooltips use it to
     * gate upload and delete.
     */
    private boolean hasModifyPermission;

    public ExportTemplates(JSPageWidgetEnum jsEnum, boolean testExportTemplates) {
        super(jsEnum);
        this.testExportTemplates = testExportTemplates;

        views = new LinkedList<ExporterView>();
        rootHolder = new HTMLComposite();
        rootHolder.setLayout(new RowLayout(true, "0", css2().widthheight100percent(), null)); //$NON-NLS-1$
        RowLayout.Data toolbarLayout = new RowLayout.Data(css2().toolbarCell());
        JSToolbar toolbar = createToolbar();
        rootHolder.addChild(toolbar, toolbarLayout);

        RowLayout.Data manageAreaLayout = new RowLayout.Data(css2().viewAreaCell());
        manageAreaContainer = createManageArea();
        rootHolder.addChild(manageAreaContainer, manageAreaLayout);

        // Each resize schedules its own 500 ms timer, so a burst of resize events recomputes the
        // height once per event, each time after the delay.
        Window.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {

                new CydeviaTimer() {
                    @Override
                    public void run() {
                        /* update the size later, once the layout has settled */
                        updateViewSize();
                    }
                }.schedule(500);
            }
        });

    }

    @Override
    public void setParameters(PortalSiteContext context, String uri, Map<String, String> parameters) {
        super.setParameters(context, uri, parameters);

        this.scope = context.getScope();
        loadData();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        registerChild(rootHolder);
        rootHolder.render(builder);
    }

    private void loadData() {
        // The filter arguments are passed as null. manageAreaContainer is handed to the callback
        // as the widget tied to this request.
        service.getExportData(this.scope, null, null, new RPCWidgetCallback<JSExportData>(null, manageAreaContainer, true) {

            @Override
            public void callback(JSExportData jsData) {
                // The permission must be stored before dataLoaded, because selecting the first
                // exporter ends in onViewLoaded, which calls updateButtons and reads this flag.
                hasModifyPermission = jsData.hasModifyPermission;
                dataLoaded(jsData.getExporters());
                updateButtons();
            }
        });
    }

    /**
     * Upload depends only on the permission. Download needs only a selected template. Delete needs
     * both a selected template and the permission.
     */
    protected void updateButtons() {
        uploadTemplate.setEnabled(hasModifyPermission);
        if (selectedItem != null) {
            downloadTemplate.setEnabled(true);
            deleteTemplate.setEnabled(hasModifyPermission);
        } else {
            downloadTemplate.setEnabled(false);
            deleteTemplate.setEnabled(false);
        }
        updateTooltips();
    }

    protected void dataLoaded(Collection<JSExporter> exporatersReceived) {

        ExporterView first = null;
        // clean exporters
        this.exporters.removeAllChildren();
        views.clear();
        selectedItem = null;

        for (JSExporter exporter : exporatersReceived) {

            // Example: with testExportTemplates false, a template exporter whose isTestsExporter
            // is true is skipped, as is any exporter that is not a template exporter.
            if (exporter.isTemplateExporter() && testExportTemplates == exporter.isTestsExporter()) {
                ExporterView exporterView = new ExporterView(exporter, this);
                if (first == null) {
                    first = exporterView;
                }
                registerView(exporterView);
            }
        }

        // When no exporter passes the filter, nothing is selected and the work area is not changed
        // here.
        if (first != null) {
            exporterSelected(first);
        }

        // Re-renders the list container so the newly added topic labels show up.
        exporterWindow.reRenderContentWidget();
    }

    private void registerView(ExporterView ew) {
        exporters.addChild(ew.getTopicLabel(), null);
        views.add(ew);
    }

    /**
     * Builds the manage area: the exporter list sits in a 370px-wide container with vertical
     * scrolling, and next to it is the workplace, which gets the full-size cell. Also assigns the
     * manageArea, exporterWindow, exporters and workplace fields.
     */
    private HTMLRPCAwareContainer createManageArea() {
        HTMLRPCAwareContainer manageContainer = new HTMLRPCAwareContainer();

        manageArea = new HTMLComposite();
        manageArea.setLayout(new RowLayout(false, "0", css2().widthheight100percent(), null)); //$NON-NLS-1$
        manageContainer.setContent(manageArea);

        exporterWindow = new HTMLContainer();
        exporterWindow.setStyles("width: 370px;overflow-y: auto;overflow-x: hidden;");
        exporters = new HTMLComposite();
        exporters.setLayout(new RowLayout(true, "10", null, "width: 100%;")); //$NON-NLS-1$
        exporterWindow.setContent(exporters);
        manageArea.addChild(exporterWindow, null); //$NON-NLS-1$

        workplace = new HTMLRPCAwareContainer();
        workplace.setCssClass(css2().height100percent());
        RowLayout.Data layoutData = new RowLayout.Data(css2().widthheight100percent());
        manageArea.addChild(workplace, layoutData); //$NON-NLS-1$

        return manageContainer;
    }

    private JSToolbar createToolbar() {
        JSToolbar toolbar = new JSToolbar();

        uploadTemplate = new ToolbarButton(Localization.getString("definition.upload"), null, null, new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        // The dialog page gets the view that is selected at click time and reloads
                        // that view's templates after a successful upload.
                        final Dialog<ExportTemplatesDialogPage> dialog = new Dialog<ExportTemplatesDialogPage>(
                                new ExportTemplatesDialogPage(scope, selectedView),
                                Localization.getString("administration.workItems.uploadExportTemplate"), true); //$NON-NLS-1$
                        dialog.setWidth(500);
                        dialog.setHeight(300);
                        // The dialog is registered as a child of this page widget before it is
                        // shown.
                        registerChild(dialog);
                        dialog.show();
                    }
                }, !hasModifyPermission);
        toolbar.addControl(uploadTemplate);

        HTMLContainer divider = new HTMLContainer();
        divider.setStyles("height: 20px; width: 0px; border-right: 1px dotted #7EAAC7; border-left: 1px dotted #ECF6FF;");
        toolbar.addControl(divider);

        downloadTemplate = new ToolbarButton(Localization.getString("definition.download"), "/cydevia/ria/images/actions/save.gif", Localization.getString("administration.workItems.tooltip.downloadExportTemplate"), new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        // If no template is selected, the click does nothing.
                        if (selectedItem == null) {
                            return;
                        }

                        final String templateName = selectedItem.getTemplate().getName();
                        String descriptorId = selectedView.getDescriptorId();
                        String projectId = scope.getProjectId();
                        // The template name goes both into the path and into the id parameter, and
                        // projectId is added only when the scope has a project. Example: name "Q1
                        // report.docx", descId "d1" and projectId "p1" give
                        // /cydevia/template-download/Q1%20report.docx?id=Q1+report.docx&descId=d1&projectId=p1.
                        String requestUrl = new StringBuilder().append("/cydevia/template-download/").append(URL.encodePathSegment(templateName)).append("?id=").append(URL.encodeQueryString(templateName)).append("&descId=").append(URL.encodeQueryString(descriptorId)).append(projectId != null ? new StringBuilder().append("&projectId=").append(URL.encodeQueryString(projectId)).toString() : "").toString();

                        // Opening the download in a new window keeps this page in place.
                        JSUtil.openInNewWindow(requestUrl, null);
                    }
                }, true);
        toolbar.addControl(downloadTemplate);

        deleteTemplate = new ToolbarButton(Localization.getString("definition.delete"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                    	// No null check is made here, so this handler relies on the delete button
                    	// being enabled only while a template is selected.
                    	final JSExporter.JSExportTemplate template = selectedItem.getTemplate();
                    	
                    	if(JSSharedUtil.confirm(Localization.getString("dialog.delete.confirmDelete",template.getName()), true)) { //$NON-NLS-1$
                                // The server returns the exporter's updated template list.
                                // Reloading the view rebuilds its items, so the old selection is
                                // cleared and the buttons are refreshed.
                                service.deleteTemplate(
                                            selectedView.getDescriptorId(), template.getName(), scope,new RPCWidgetCallback<List<JSExporter.JSExportTemplate>>(null, workplace, true) {
                                            @Override
                                            public void callback(List<JSExporter.JSExportTemplate> updatedTemplates) {
                                                selectedView.reloadTemplates(updatedTemplates);
                                                selectedItem = null;
                                                updateButtons();
                                            }
                                        });
                    			}
                    	}

                },!hasModifyPermission);

        toolbar.addControl(deleteTemplate);
        updateTooltips();
        return toolbar;
    }

    /**
     * Called by a view's topic label and by dataLoaded. Any other view still flagged as selected
     * is hidden first, and the template selection is cleared. Then each label is restyled, and
     * only the chosen view is shown and placed in the workplace.
     */
    public void exporterSelected(ExporterView selected) {
        this.selectedView = selected;
        this.selectedItem = null;

        for (ExporterView view : views) {
            if (selected != view && view.isSelected()) {
                view.onHide();
            }
        }

        // The selection was just cleared, so download and delete are disabled here directly
        // instead of through updateButtons.
        deleteTemplate.setEnabled(false);
        downloadTemplate.setEnabled(false);
        updateTooltips();
        for (ExporterView view : views) {
            if (view == selected) {
                view.getTopicLabel().setCssClass(ExporterView.css().topicSelected());
                view.getTopicLabel().setIconUrl(ExporterView.TOPIC_ICO_OPEN);
                // onShow rebuilds the items and calls back onViewLoaded before the next line puts
                // the view's content into the workplace.
                view.onShow();
                workplace.setContent(view.getContentWidget());
            } else {
                view.getTopicLabel().setCssClass(ExporterView.css().topic());
                view.getTopicLabel().setIconUrl(ExporterView.TOPIC_ICO_CLOSED);
            }
        }
    }

    /**
     * With the permission and a selected template, the delete tooltip tells a deletable template
     * apart from a global one. Example: scope project "p1" and a template where isProjectTemplate
     * is false gives the globalTemplateSelected text.
     */
    private void updateTooltips() {
        if (hasModifyPermission) {
            uploadTemplate.setTooltip(Localization.getString("administration.workItems.uploadExportTemplate"));
        } else {
            uploadTemplate.setTooltip(Localization.getString("administration.workItems.tooltip.noPermission"));
        }
        if (selectedItem != null) {
            if (hasModifyPermission) {
                if (selectedItem.getTemplate().isProjectTemplate() || scope.getProjectId() == null) {
                    deleteTemplate.setTooltip(Localization.getString("administration.workItems.tooltip.deleteSelectedTemplate"));
                } else {
                    deleteTemplate.setTooltip(Localization.getString("administration.workItems.tooltip.globalTemplateSelected"));
                }
            } else {
                deleteTemplate.setTooltip(Localization.getString("administration.workItems.tooltip.noPermission"));
            }
            downloadTemplate.setTooltip(Localization.getString("administration.workItems.tooltip.downloadExportTemplate"));
        } else {
            String tooltip = Localization.getString("administration.workItems.tooltip.noTemplateSelected");
            downloadTemplate.setTooltip(tooltip);
            deleteTemplate.setTooltip(tooltip);
        }
    }

    @Override
    public void onItemSelected(HTMLExporterViewItem item) {
        selectedItem = item;
        if (hasModifyPermission) {
            // Without the permission, delete keeps its earlier disabled state. With it, delete is
            // enabled only for a project template or when the scope has no project. Example: scope
            // project "p1" and a global template means delete stays disabled.
            deleteTemplate.setEnabled(item.getTemplate().isProjectTemplate() || scope.getProjectId() == null);
        }
        downloadTemplate.setEnabled(true);
        updateTooltips();

        // Passes the item to the view that is currently shown, so that it highlights the item and
        // clears the others.
        for (ExporterView view : views) {
            if (view.isSelected()) {
                view.selectItem(item);
            }
        }
    }

    @Override
    public void onViewLoaded(ExporterView exporter) {
        // The view has just rebuilt its item widgets, so any stored item is out of date.
        selectedItem = null;
        updateButtons();
        updateViewSize();
    }

    /**
     * Copies the inline pixel height of the nearest ancestor that has one onto the workplace
     * element. Example: an ancestor style height of "600px" becomes a height of 600.0 px. If the
     * element has not been rendered or no such ancestor exists, nothing changes.
     */
    private void updateViewSize() {
        Element workEl = workplace.getJDOM();
        Element parentWithHeightSet = findParentWithHeightSet(workEl);
        if (workEl != null && parentWithHeightSet != null) {
            String height = parentWithHeightSet.getStyle().getHeight();
            workEl.getStyle().setHeight(Double.parseDouble(height.replaceAll("px", "")), Style.Unit.PX);
        }
    }

    /**
     * Walks up the tree recursively and checks only inline style heights, not computed ones. It
     * returns null for a null child, or when it reaches the top without finding a non-empty
     * height.
     */
    private Element findParentWithHeightSet(Element child) {
        if (child == null) {
            return null;
        }
        Element parentElement = child.getParentElement();
        if (parentElement == null) {
            return null;
        }
        String height = parentElement.getStyle().getHeight();
        if (height == null || "".equals(height)) {
            return findParentWithHeightSet(parentElement);
        }
        return parentElement;
    }

}
