/*
 * Builds the panel shown when several work items are selected together: a light-blue two-column
 * grid holding an image, a title with the selection count, and a list of action rows, each made of
 * a bullet, a button and a short description. All widgets are created in the constructor, and
 * render only draws the finished composite. Each button handler passes the same uris set to the
 * WorkItemPreview, except Duplicate, which first loads BulkEditData over RPC behind a progress
 * window. In a baseline only the copy-IDs and copy-links rows are offered, and the Move row also
 * requires canUseModules in the workbench init data.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WIBulkWizardPage extends HTMLJsContainerWidget {
    private WorkItemPreview preview;
    /**
     * Kept as passed in, not copied, so the titles and handlers all use this one set; the counts
     * shown in labels are taken once, at construction.
     */
    private Set<String> uris;
    /**
     * Root of the widget tree; render draws only this composite.
     */
    private HTMLComposite composite;
    /**
     * CydeviaRPCRB.setTo wraps the GWT-created async proxy; calls go through the returned object,
     * not the raw GWT.create result.
     */
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    /**
     * Registered as a child in the constructor; only the Duplicate handler opens it, and both RPC
     * outcomes close it.
     */
    private ProgressWindow progressWindow = new ProgressWindow();

    /**
     * GridLayout has two columns and is filled row by row, so the order of the addChild calls
     * fixes the layout: the image and title form row one, and the blank cell and operations form
     * row two.
     */
    public WIBulkWizardPage(@NotNull WorkItemPreview preview, @NotNull Set<String> uris) {
        this.preview = preview;
        this.uris = uris;
        composite = new HTMLComposite();
        registerChild(composite);
        // The progress window is registered but not part of composite, so render never draws it;
        // it is shown through startProgress.
        registerChild(progressWindow);

        String marginTop = CydeviaGWTUtil.isIE() ? "25px" : "10px"; // IE needs a larger top margin
        composite.setLayout(new GridLayout(2, "5", null,
                "background-color: rgb(237,246,255); border-radius: 5px; margin: " + marginTop + " 15px 10px 15px; padding: 10px 12px 10px 12px;", false));
        String padding = CydeviaGWTUtil.isIE() ? "8px" : "0px";
        composite.addChild(createImageWidget(), new GridLayout.Data(null, "margin: 0px; padding: " + padding + ";")); // IE needs extra padding around the image
        composite.addChild(createTitleWidget(), new GridLayout.Data(null, "width: 100%; margin: 0px; padding: 0px;"));
        // Without this placeholder the operations list would fall into the first column under the
        // image instead of lining up with the title.
        composite.addChild(new HTMLTextWidget(""), null); // empty first column in second row
        composite.addChild(createOperationsWidget(), new GridLayout.Data(null, "width: 100%; margin: 0px; padding: 0px;"));
    }

    private IHTMLWidget createImageWidget() {
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendImage("/cydevia/ria/images/dialogs/bulk_operation.png", null, null, null);
        return new HTMLSimpleContainer(builder.toString());
    }

    private HTMLTextWidget createTitleWidget() {
        // The count is passed as a string argument to the message; for example, 3 selected items
        // give "3".
        String msg = Localization.getString("form.workitem.label.bulkEditWorkItemsSelected", uris.size() + "");
        HTMLTextWidget htmlTextWidget = new HTMLTextWidget(msg);
        htmlTextWidget.setStyle("color: rgb(15, 75, 143); font-family: Arial; font-weight: bold; font-size: 20px;");
        return htmlTextWidget;
    }

    private IHTMLWidget createOperationsWidget() {
        HTMLComposite container = new HTMLComposite();
        container.setLayout(new RowLayout(true, "0", null, null));
        container.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditYouCan")), null);
        container.addChild(createOptionsWidget(), null);
        return container;
    }

    private IHTMLWidget createTextWidget(String label) {
        HTMLTextWidget textWidget = new HTMLTextWidget(label);
        textWidget.setStyle(getNormalTextStyle());
        return textWidget;
    }

    private String getNormalTextStyle() {
        return "font-family: Arial; font-size: 12px;";
    }

    private IHTMLWidget createOptionsWidget() {
        HTMLComposite container = new HTMLComposite();

        String spacing = CydeviaGWTUtil.isIE() ? "16" : "2"; // IE uses a different row spacing
        container.setLayout(new RowLayout(true, spacing, null, null));

        // Rows that change or remove items are built only outside a baseline; the two copy rows
        // below are added in every case.
        if (!BaselineHelper.isInBaseline()) {
            container.addChild(createBulkEditOption(), null);
            container.addChild(createDuplicateOption(), null);
            if (Workbench.getInstance().getInitData().canUseModules) {
                container.addChild(createMoveOption(), null);
            }
            container.addChild(createDeleteOption(), null);
        }

        container.addChild(createCopyIdsOption(), null);
        container.addChild(createCopyLinksOption(), null);

        return container;
    }

    private IHTMLWidget createBulkEditOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, true, "middle"));
        int limit = ClientUiContext.getInstance().config().bulkEditRestrictedLimit();
        // Restricted only when the count is strictly above the configured limit: with a limit of
        // 50, 51 items are restricted and 50 are not.
        boolean restricted = uris.size() > limit;
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                // The restricted flag is computed once when the row is built and captured by the
                // handler, which also picks the button label.
                preview.displayBulk2(uris, restricted);
            }
        };
        String label = restricted ? Localization.getString("form.workitem.button.bulkEditRestricted")
                : Localization.getString("form.workitem.button.bulkEdit");
        JButton button = new JButton(label, null, null, handler, false, null);
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(button, new RowLayout.Data(null, "padding-right: 5px;"));
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItems", uris.size() + "")),
                new RowLayout.Data(null, "width: 100%;"));
        return rowComposite;
    }

    private IHTMLWidget createBulletWidget() {
        // IE-specific bullet margin
        String style = CydeviaGWTUtil.isIE() ? "margin-bottom: 3px;" : "";
        // Each bullet is its own list with one empty item, so only the list marker shows.
        return new HTMLSimpleContainer("<ul style=\"" + style + "\"><li></li></ul>");
    }

    private IHTMLWidget createMoveOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, false, "middle"));
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                preview.actionsDelegate.moveWorkItems(uris);
            }
        };
        String label = Localization.getString("definition.move");
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(new JButton(label, null, null, handler, false, null), new RowLayout.Data(null, "padding-right: 5px;"));
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItems", uris.size() + "")), null);
        return rowComposite;
    }

    private IHTMLWidget createDuplicateOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, false, "middle"));
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                // The progress window opens before the asynchronous call and stays up until the
                // callback or the error path closes it.
                progressWindow.startProgress();
                // The service gets a new LinkedHashSet built from uris, which keeps the set's
                // iteration order.
                service.getBulkDataWithWITypes(new LinkedHashSet<String>(uris), new RPCRegisteredCallback<BulkEditData>() {
                    @Override
                    public void callback(BulkEditData result) {
                        progressWindow.close();
                        // The fetched data is passed to the preview before doDuplicate is called.
                        preview.initLightBulkMode(result);
                        preview.doDuplicate();
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        progressWindow.close();
                        // After closing the window, the default error handling still runs, and its
                        // return value is passed back.
                        return super.handleError(caught);
                    }
                });
            }
        };
        String label = Localization.getString("definition.duplicate");
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(new JButton(label, null, null, handler, false, null), new RowLayout.Data(null, "padding-right: 5px;"));
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItems", uris.size() + "")), null);
        return rowComposite;
    }

    private IHTMLWidget createDeleteOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, false, "middle"));
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                preview.delete(uris);
            }
        };
        String label = Localization.getString("definition.delete");
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(new JButton(label, null, null, handler, false, null), new RowLayout.Data(null, "padding-right: 5px;"));
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItems", uris.size() + "")), null);
        return rowComposite;
    }

    @NotNull
    private IHTMLWidget createCopyIdsOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, false, "middle"));
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                preview.copyIds(uris);
            }
        };
        String label = Localization.getString("form.workitem.button.copyids.label");
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(new JButton(label, null, null, handler, false, null), new RowLayout.Data(null, "padding-right: 5px;"));
        // This row and the copy-links row use their own description keys ("Of" and "For") rather
        // than the one shared by the other rows.
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItemsOf", uris.size() + "")), null);
        return rowComposite;
    }

    @NotNull
    private IHTMLWidget createCopyLinksOption() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout("0", null, null, false, "middle"));
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                preview.copyLink(uris);
            }
        };
        String label = Localization.getString("form.workitem.button.copylink.label");
        rowComposite.addChild(createBulletWidget(), null);
        rowComposite.addChild(new JButton(label, null, null, handler, false, null), new RowLayout.Data(null, "padding-right: 5px;"));
        rowComposite.addChild(createTextWidget(Localization.getString("form.workitem.label.bulkEditAllWorkItemsFor", uris.size() + "")), null);
        return rowComposite;
    }

    /**
     * Draws only the composite built in the constructor; nothing is rebuilt here, so later changes
     * to uris do not affect labels already built.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

}
