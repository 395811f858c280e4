/*
 * Runs the final wizard step, which performs the DOORS import as a chain of server requests.
 * initialize disables Next with a starting message and creates the custom fields. It then sends
 * three RunImportRequest objects in a fixed order: CHECK_DOCUMENTS, SAVE_CONFIGURATIONS,
 * RUN_IMPORT. Each request is sent only from the previous request's success callback. On the
 * server, persist dispatches on the request's action, using the project id, configurations and
 * connection the request carries. When the last step succeeds, the result content is built and
 * Next is enabled again; a failure at any step also enables Next. Cancel is always refused.
 */
package com.cydevia.alm.shared.doors;

import static com.cydevia.alm.shared.util.ObjectUtils.areEqual;
import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConfiguration;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.doors.RunImportPage.RunImportRequest.RunImportRequestAction;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.pages.RunImportBasicPage;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class RunImportPage extends RunImportBasicPage {
    private static final long serialVersionUID = 1L;
    /**
     * Must already hold a connection when initialize runs, or initialize throws.
     */
    private final @NotNull DoorsConfiguration doorsConfiguration;

    /**
     * One serializable request type for all three server steps; the action field selects which
     * step persist performs.
     */
    public static class RunImportRequest implements CanBePersistedOnServer {
        private static final long serialVersionUID = 1L;
        /**
         * Selects the branch that persist runs on the server.
         */
        private RunImportRequestAction action;
        public String projectId;
        public SpecificationConfigurationsData configurations;
        protected DoorsConnectionReference connection;

        public enum RunImportRequestAction {
            CHECK_DOCUMENTS, SAVE_CONFIGURATIONS, RUN_IMPORT
        }

        @SuppressWarnings("unused")
        protected RunImportRequest() {
        }

        public RunImportRequest(@NotNull String projectId, @NotNull SpecificationConfigurationsData configurations,
                @NotNull DoorsConnectionReference connection, @NotNull RunImportRequestAction action) {
            this.projectId = projectId;
            this.configurations = configurations;
            this.connection = connection;
            this.action = action;
        }

        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            switch (action) {
                case CHECK_DOCUMENTS:
                    checkDocuments(transaction);
                    break;
                case SAVE_CONFIGURATIONS:
                    saveConfigurations(transaction);
                    break;
                case RUN_IMPORT:
                    // Converts the shared configurations into the synchronizer's
                    // SpecificationConfiguration objects, then starts the import on the live
                    // connection for projectId.
                    Collection<SpecificationConfiguration> configurationsConverted = transaction
                            .doors().getSpecificationConfigurationConverter().convert(configurations);
                    connection.get(transaction).startImport(projectId, configurationsConverted);
                    break;
                // Any other action leaves the server state unchanged.
                default:
                    break;
            }
        }

        /**
         * Makes sure each target Cydevia document exists with the configured type. A missing
         * document is created through the DOORS connection, and an existing one of another type
         * has its type changed and is saved.
         */
        @GwtIncompatible
        private void checkDocuments(@NotNull InternalWriteTransaction transaction) {
            for (SpecificationConfigurationData configurationData : configurations.getConfigurations()) {
                CydeviaConfigurationData cydeviaConfiguration = configurationData.getCydeviaConfiguration();
                // Looks the document up by project id, space and document name taken from the
                // configuration.
                Document document = transaction.documents().getBy().projectSpaceAndName(projectId,
                        cydeviaConfiguration.getSpace(), cydeviaConfiguration.getDocument());
                if (document.isUnresolvable()) {
                    connection.get(transaction).createCydeviaDocument(projectId,
                            cydeviaConfiguration.getSpace(), cydeviaConfiguration.getDocument(),
                            cydeviaConfiguration.getDocumentTypeId());
                } else if (!areEqual(document.fields().type().optionId(),
                        cydeviaConfiguration.getDocumentTypeId())) {
                    // Gets an updatable copy within the same write transaction; save() stores the
                    // type change.
                    UpdatableDocument updatable = document.getUpdatable(transaction);
                    updatable.fields().type().setById(cydeviaConfiguration.getDocumentTypeId());
                    updatable.save();
                }
            }
        }

        @GwtIncompatible
        private void saveConfigurations(@NotNull InternalWriteTransaction transaction) {
            // Uses the same conversion as RUN_IMPORT, but only stores the configurations on the
            // connection, without starting the import.
            Collection<SpecificationConfiguration> configurationsConverted = transaction.doors().getSpecificationConfigurationConverter().convert(configurations);
            connection.get(transaction).saveConfigurations(projectId, configurationsConverted);
        }
    }

    public RunImportPage(@NotNull SpecificationConfigurationsData configurations, @NotNull DoorsConfiguration doorsConfiguration) {
        super(configurations);
        this.doorsConfiguration = doorsConfiguration;
    }

    @Override
    public void initialize() {
        // Read once and captured by every callback below, so all three requests use the same
        // connection.
        final DoorsConnectionReference connection = doorsConfiguration.getConnection();
        if (connection == null) {
            throw new IllegalStateException("DoorsConnectionReference is not initialized.");
        }
        // notNull requires that the next-disabled listener was registered before initialize.
        notNull(nextDisabledCallback).callback(getContext().localization().getString("dialog.reqif.mainConfiguration.startingImport"));

        // Custom fields are created first; the request chain starts only in that call's success
        // callback.
        createCustomFields(new RPCWidgetCallback<Void>(null, getView().content, true) {
            @Override
            public void callback(Void result) {
                // Each following request is sent only from this one's success callback, so a
                // failure stops the chain before any later step runs.
                callRunImportService(connection, RunImportRequestAction.CHECK_DOCUMENTS, new RPCCallback<RunImportRequest>() {
                    @Override
                    public void callback(RunImportRequest result) {
                        callRunImportService(connection, RunImportRequestAction.SAVE_CONFIGURATIONS, new RPCCallback<RunImportRequest>() {
                            @Override
                            public void callback(RunImportRequest result) {
                                callRunImportService(connection, RunImportRequestAction.RUN_IMPORT, new RPCCallback<RunImportRequest>() {
                                    @Override
                                    public void callback(RunImportRequest result) {
                                        // The result content is built only after RUN_IMPORT
                                        // succeeds, and then Next is enabled again.
                                        getView().createContent();
                                        notNull(nextDisabledCallback).callback(null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void callRunImportService(@NotNull DoorsConnectionReference connection, @NotNull RunImportRequestAction action,
            @NotNull RPCCallback<RunImportRequest> callback) {
        // Each request is built fresh, with the current project id and the page's configurations
        // at the moment of the call.
        getContext().service().universalService().persist(
                new RunImportRequest(getContext().currentProjectId(), configurations, connection, action),
                new RPCExtendedCallback<RunImportRequest>(null, getView().content, true) {
                    @Override
                    public boolean handleError(Throwable caught) {
                        // Enables Next again before the default error handling, so the wizard does
                        // not stay blocked after a failed step.
                        notNull(nextDisabledCallback).callback(null);
                        return super.handleError(caught);
                    }

                    @Override
                    public void callback(RunImportRequest result) {
                        callback.callback(result);
                    }
                });
    }

    @Override
    public void cancel(@NotNull ICallback<Boolean> cancelCallback) {
        // Always answers false, so the wizard cannot be cancelled on this page.
        cancelCallback.callback(false);
    }

    @Override
    protected @NotNull String getImportStartedHtml(@NotNull UiContext context,
            @NotNull String documentsHtml, @NotNull String monitorHtml) {
        // documentsHtml and monitorHtml fill the localized hint's two parameters, in that order.
        return context.localization().getString("administration.doorsconnector.importResult.hint", new String[] {documentsHtml,
                monitorHtml});
    }
}
