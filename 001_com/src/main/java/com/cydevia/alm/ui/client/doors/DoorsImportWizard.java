/*
 * Builds a five-page fullscreen import wizard, and each call to createWizard gives its pages one
 * fresh, empty DoorsConfiguration and one fresh, empty SpecificationConfigurationsData to share.
 * When the wizard's close callback fires, a completed wizard is just reset. Any other close first
 * runs closeDoorsConnection, which asks the server to close an open connection by sending a
 * CloseConnectionRequest through the universal RPC service. Only after that reply does the
 * callback clear the collected configurations, drop the connection reference and reset. The
 * request's initialize method is GwtIncompatible, so it runs in server code against a read-only
 * transaction.
 */
package com.cydevia.alm.ui.client.doors;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConfiguration;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.doors.AutoMappingPage;
import com.cydevia.alm.shared.doors.ConfigureModulesPage;
import com.cydevia.alm.shared.doors.ConnectPage;
import com.cydevia.alm.shared.doors.MappingPage;
import com.cydevia.alm.shared.doors.RunImportPage;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.wizard.ConfiguredWizardPage;
import com.cydevia.alm.ui.client.wizard.FullscreenWizard;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class for the Doors Import Wizard.
 */
public final class DoorsImportWizard
{
    /**
     * Request object whose only effect is closing a connection on the server; the client sends it
     * through universalService().initialize and receives the same type back.
     */
    public static class CloseConnectionRequest implements CanBeInitializedOnServer
    {
        private static final long serialVersionUID = 1L;

        /**
         * Not final, so that GWT RPC serialization can fill it in after the no-argument
         * constructor.
         */
        private DoorsConnectionReference connection;

        @SuppressWarnings("unused")
        private CloseConnectionRequest()
        {
            // for GWT RPC
        }

        public CloseConnectionRequest(final @NotNull DoorsConnectionReference connection)
        {
            this.connection = connection;
        }

        @Override
        @GwtIncompatible
        public void initialize(final @NotNull InternalReadOnlyTransaction transaction)
        {
            // Resolves the reference within the given transaction and closes the live connection.
            connection.get(transaction).close();
        }

    }

    /**
     * Static factory method for creating the Doors import wizard.
     *
     * @return Instance of the Doors import wizard.
     */
    public static FullscreenWizard createWizard()
    {
        // The pages and the close callback capture both objects, so pages see each other's edits
        // and the callback resets the same state the pages filled.
        final SpecificationConfigurationsData specificationConfigurations = SpecificationConfigurationsData.createEmpty();
        final DoorsConfiguration doorsConfiguration = DoorsConfiguration.createEmpty();

        // Pages appear in the order the user walks through them: connect, configure modules,
        // auto-map, map, run import.
        return FullscreenWizard.createConfigured(Localization.getString("administration.doorsconnector.importTitle"), new StrictListImpl<ConfiguredWizardPage>( //
                ConfiguredWizardPage.create(new ConnectPage(doorsConfiguration), false), //
                ConfiguredWizardPage.create(new ConfigureModulesPage(doorsConfiguration, specificationConfigurations)), //
                ConfiguredWizardPage.create(new AutoMappingPage(specificationConfigurations, doorsConfiguration)), //
                ConfiguredWizardPage.create(new MappingPage(specificationConfigurations)), //
                ConfiguredWizardPage.create(new RunImportPage(specificationConfigurations, doorsConfiguration))), //
                new ICallback<FullscreenWizard>()
                {
                    @Override
                    public void callback(final FullscreenWizard wizard)
                    {
                        // A completed wizard is reset with no server round trip; any other close
                        // must release the connection before state is cleared.
                        if (wizard.isCompleted())
                        {
                            wizard.reset();
                        }
                        else
                        {
                            closeDoorsConnection(doorsConfiguration, new RPCCallback<Void>()
                            {

                                @Override
                                public void callback(final Void result)
                                {
                                    // Clearing waits until the server has answered, so the
                                    // connection reference stays set while the close request is in
                                    // flight.
                                    specificationConfigurations.getConfigurations().clear();
                                    doorsConfiguration.setConnection(null);
                                    wizard.reset();
                                }

                            });

                        }
                    }
                });
    }

    private DoorsImportWizard()
    {
        // To prevent instantiation
    }

    /**
     * Calls callback.onSuccess(null) once nothing is left to close: at once when no connection is
     * set, otherwise after the server answers the CloseConnectionRequest.
     */
    static void closeDoorsConnection(final @NotNull DoorsConfiguration doorsConfiguration, final @NotNull AsyncCallback<Void> callback)
    {
        if (doorsConfiguration.getConnection() == null)
        {
            callback.onSuccess(null);
        }
        else
        {
            // The null case is handled above, so the connection sent here is the one just read.
            ClientUiContext.getInstance().service().universalService().initialize(new CloseConnectionRequest(ObjectUtils.notNull(doorsConfiguration.getConnection())),
                    new RPCCallback<DoorsImportWizard.CloseConnectionRequest>()
                    {
                        @Override
                        public boolean handleError(final Throwable caught)
                        {
                            return super.handleError(caught);
                        }

                        @Override
                        public void callback(final @NotNull CloseConnectionRequest result)
                        {
                            // The returned request carries nothing the caller needs, so the outer
                            // callback gets null as its Void result.
                            callback.onSuccess(null);
                        }
                    });

        }

    }
}
