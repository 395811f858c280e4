/*
 * Runs the ReqIF import as a wizard result page built on RunImportBasicPage. initialize blocks
 * Next with a starting message and asks the base class to create custom fields. Only after that
 * succeeds does it start the import for the current project with the inherited configurations.
 * When the start succeeds, the view content is rebuilt; on success or error, Next is unblocked
 * again. getImportStartedHtml supplies the localized text that the base view shows.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

/**
 * Displays the result of the ReqIF import after the import is started. Will also create the custom fields and call the service to run the
 * importer with the given configurations.
 *
 * @see SpecificationConfigurationsData
 */
public class ReqIfImportResultPage extends RunImportBasicPage {


    private static final long serialVersionUID = 1L;

    public ReqIfImportResultPage(final SpecificationConfigurationsData configurations) {
        super(configurations);
    }


    @Override
    public void initialize() {
        // A listener may not have been registered yet, so each use of nextDisabledCallback is
        // guarded against null.
        if (this.nextDisabledCallback != null) {
            this.nextDisabledCallback.callback(getView().context.localization().getString("dialog.reqif.mainConfiguration.startingImport"));
        }

        // The import start is chained inside this callback so it never runs before the custom
        // fields exist; both RPC callbacks report on the view's content widget.
        createCustomFields(new RPCWidgetCallback<Void>(null, getView().content, true) {
            @Override
            public void callback(final Void result) {
                ReqIfImportResultPage.this.getView().context.service().reqIfService().startImport(ReqIfImportResultPage.this.getView().context.currentProjectId(), ReqIfImportResultPage.this.configurations,
                        new RPCWidgetCallback<Void>(null, ReqIfImportResultPage.this.getView().content, true) {
                            @Override
                            public boolean handleError(final Throwable caught) {
                                // Next is unblocked before the default error handling, so the
                                // wizard does not stay locked on a failed start.
                                if (ReqIfImportResultPage.this.nextDisabledCallback != null) {
                                    ReqIfImportResultPage.this.nextDisabledCallback.callback(null);
                                }
                                return super.handleError(caught);
                            }

                            @Override
                            public void callback(final Void result) {
                                // Rebuilds the view only once the server has accepted the import.
                                ReqIfImportResultPage.this.getView().createContent();
                                if (ReqIfImportResultPage.this.nextDisabledCallback != null) {
                                    ReqIfImportResultPage.this.nextDisabledCallback.callback(null);
                                }
                            }
                        });
            }
        });
    }

    @NotNull
    @Override
    protected String getImportStartedHtml(@NotNull final UiContext context, @NotNull final String documentsHtml, @NotNull final String monitorHtml) {
        // The hint text takes two placeholders: the documents HTML first, then the monitor HTML.
        return context.localization().getString("dialog.reqif.importResult.hint", documentsHtml, monitorHtml);
    }

    @Override
    public void cancel(@NotNull final ICallback<Boolean> cancelCallback) {
        // Cancelling is always allowed.
        cancelCallback.callback(true);
    }

}
