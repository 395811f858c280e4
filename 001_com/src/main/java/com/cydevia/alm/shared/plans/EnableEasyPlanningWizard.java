/*
 * Shows a dialog that explains enabling easy planning for one project and lets the user start it.
 * The constructor creates every widget, and init then wires the green button to execute. execute
 * asks the planning service to enable the feature. The returned strings are rendered as an HTML
 * report that replaces the introductory text, the caller's refresh callback runs, the enable
 * button is hidden and the cancel button is relabelled. Callers construct the wizard and then call
 * show.
 */
package com.cydevia.alm.shared.plans;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.ui.client.plans.PlanningDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for Easy Planning enabling.
 */
public class EnableEasyPlanningWizard {
    @NotNull
    private final String projectId;
    @NotNull
    private final UiContext context;
    /**
     * Run once after each successful reply, and only while the dialog is still attached, so the
     * caller can reload its own view.
     */
    @NotNull
    private final Runnable refreshCallback;
    @NotNull
    private final PlanningDataServiceAsync service;
    @NotNull
    private final SharedDialog dialog;
    /**
     * Serves both as the dialog's content and as the widget that the service callback is tied to.
     * Its content is swapped between the intro text and the report.
     */
    @NotNull
    private final SharedRpcAwarePanel rpcPanel;
    @NotNull
    private final SharedButton enableButton;
    @NotNull
    private final SharedButton cancelButton;

    public EnableEasyPlanningWizard(@NotNull String aProjectId, @NotNull UiContext aContext, @NotNull Runnable aRefreshCallback) {
        this.projectId = aProjectId;
        this.context = aContext;
        this.refreshCallback = aRefreshCallback;
        this.service = this.context.service().planning();
        this.dialog = this.context.create().composite().dockLayoutDialog(630, 450, false);
        this.rpcPanel = this.context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.enableButton = this.dialog.addGreenButton(this.context.localization().getString("enableEasyPlanning.button.enable.label"), false);
        this.cancelButton = this.dialog.addButton(this.context.localization().getString("definition.cancel"), true);
        // init must come last because it reads dialog, rpcPanel, enableButton and context, which
        // are all assigned above.
        init();
    }

    private void init() {
        this.dialog.addStyleName("cydevia-enableEasyPlanning-wizard");
        this.dialog.title(this.context.localization().getString("enableEasyPlanning.wizard.title"));
        // The panel is installed once. Later content changes go through setHtmlContent, which
        // replaces only the panel's inner content.
        this.dialog.setContent(this.rpcPanel);
        this.enableButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent aEvent) {
                execute();
            }
        });
        // The first content shown is the localized explanatory HTML. After a successful call, the
        // report replaces it.
        setHtmlContent(this.context.localization().getString("enableEasyPlanning.wizard.html"));
    }

    /**
     * Builds a new scroll panel each time, with only vertical scrolling, that wraps an HTML label.
     * It then replaces whatever rpcPanel held before, so the intro and the report never appear
     * together.
     */
    private void setHtmlContent(@NotNull String htmlLabel) {
        SharedScrollPanel scroll = this.context.create().composite().scroll().setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false)
                .setStylePrimaryName("cydevia-enableEasyPlanning-wizardScroll");
        scroll.setContent(this.context.create().simple().htmlLabel(htmlLabel));
        this.rpcPanel.setContent(scroll);
    }

    public void show() {
        this.dialog.show(null);
    }

    /**
     * Each call sends a new enable request for the stored project id. The RPC callback is tied to
     * rpcPanel rather than to the dialog.
     */
    protected void execute() {
        this.service.enableEasyPlanning(this.projectId, new RPCWidgetCallback<List<String>>(null, this.rpcPanel, false) {

            @Override
            public void callback(List<String> aResult) {
                // If the user closed the dialog before the reply arrived, nothing is rendered, the
                // refresh callback does not run and the buttons are left alone.
                if (dialog.isStillAttached()) {
                    HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
                    HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
                    renderReport(fragmentBuilder, aResult);
                    // The fragment is closed before the builder's text is read on the next line.
                    fragmentBuilder.finished();
                    setHtmlContent(builder.toString());
                    // The refresh runs only after the report has replaced the dialog content.
                    // Hiding the enable button afterwards stops the request from being sent again
                    // from this dialog.
                    refreshCallback.run();
                    enableButton.setVisible(false);
                    cancelButton.setLabel(context.localization().getString("definition.ok"));
                }
            }

        });
    }

    /**
     * Writes a top div, then a ul with one li per returned string, then a bottom div, and appends
     * every string as HTML. For example, a list of two strings gives the top text, two bullet
     * items and the bottom text. An empty list still gives both texts around an empty ul.
     */
    private void renderReport(@NotNull HtmlFragmentBuilder builder, @NotNull List<String> complexings) {
        builder.tag().div().append().html(this.context.localization().getString("enableEasyPlanning.wizard.finished.top.html"));
        HtmlTagBuilder list = builder.tag().ul();
        for (String string : complexings) {
            list.append().tag().li().append().html(string);
        }
        builder.tag().div().append().html(this.context.localization().getString("enableEasyPlanning.wizard.finished.bottom.html"));
    }
}
