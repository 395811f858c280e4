/*
 * Shows a dialog that describes a setup step for document types in a scope, runs that step on the
 * server when the start button is clicked, and then replaces the description with a report. The
 * constructor builds the dialog, the RPC-aware content panel and both buttons, then wires the
 * click handler and fills in the description. When the server answers with a list of strings, they
 * are rendered as an HTML list between two localized paragraphs. The refresh callback is then run,
 * the start button is hidden and the cancel button is relabelled, so the step cannot be started
 * twice from the same dialog.
 */
package com.cydevia.alm.shared.tracker;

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
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetUpDocumentTypesWizard {

    @NotNull
    private final IScope scope;

    @NotNull
    private final UiContext context;

    /**
     * Run once, after a successful setup call, and only while the dialog is still attached.
     */
    @NotNull
    private final Runnable refreshCallback;

    @NotNull
    private final ModulesDataServiceAsync service;

    @NotNull
    private final SharedDialog dialog;

    @NotNull
    private final SharedRpcAwarePanel rpcPanel;

    @NotNull
    private final SharedButton enableButton;

    @NotNull
    private final SharedButton cancelButton;

    public SetUpDocumentTypesWizard(@NotNull IScope scope, @NotNull UiContext context, @NotNull Runnable refreshCallback) {
        this.scope = scope;
        this.context = context;
        this.refreshCallback = refreshCallback;
        // Looked up once here and reused by every click on the start button.
        this.service = context.service().modules();

        this.dialog = context.create().composite().dockLayoutDialog(540, 400, false);
        this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        // The two buttons are kept in fields so the RPC callback can hide one and relabel the
        // other after the setup finishes.
        this.enableButton = dialog.addGreenButton(context.localization().getString("definition.start"), false);
        this.cancelButton = dialog.addButton(context.localization().getString("definition.cancel"), true);

        // init must run last, because it reads the dialog, the panel and the start button assigned
        // above.
        init();

    }

    private void init() {
        this.dialog.addStyleName("cydevia-setUpDocumentTypes-wizard");
        this.dialog.title(context.localization().getString("setUpDocumentTypes.wizard.title"));
        this.dialog.setContent(rpcPanel);
        this.enableButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                execute();
            }
        });

        setHtmlContent(context.localization().getString("setUpDocumentTypes.wizard.description.html"));
    }

    /**
     * Builds a new scroll panel on each call and sets it as the panel's content, so showing the
     * report replaces the description instead of adding below it.
     */
    private void setHtmlContent(@NotNull String htmlLabel) {
        SharedScrollPanel scroll = context.create().composite().scroll();
        scroll.setStylePrimaryName("cydevia-setUpDocumentTypes-wizardScroll");
        scroll.setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false);
        scroll.setContent(this.context.create().simple().htmlLabel(htmlLabel));
        rpcPanel.setContent(scroll);
    }

    public void show() {
        this.dialog.show(null);
    }

    protected void execute() {
        // The callback wrapper is given the content panel, which ties the request to the panel the
        // result is later written into.
        service.setUpTypes(scope, new RPCWidgetCallback<List<String>>(null, rpcPanel, false) {

            @Override
            public void callback(List<String> result) {
                // If the dialog was closed before the reply arrived, the result is dropped and the
                // refresh callback is not run.
                if (dialog.isStillAttached()) {
                    HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
                    HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
                    renderReport(fragmentBuilder, result);
                    // The fragment is finished before the builder's text is read, so the full
                    // report is in the string passed on.
                    fragmentBuilder.finished();
                    setHtmlContent(builder.toString());
                    refreshCallback.run();
                    enableButton.setVisible(false);
                    cancelButton.setLabel(context.localization().getString("definition.ok"));
                }
            }

        });

    }

    /**
     * Writes a top paragraph, an unordered list with one item per result string, and a bottom
     * paragraph. An empty result still gives both paragraphs around an empty list.
     */
    private void renderReport(@NotNull HtmlFragmentBuilder builder, @NotNull List<String> result) {
        String topHtml = context.localization().getString("setUpDocumentTypes.wizard.finishedTop.html");

        builder.tag().div().append().html(topHtml);

        HtmlTagBuilder list = builder.tag().ul();
        for (String string : result) {
            list.append().tag().li().append().html(string);
        }

        String bottomHtml = context.localization().getString("setUpDocumentTypes.wizard.finishedBottom.html");

        builder.tag().div().append().html(bottomHtml);
    }

}
