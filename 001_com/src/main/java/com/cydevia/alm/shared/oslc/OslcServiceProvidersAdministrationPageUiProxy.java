/*
 * Lets an administrator list, add and delete the OSLC service provider associations of the current
 * project, kept in one list on the proxy. getUiProxy builds the view once, initialize then loads
 * the list from the server and draws it, and each add or delete edits the list, sends the whole
 * list back in a SaveConfigurationsRequest and redraws the grid. On the server, the request's
 * persist turns each shared configuration into the internal configuration type and saves them
 * together as one project configuration. Because getView throws until getUiProxy has run,
 * initialize must be called after getUiProxy.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.configuration.IOslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.cydevia.alm.oslc.internal.configuration.OslcServiceProvidersConfiguration;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcServiceProvidersAdministrationPageUiProxy implements HasUiProxy {
    private static final long serialVersionUID = 1L;
    @NotNull
    public static final String serviceProvidersGridGrid_DEBUG_ID = "OslcServiceProvidersAdministrationPageUiProxy_serviceProvidersGridGrid_DEBUG_ID";

    /**
     * Carries a project id and the full provider list from the client to the server, where persist
     * saves this list as the project's provider configuration.
     */
    public static class SaveConfigurationsRequest implements CanBePersistedOnServer {
        private StrictList<ServiceProviderConfiguration> serviceProviderConfigurations;
        private String projectId;

        private SaveConfigurationsRequest() {
        }

        public SaveConfigurationsRequest(@NotNull String projectId, @NotNull StrictList<ServiceProviderConfiguration> serviceProviderConfigurations) {
            this.serviceProviderConfigurations = serviceProviderConfigurations;
            this.projectId = projectId;
        }

        /**
         * Builds every internal configuration before saving anything, so a single services URI
         * that java.net.URI cannot parse, for example one containing a space, stops the whole
         * save.
         */
        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            Collection<IServiceProviderConfiguration> configurations = new ArrayList<>(serviceProviderConfigurations.size());
            try {
                for (ServiceProviderConfiguration serviceProviderConfiguration : serviceProviderConfigurations) {
                    // Domains go into a fresh list, and a configuration whose domains are null
                    // gets an empty list rather than null.
                    List<String> domains = new ArrayList<>();
                    if (serviceProviderConfiguration.getDomains() != null) {
                        for (String domain : com.cydevia.core.util.ObjectUtils.notNull(serviceProviderConfiguration.getDomains())) {
                            domains.add(domain);
                        }
                    }

                    configurations.add(new com.cydevia.alm.oslc.internal.configuration.ServiceProviderConfiguration(serviceProviderConfiguration.getFriendServerName(), serviceProviderConfiguration.getTitle(),
                            new URI(serviceProviderConfiguration.getServicesUri()), domains));
                }
            } catch (URISyntaxException e) {
                // Rethrowing unchecked means the save call below is never reached when any entry
                // is invalid, so nothing is stored.
                throw new RuntimeException(e);
            }
            IOslcServiceProvidersConfiguration configurationToSave = new OslcServiceProvidersConfiguration(configurations);
            transaction.oslc().saveServiceProvidersConfiguration(projectId, configurationToSave);

        }
    }

    /**
     * The grid is drawn from this list. loadConfigurations replaces the reference with the
     * server's list, while add and delete change it in place, so the View always reads it through
     * this field.
     */
    @NotNull
    private StrictList<ServiceProviderConfiguration> serviceProviderConfigurations = new StrictListImpl<>();

    /**
     * Created lazily by getUiProxy; transient, so it is not part of the proxy's serialized form.
     */
    @Nullable
    private transient View view;

    /**
     * The grid is drawn only in the load callback, because the first draw needs the loaded list.
     */
    public void initialize() {
        getView().loadConfigurations(new ICallback<Void>() {
            @Override
            public void callback(Void arg) {
                getView().refreshView();
            }
        });
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is built only once; later calls return the same panel and ignore the context
        // passed in.
        if (view == null) {
            view = new View(context);
        }
        return getView().content;
    }

    @NotNull
    private View getView() {
        // Enforces the call order: initialize and the view's handlers assume the view already
        // exists.
        if (view == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return ObjectUtils.notNull(view);
    }

    /**
     * Owns the page's widgets and the load, save and redraw logic. As an inner class it reads and
     * writes the outer proxy's provider list directly.
     */
    private class View {

        @NotNull
        private SharedRpcAwarePanel content;
        @NotNull
        private SharedGrid serviceProvidersGrid;
        @NotNull
        private UiContext uiContext;
        @NotNull
        private OslcActionButtonFactory actionButtonFactory;

        /**
         * Lays out, top to bottom, a title header, an info message, a subheader and the providers
         * grid inside a white RPC-aware panel; the grid stays empty until the first refresh.
         */
        public View(@NotNull UiContext uiContext) {
            this.uiContext = uiContext;
            content = uiContext.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).addStyleName("cydevia-oslc-main-content");
            SharedPanel panel = uiContext.create().composite().verticalPanel().addStyleName("cydevia-oslc-main-panel");
            content.setContent(panel);

            serviceProvidersGrid = uiContext.create().composite().grid().ensureDebugId(serviceProvidersGridGrid_DEBUG_ID).addStyleName("cydevia-oslc-table");

            SharedPanel oslcFriendsHeader = uiContext.create().composite().horizontalPanel().addStyleName("cydevia-oslc-header")
                    .add(uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders")));

            SharedPanel infoMessagePanel = uiContext.create().composite().horizontalPanel().addStyleName("cydevia-oslc-infomessage")
                    .add(uiContext.create().composite().horizontalPanel()
                            .add(uiContext.create().simple().label(
                                    uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.infoMessage"))));

            SharedPanel friendsServersHeader = uiContext.create().composite().horizontalPanel().addStyleName("cydevia-oslc-subheader").add(
                    uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.associationsLabel")));

            panel.add(oslcFriendsHeader);
            panel.add(infoMessagePanel);
            panel.add(friendsServersHeader);
            panel.add(serviceProvidersGrid);
            actionButtonFactory = new OslcActionButtonFactory(uiContext);
        }

        /**
         * Rebuilds the grid from the current list. Row 0 holds the four column headers, rows 1 to
         * n hold one provider each with a delete button, and the last row holds the add button.
         * For example, with three providers the grid is resized to 5 rows by 4 columns and the add
         * button goes in row 4.
         */
        private void refreshAssociationsView() {

            serviceProvidersGrid.resize(2 + serviceProviderConfigurations.size(), 4);
            serviceProvidersGrid.getCell(0, 0).addStyleName("cydevia-oslc-table-header")
                    .setWidget(uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.friendLabel")));

            serviceProvidersGrid.getCell(0, 1).addStyleName("cydevia-oslc-table-header")
                    .setWidget(uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.uriLabel")));

            serviceProvidersGrid.getCell(0, 2).addStyleName("cydevia-oslc-table-header")
                    .setWidget(uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.artifactContainerLabel")));

            serviceProvidersGrid.getCell(0, 3).addStyleName("cydevia-oslc-table-header")
                    .setWidget(uiContext.create().simple().label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.actionsLabel")));

            // index is a final copy of i, so each delete handler removes the entry shown in its
            // own row. This stays in step because every change is followed by a full redraw that
            // recreates the handlers.
            for (int i = 0; i < serviceProviderConfigurations.size(); i++) {
                final int index = i;
                ServiceProviderConfiguration serviceProviderConfiguration = serviceProviderConfigurations.get(index);
                serviceProvidersGrid.getCell(index + 1, 0).setWidget(uiContext.create().simple().label(serviceProviderConfiguration.getFriendServerName()));
                serviceProvidersGrid.getCell(index + 1, 1).setWidget(uiContext.create().simple().label(serviceProviderConfiguration.getServicesUri()));
                serviceProvidersGrid.getCell(index + 1, 2).setWidget(uiContext.create().simple().label(serviceProviderConfiguration.getTitle()));
                SharedButton deleteAssociationButton = actionButtonFactory.createButton("icon-trash", uiContext.localization()
                        .getString("navigation.topic.administration.oslc.deleteServiceProviderButtonLabel"), new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Nothing changes unless the user confirms. After removal the remaining
                        // list is saved in full and the grid is redrawn with one row fewer.
                        if (JSSharedUtil.confirm(Localization.getString("navigation.topic.administration.oslc.serviceProviders.deleteConfirmation"), true)) {
                            OslcServiceProvidersAdministrationPageUiProxy.this.serviceProviderConfigurations.remove(index);
                            saveConfigurations();
                            refreshView();
                        }
                    }
                });
                serviceProvidersGrid.getCell(index + 1, 3).setWidget(deleteAssociationButton);
            }

            SharedButton addAssociationButton = actionButtonFactory.createButton("icon-plus-sign",
                    uiContext.localization().getString("navigation.topic.administration.oslc.addServiceProviderButtonLabel"), new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            handleAddNewAssociation();
                        }
                    });

            // The last row is at size + 1. Clearing its first three cells leaves only the add
            // button there, even if those cells held a provider's labels before the grid was
            // resized.
            serviceProvidersGrid.getCell(serviceProvidersGrid.getRowCount() - 1, 0).setWidget(null);
            serviceProvidersGrid.getCell(serviceProvidersGrid.getRowCount() - 1, 1).setWidget(null);
            serviceProvidersGrid.getCell(serviceProvidersGrid.getRowCount() - 1, 2).setWidget(null);
            serviceProvidersGrid.getCell(serviceProvidersGrid.getRowCount() - 1, 3).setWidget(addAssociationButton);

        }

        private void refreshView() {
            refreshAssociationsView();
        }

        /**
         * The dialog receives the current list and hands back the providers to add. These are
         * appended, the full list is saved and the grid is redrawn.
         */
        private void handleAddNewAssociation() {
            AddServiceProvidersDialog.show(uiContext, content, serviceProviderConfigurations, new ICallback<StrictList<ServiceProviderConfiguration>>() {
                @Override
                public void callback(StrictList<ServiceProviderConfiguration> result) {
                    serviceProviderConfigurations.addAll(result);
                    saveConfigurations();
                    refreshView();
                }
            });
        }

        /**
         * Fetches the current project's configuration through the universal service. On success
         * the outer list is replaced by the result before the caller's callback runs, so that
         * callback sees the loaded data.
         */
        private void loadConfigurations(final @NotNull ICallback<Void> callback) {
            uiContext.service().universalService().initialize(new LoadServiceProvidersConfigurations(uiContext.currentProjectId()),
                    new RPCWidgetCallback<LoadServiceProvidersConfigurations>(null, content, true) {
                        @Override
                        public void callback(LoadServiceProvidersConfigurations result) {
                            serviceProviderConfigurations = result.getServiceProvidersConfigurations();
                            callback.callback(null);
                        }
                    });
        }

        /**
         * Sends the complete current list for the current project, not just the change. The
         * success callback is empty; callers redraw the grid right after this call, not in the
         * callback.
         */
        private void saveConfigurations() {
            uiContext.service().universalService().persist(new SaveConfigurationsRequest(uiContext.currentProjectId(), serviceProviderConfigurations),
                    new RPCExtendedCallback<SaveConfigurationsRequest>() {
                        @Override
                        public void callback(SaveConfigurationsRequest result) {

                        }
                    });
        }
    }
}
