/*
 * Manages the list of OSLC friend servers from an administration page. The outer class keeps the
 * client copy of the configurations. Its View builds a panel with headings and a grid, loads the
 * list from the server, and redraws the grid after every change. Adding goes through
 * AddFriendServerDialog and deleting through a confirm prompt; both edit the local list, send the
 * whole list in a SaveConfigurationsRequest, and redraw at once. On the server that request
 * reconciles the stored configuration with the list by root services URL. getUiProxy must be
 * called before initialize.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.FriendServerConfiguration;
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
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcFriendsAdministrationPageUiProxy implements HasUiProxy
{
    /**
     * Carries the full client list to the server, where persist turns it into removes and creates
     * against the stored configuration and then saves it. For stored A and B and a sent list of B
     * and C, A is removed, B is kept as stored, and C is created.
     */
    @SuppressWarnings("serial")
    public static class SaveConfigurationsRequest implements CanBePersistedOnServer
    {
        private StrictList<FriendServerConfiguration> friendServerConfigurations;
        
        @SuppressWarnings("unused")
        private SaveConfigurationsRequest()
        {
            /* required for serialization */
        }
        
        public SaveConfigurationsRequest(@NotNull StrictList<FriendServerConfiguration> friendServerConfigurations)
        {
            this.friendServerConfigurations = friendServerConfigurations;
        }

        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction)
        {
            IOslcConfiguration existsOslcConfiguration = transaction.oslc().loadConfiguration();
            try
            {
                // Entries are dropped through the iterator so they can be removed while the stored
                // list is being walked.
                Iterator<IFriendServerConfiguration> friendsIterator = existsOslcConfiguration.getFriendServersConfigurations()
                        .iterator();
                /* process removes */
                while(friendsIterator.hasNext())
                {
                    final IFriendServerConfiguration friendServerConfiguration = friendsIterator.next();
                    boolean found = false;
                    for(FriendServerConfiguration friendServerConfig : friendServerConfigurations)
                    {
                        // Matching is exact string equality with the stored URI's toString, so
                        // URLs that differ only in a trailing slash count as different servers.
                        if(friendServerConfig.getRootServicesUrl().equals(friendServerConfiguration.getRootServicesUrl()
                                .toString()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                    {
                        friendsIterator.remove();
                    }
                }
                
                /* process creates */
                for(FriendServerConfiguration friendServerConfig : friendServerConfigurations)
                {
                    if(existsOslcConfiguration.getFriendServerConfigurationByUrl(friendServerConfig.getRootServicesUrl()) == null)
                    {
                        // An unparsable root services or services URI throws URISyntaxException.
                        // It is rethrown wrapped before saveConfiguration runs, so nothing from
                        // this request is saved.
                        com.cydevia.alm.oslc.internal.configuration.FriendServerConfiguration newFriendServerConfiguration = new com.cydevia.alm.oslc.internal.configuration.FriendServerConfiguration(friendServerConfig.getName(), new URI(friendServerConfig.getRootServicesUrl()), friendServerConfig
                                .getConsumerKey(), friendServerConfig.getoAuthSecret());
                        for(ServiceProviderConfiguration serviceProviderConfig : friendServerConfig.getServiceProvidersList())
                        {
                            // Copies the domains into a fresh list; a provider with null domains
                            // gets an empty list.
                            List<String> domains = new ArrayList<String>();
                            if(serviceProviderConfig.getDomains() != null)
                            {
                                for(String domain : com.cydevia.core.util.ObjectUtils.notNull(serviceProviderConfig.getDomains()))
                                {
                                    domains.add(domain);
                                }
                            }
                            // Each provider is tied to its friend server by the new
                            // configuration's name.
                            newFriendServerConfiguration.getServiceProvidersConfigurations().add(new com.cydevia.alm.oslc.internal.configuration.ServiceProviderConfiguration(newFriendServerConfiguration.getName(), serviceProviderConfig.getTitle(), new URI(serviceProviderConfig.getServicesUri()), domains));
                        }
                        existsOslcConfiguration.getFriendServersConfigurations().add(newFriendServerConfiguration);
                    }
                }
            }
            catch(URISyntaxException e)
            {
                throw new RuntimeException(e);
            }
            // Reached only when both passes finished without an exception.
            transaction.oslc().saveConfiguration(existsOslcConfiguration);
        }
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * Set on the grid through ensureDebugId, so the grid can be found by this fixed id.
     */
    @NotNull
    public static final String friendsServersGrid_DEBUG_ID = "OslcFriendsAdministrationPageUiProxy_friendsServersGrid_DEBUG_ID";

    /**
     * Client copy of the configurations; grid row i+1 shows entry i. loadConfigurations replaces
     * it wholesale.
     */
    @NotNull
    private StrictList<FriendServerConfiguration> friendServerConfigurations = new StrictListImpl<FriendServerConfiguration>();
    
    /**
     * Not serialized; created lazily by getUiProxy.
     */
    @Nullable
    private transient View view;

    /**
     * Needs the view, so getUiProxy must have run first; otherwise getView throws
     * IllegalStateException.
     */
    public void initialize()
    {
        getView().loadConfigurations(new ICallback<Void>()
        {
            
            @Override
            public void callback(Void arg)
            {
                getView().refreshView();
            }
        });
    }

    /**
     * The view is built once, with the first context. Later calls return the same content whatever
     * context they pass.
     */
    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context)
    {
        if(view == null)
        {
            view = new View(context);
        }
        return getView().content;
    }

    private @NotNull View getView()
    {
        if(view == null)
        {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return ObjectUtils.notNull(view);
    }
    
    /**
     * Inner class, so its handlers read and change the outer friendServerConfigurations directly.
     */
    private class View
    {
        @NotNull
        private SharedRpcAwarePanel content;
        
        @NotNull
        private SharedGrid friendsServersGrid;
        
        @NotNull
        private UiContext uiContext;
        
        @NotNull
        private OslcActionButtonFactory actionButtonFactory;
        
        @SuppressWarnings("synthetic-access")
        public View(@NotNull final UiContext uiContext)
        {
            this.uiContext = uiContext;
            // This RPC-aware panel is also the widget passed to the load callback.
            content = uiContext.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White).addStyleName("cydevia-oslc-main-content");
            SharedPanel panel = uiContext.create().composite().verticalPanel().addStyleName("cydevia-oslc-main-panel");
            content.setContent(panel);
            friendsServersGrid = 
                    uiContext.create().composite().grid().ensureDebugId(friendsServersGrid_DEBUG_ID).addStyleName("cydevia-oslc-table");
            
            SharedPanel oslcFriendsHeader =
                    uiContext.create()
                            .composite()
                            .horizontalPanel()
                            .addStyleName("cydevia-oslc-header")
                            .add(uiContext.create()
                                    .simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends")));
            
            
            SharedPanel infoMessagePanel = 
                    uiContext.create().composite()
                    .horizontalPanel().addStyleName("cydevia-oslc-infomessage")
                    .add(uiContext.create().composite()
                            .horizontalPanel()
                            .add(uiContext.create().simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.infoMessage"))));
            
            SharedPanel friendsServersHeader = 
                    uiContext.create().composite()
                    .horizontalPanel().addStyleName("cydevia-oslc-subheader")
                    .add(uiContext.create().simple()
                            .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.connectionsLabel")));
            
            
            // The order of these adds fixes the vertical order: title, info message, connections
            // heading, then the grid.
            panel.add(oslcFriendsHeader);
            panel.add(infoMessagePanel);
            panel.add(friendsServersHeader);
            panel.add(friendsServersGrid);
            
            actionButtonFactory = new OslcActionButtonFactory(uiContext);
        }
        
        private void refreshView()
        {
            refreshFriendsServerView();
        }

        @SuppressWarnings("synthetic-access")
        private void refreshFriendsServerView()
        {
            // The grid gets one header row, one row per configuration and a final row for the add
            // button, four columns wide. Three configurations give five rows, with the button in
            // row 4.
            friendsServersGrid.resize(friendServerConfigurations.size() + 2, 4);
            friendsServersGrid.getCell(0, 0)
                    .addStyleName("cydevia-oslc-table-header")
                            .setWidget(uiContext.create().simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.nameLabel")));
            friendsServersGrid.getCell(0, 1)
                    .addStyleName("cydevia-oslc-table-header")
                            .setWidget(uiContext.create().simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.uriLabel")));
            friendsServersGrid.getCell(0, 2)
                    .addStyleName("cydevia-oslc-table-header")
                            .setWidget(uiContext.create().simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.consumerKeyLabel")));
            friendsServersGrid.getCell(0, 3)
                    .addStyleName("cydevia-oslc-table-header")
                            .setWidget(uiContext.create().simple()
                                    .label(uiContext.localization().getString("navigation.topic.administration.oslc.friends.table.actionsLabel")));
            
            /* all rows */
            for(int i = 0; i < friendServerConfigurations.size(); i++)
            {
                // Captures the position for the delete handler. Removing by this index stays
                // correct because the grid is rebuilt right after every change, so each row's
                // handler matches the current list.
                final int index = i;
                final FriendServerConfiguration friendServerConfiguration = friendServerConfigurations.get(index);
                friendsServersGrid.getCell(i+1, 0).setWidget(uiContext.create().simple().label(friendServerConfiguration.getName()));
                friendsServersGrid.getCell(i+1, 1).setWidget(uiContext.create().simple().label(friendServerConfiguration.getRootServicesUrl()));
                friendsServersGrid.getCell(i+1, 2).setWidget(uiContext.create().simple().label(friendServerConfiguration.getConsumerKey()));
                SharedButton deleteFirendServerButton = 
                        actionButtonFactory.createButton("icon-trash", 
                                uiContext.localization().getString("navigation.topic.administration.oslc.deleteFriendServerButtonLabel"),
                                new SharedEventHandler(){
                            @Override
                            public void handle(@Nullable SharedEvent event)
                            {
                                // Nothing changes unless the user confirms.
                                if(JSSharedUtil.confirm(Localization.getString("navigation.topic.administration.oslc.friends.deleteConfirmation"),true))
                                {
                                    // The list is changed locally first. The whole list is then
                                    // saved asynchronously, and the grid is redrawn without
                                    // waiting for the save result.
                                    friendServerConfigurations.remove(index);
                                    saveConfigurations();
                                    refreshView();
                                }
                            }
                        });
                friendsServersGrid.getCell(i+1, 3).setWidget(deleteFirendServerButton);
            }
            
            /* add configuration button row */
            SharedButton addFriendServerButton =
                    actionButtonFactory.createButton("icon-plus-sign",
                            uiContext.localization().getString("navigation.topic.administration.oslc.addFriendServerButtonLabel"),
                            new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event)
                        {
                            handleAddNewFriendServerConfiguration();
                        }
                    });
            // The grid may have shrunk, so the last row can still hold a deleted row's labels.
            // With three configurations, rows 1 to 3 hold data; after one delete, row 3 becomes
            // the button row. Clearing the first three cells removes those stale labels.
            friendsServersGrid.getCell(friendsServersGrid.getRowCount() - 1, 0).setWidget(null);
            friendsServersGrid.getCell(friendsServersGrid.getRowCount() - 1, 1).setWidget(null);
            friendsServersGrid.getCell(friendsServersGrid.getRowCount() - 1, 2).setWidget(null);
            friendsServersGrid.getCell(friendsServersGrid.getRowCount() - 1, 3).setWidget(addFriendServerButton);
        }
        
        @SuppressWarnings("synthetic-access")
        private void handleAddNewFriendServerConfiguration()
        {
            // The dialog is shown over this panel and calls back with the new configuration to
            // add.
            AddFriendServerDialog.show(uiContext, getView().content, new ICallback<FriendServerConfiguration>(){

                @Override
                public void callback(FriendServerConfiguration newFriendServerConfiguration)
                {
                    // Appended at the end without checking for a URL already in the list; on the
                    // server the creates pass adds nothing for a URL that is already stored.
                    friendServerConfigurations.add(newFriendServerConfiguration);
                    saveConfigurations();
                    refreshView();
                }
            });
        }
        
        @SuppressWarnings("synthetic-access")
        private void loadConfigurations(@NotNull final ICallback<Void> callback)
        {
            // The request is filled on the server, and its configurations come back in the result.
            uiContext.service().universalService().initialize(new LoadFriendsServersConfiguration(),
                    new RPCWidgetCallback<LoadFriendsServersConfiguration>(null, content, true){

                        @Override
                        public void callback(LoadFriendsServersConfiguration result)
                        {
                            // Replaces the local list, dropping any earlier local edits, before
                            // the caller's callback redraws the grid.
                            friendServerConfigurations = result.getFriendServerConfigurations();
                            callback.callback(null);
                        }});
            
        }
        
        @SuppressWarnings("synthetic-access")
        private void saveConfigurations()
        {   
            // Sends the whole current list. The callback ignores the result, because the grid
            // already shows the edited list.
            uiContext.service().universalService().persist(new SaveConfigurationsRequest(friendServerConfigurations), new RPCExtendedCallback<SaveConfigurationsRequest>(){

                @Override
                public void callback(SaveConfigurationsRequest result)
                {   
                    /* do nothing */
                }});
        }
    }
}
