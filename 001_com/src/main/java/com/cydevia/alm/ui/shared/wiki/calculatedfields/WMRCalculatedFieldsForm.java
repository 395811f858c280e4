/*
 * Renders a wiki macro listing calculated-field configurations as a two-column grid of work item
 * type and actions, with a button above it that opens a dialog for picking a work item type.
 * render stores the macro data, renders the create button, then renders a container whose content
 * initTable builds from data.items. The edit or view button navigates to a detail page for that
 * item. The remove button asks the server to delete the configuration; on success it drops the
 * item from the shared list and calls initTable again, which redraws the grid inside the same
 * container.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRCalculatedFieldsForm extends DefaultWikiMacroRenderer {
    private HTMLComposite composite;
    /**
     * Async RPC proxy created once per renderer; only the remove action calls it.
     */
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    /**
     * Set in render and read later by the table, the permission checks and the remove callback, so
     * render must run before any of them.
     */
    private CalculatedFieldsFormMacroData data;
    private HTMLContainer compositeWrapper;

    public WMRCalculatedFieldsForm() {
        this.composite = new HTMLComposite();
        this.composite.setLayout(new GridLayout(2, "0", css().Table(), "width:40%;margin:auto;", false));
    }

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        // The cast assumes this renderer is only given macros whose data is
        // CalculatedFieldsFormMacroData.
        this.data = (CalculatedFieldsFormMacroData) macro.data;
        HTMLComposite wrapper = new HTMLComposite();
        wrapper.setLayout(new RowLayout("10", null, "font-size:12px;line-height:1.5em;", false));
        // The boolean after the handler is the negated modify permission, the same flag the remove
        // button gets.
        JButton addNewItem = new JButton(Localization.getString("administration.workItems.createNewCalculatedField"), "/cydevia/ria/images/actions/edit.gif", null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        createSelectWorkItemTypeDialog(builder);
                    }
                }, !this.data.hasModifyPermission, null);
        wrapper.addChild(addNewItem, null);
        builder.getParentWidget().registerChild(wrapper);
        wrapper.render(builder);

        // The wrapper must exist before initTable runs, because initTable ends by setting it as
        // the wrapper's content.
        this.compositeWrapper = new HTMLContainer();
        initTable();

        builder.getParentWidget().registerChild(this.compositeWrapper);
        this.compositeWrapper.render(builder);

    }

    private void initTable() {
        // initTable runs again after each successful removal, so the old header and rows are
        // cleared first; without this they would be appended twice.
        this.composite.removeAllChildren();
        GridLayout.Data data = new GridLayout.Data(css().TableHeaderCell());

        this.composite.addChild(new HTMLTextWidget(Localization.getString("definition.workItemType")), data);
        this.composite.addChild(new HTMLTextWidget(Localization.getString("definition.actions")), data);

        // This local shadows the data field and styles every body cell; header cells use the
        // earlier table-header style.
        data = new GridLayout.Data(null, "border:1px solid #CCCCCC; padding:5px; border-collapse:collapse; empty-cells:show;");
        for (final JSCalculatedFieldsFormItem item : this.data.items) {
            HTMLContainer container = new HTMLContainer();
            // Item names are escaped before being set as HTML.
            container.setHTMLContent(SafeHtmlUtils.htmlEscape(item.name));
            // With an icon, the plain escaped name set just above is replaced by an icon followed
            // by the name; without one, the plain name stays.
            if (item.iconUrl != null) {
                container.setHTMLContent(new StringBuilder("<img src=\"").append(SafeHtmlUtils.htmlEscape(item.iconUrl)).append("\" style=\"vertical-align:middle;\">")
                        .append("<span style=\"margin-left:3px;\">").append(SafeHtmlUtils.htmlEscape(item.name)).append("</span>").toString());
            }

            this.composite.addChild(container, data);
            // Each item adds exactly two cells, so rows stay aligned with the two-column grid.
            this.composite.addChild(createActionsWidget(item), data);
        }
        this.compositeWrapper.setContent(this.composite);
    }

    private HTMLComposite createActionsWidget(final JSCalculatedFieldsFormItem item) {
        HTMLComposite composite = new HTMLComposite();

        composite.setLayout(new GridLayout(2, "5", null, null, false));

        // The label shows edit or view depending on permission, and false is passed where the
        // other buttons pass the negated permission, so users without modify rights can still open
        // the detail page.
        JButton editButton = new JButton(data.hasModifyPermission ? Localization.getString("definition.edit") : Localization.getString("definition.view"),
                "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // The item name and id are appended as query parameters of the detail
                        // page's hash route.
                        NavigationControler.getInstance().navigate(
                                new StringBuilder("#page:workitems/calculatedfieldsdetail?typeName=").append(item.name).append("&typeId=").append(item.id).toString());
                    }
                }, false, null);
        composite.addChild(editButton, null);

        JButton removeButton = new JButton(Localization.getString("definition.remove"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Cancelling the confirmation returns before any server request is made.
                if (!JSSharedUtil.confirm(Localization.getString("administration.workItems.message.deleteConfiguration"), true)) {
                    return;
                }

                service.removeConfigLocation("calculatedFields", item.id, getProjectId(), new RPCRegisteredCallback<String>() {
                    @Override
                    public void callback(String result) {
                        // Only the exact CONFIGURATION_REMOVED string counts as success; any other
                        // result text is put into the failure alert.
                        if (WikiDataService.CONFIGURATION_REMOVED.equals(result)) {
                            // The item is removed from the shared list before the table is
                            // rebuilt, so initTable no longer draws its row.
                            data.items.remove(item);
                            initTable();
                        } else {
                            JSSharedUtil.alert(Localization.getString("administration.workItems.message.removeConfigurationFailed", result));
                        }
                    }
                });

            }
        }, !data.hasModifyPermission, null);
        composite.addChild(removeButton, null);

        return composite;
    }

    private void createSelectWorkItemTypeDialog(final IHTMLBuilder builder) {
        // The dialog page gets the work item types from the macro data and is registered with the
        // parent widget before being shown.
        Dialog<SelectItemTypeDialogPage> dialog = new Dialog<SelectItemTypeDialogPage>(new SelectItemTypeDialogPage(data.wiTypes),
                Localization.getString("administration.workItems.createNewCalculatedField"), true);
        dialog.setHeight(250);
        dialog.setWidth(450);
        builder.getParentWidget().registerChild(dialog);
        dialog.show();
    }
}
