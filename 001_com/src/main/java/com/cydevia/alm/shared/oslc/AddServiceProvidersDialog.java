/*
 * Lets a user pick service provider configurations from a friend server and hands the newly chosen
 * ones to a callback. The static show() builds the widget tree through getUiProxy and calls
 * initialize(), which asks the server for the friend server configurations; the reply fills the
 * friend combo. Choosing a friend sends a server request that reads that friend's catalog URLs.
 * The client then wraps those URLs into a ServiceProviderConfigurationsList and passes it through
 * OAuthHelper.initialize, and shows the resulting configurations as checkboxes sorted by title.
 * Configurations in the filtered list appear checked and disabled and are left out of the result,
 * and the Add button is enabled only while at least one other box is checked.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.FriendServerConfiguration;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfigurationsList;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The callback and the filter list live on the outer object, while every widget lives in the
 * transient View, so any method that touches the UI fails until getUiProxy has created that View.
 */
public class AddServiceProvidersDialog implements HasUiProxy {
        
        private static final long serialVersionUID = 1;

        /**
         * Assigned to the friends combo with ensureDebugId in the View constructor, so the combo
         * carries this fixed identifier in the rendered UI.
         */
        public static final String FRIENDS_COMBO_DEBUG_ID = "cydevia-OSLC-add-serviceprovider-combo-id";
        
        /**
         * Invoked only from handleAdd, with the configurations that were checked and not already
         * added; closing the dialog in any other way never calls it.
         */
        private ICallback<StrictList<ServiceProviderConfiguration>> callback;
        /**
         * Configurations the caller already has. isServiceProviderConfigurationAlreadyAdded
         * matches against it with contains, so matching relies on the equals of
         * ServiceProviderConfiguration; null means nothing counts as already added.
         */
        @Nullable
        private StrictList<ServiceProviderConfiguration> filteredServiceProviderConfigurations;
        
        /**
         * Created lazily by getUiProxy and kept for the life of this object; getView throws while
         * it is still null.
         */
        @Nullable
        private transient View view;
        
        /**
         * Built on the client with one friend configuration and sent through
         * universalService().initialize. The server-side initialize then fills in the catalog
         * URLs, and the client callback reads them from the returned instance.
         */
        public static class GetServiceProvidersCatalogUrlRequest implements CanBeInitializedOnServer {
                
                private FriendServerConfiguration friendServerConfiguration;
                @Nullable
                private StrictList<String> serviceProvidersCatalogUrl;
                
                @SuppressWarnings("unused")
                private GetServiceProvidersCatalogUrlRequest() {
                        // only for serialization
                }
                
                public GetServiceProvidersCatalogUrlRequest(@NotNull FriendServerConfiguration friendServerConfiguration) {
                        this.friendServerConfiguration = friendServerConfiguration;
                }
                /**
                 * Parses the friend's root services URL into a URI, looks up that root services
                 * configuration through the transaction and copies its catalog URLs into a
                 * StrictListImpl. Any exception, including a malformed URL, is rethrown as a
                 * RuntimeException, so the request fails as a whole instead of returning a
                 * half-filled object.
                 */
                @SuppressWarnings("null")
                @Override
                @GwtIncompatible
                public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
                        try {
                                final Collection<String> list = transaction.oslc().getRootServicesConfiguration(new URI(friendServerConfiguration.getRootServicesUrl())).getCatalogUrls();
                                serviceProvidersCatalogUrl = new StrictListImpl<String>(list);
                        } catch(Exception ex) {
                                throw new RuntimeException(ex);
                        }
                }
                
                /**
                 * Stays null unless the server-side initialize completed; the client callback
                 * checks for null before using it.
                 */
                @Nullable
                public StrictList<String> getServiceProvidersCatalogUrl() {
                        return serviceProvidersCatalogUrl;
                }
                                
        }
        
        /**
         * The order matters. getUiProxy must run first because initialize and show both go through
         * getView, which throws otherwise. initialize only starts an asynchronous load, so the
         * dialog may be shown before the friend list arrives.
         */
        public static @NotNull AddServiceProvidersDialog show(@NotNull UiContext context, @Nullable SharedWidget<?> referenceWidget, @Nullable StrictList<ServiceProviderConfiguration> filteredServiceProviderConfigurations, @NotNull ICallback<StrictList<ServiceProviderConfiguration>> callback) {
                AddServiceProvidersDialog result = new AddServiceProvidersDialog(filteredServiceProviderConfigurations, callback);
                result.getUiProxy(context);
                result.initialize();
                result.show(referenceWidget);
                return result;
        }
        
        @SuppressWarnings("unused")
        private AddServiceProvidersDialog() {
                // for serialization
        }
        
        /**
         * Only stores the arguments; no widgets exist until getUiProxy is called.
         */
        public AddServiceProvidersDialog(@Nullable StrictList<ServiceProviderConfiguration> filteredServiceProviderConfigurations, @NotNull ICallback<StrictList<ServiceProviderConfiguration>> callback) {
                this.filteredServiceProviderConfigurations = filteredServiceProviderConfigurations;
                this.callback = callback;
        }
        
        /**
         * Requests the friend server configurations and fills the dialog content from the reply.
         * The RPCWidgetCallback is tied to the content panel, and createContent runs only on a
         * successful reply, so on failure the combo stays empty.
         */
        public void initialize() {
                getView().uiContext.service().universalService().initialize(new LoadFriendsServersConfiguration(), new RPCWidgetCallback<LoadFriendsServersConfiguration>(null, getView().content, true) {

                                @Override
                                public void callback(LoadFriendsServersConfiguration result) {
                                        getView().createContent(result.getFriendServerConfigurations());
                                }
                                
                });
        }
        
        /**
         * Creates the View only on the first call. Later calls return the same dialog and ignore
         * the context they are given.
         */
        @Override
        public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
                if(view == null) {
                        view = new View(context);
                }
                return getView().dialog;
        }
        
        public void show(@Nullable SharedWidget<?> referenceWidget) {
                getView().dialog.show(referenceWidget);
        }
        
        /**
         * Central guard for every UI access. It turns a missing getUiProxy call into an
         * IllegalStateException instead of a null dereference.
         */
        private @NotNull View getView() {
                if(view == null) {
                        throw new IllegalStateException("Call getUiProxy first.");
                }
                return ObjectUtils.notNull(view);
        }
        
        /**
         * A non-static inner class, so its handlers can read the outer callback and filter list
         * directly.
         */
        private class View {
                @NotNull
                private UiContext uiContext;
                @NotNull
                private SharedDialog dialog;
                @NotNull
                private SharedRpcAwarePanel content;
                @NotNull
                private SharedRpcAwarePanel serviceProvidersContent;
                @NotNull
                private SharedButton addButton;
                @NotNull
                private SharedCombo<FriendComboSelactableItem> friendsCombo;
                /**
                 * Replaced by initServiceProvidersViewContent when a new friend is chosen, so code
                 * must always read it through this field and never keep an old reference.
                 */
                @NotNull
                private SharedListBox<ServiceProviderListBoxItem> serviceProvidersListBox;
                
                protected View(@NotNull UiContext context) {
                        uiContext = context;
                        content = uiContext.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setStyleProperty("width", "100%");
                        // A separate RPC-aware panel for the provider list, so the catalog
                        // request's callback is bound to this area alone and not to the whole
                        // dialog content.
                        serviceProvidersContent = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).addStyleName("cydevia-oslc-serviceProviders_panel");
                        dialog = uiContext.create().composite().dialog()
                                        .title(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.addServiceProvidersDialogTitle"))
                                        .setWidth(500)
                                        .setHeight(300);
                        dialog.setContent(content);                        
                        friendsCombo = uiContext.create().input().combo().addStyleName("cydevia-oslc-friendsCombo").setPrompt(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.friendComboPrompt"));
                        friendsCombo.ensureDebugId(FRIENDS_COMBO_DEBUG_ID);
                        serviceProvidersListBox = createServiceProvidersListbox();
                        // Clicking Add runs handleAdd. The button starts disabled (see below) and
                        // only validate enables it again.
                        addButton = dialog .addButton(uiContext.localization().getString("definition.add"), false)
                                        .addClickHandler(new SharedEventHandler() {                                                        
                                                        @Override
                                                        public void handle(@Nullable SharedEvent event) {
                                                                handleAdd();                                                        
                                                        }
                                                        
                                        });;
                        dialog.addButton(uiContext.localization().getString("definition.cancel"), true);
                        addButton.setEnabled(false);
                        
                }
                
                private @NotNull SharedListBox<ServiceProviderListBoxItem> createServiceProvidersListbox() {
                        return uiContext.create().listBox().plain();
                }
                        
                /**
                 * Runs on every checkbox click. Already-added items are checked but filtered out
                 * by getSelectedServiceProvidersList, so a list of only already-added providers
                 * keeps Add disabled.
                 */
                private void validate() {
                        addButton.setEnabled(!getSelectedServiceProvidersList().isEmpty());
                }
                
                /**
                 * Closes the dialog first, then passes the selection to the outer callback.
                 */
                private void handleAdd() {                        
                        getView().dialog.close();
                        callback.callback(getSelectedServiceProvidersList());                        
                }
                
                /**
                 * Collects only items that are checked and not already added. An item whose
                 * checkbox was never built reports unchecked, so it is skipped as well.
                 */
                private @NotNull StrictList<ServiceProviderConfiguration> getSelectedServiceProvidersList() {
                        StrictList<ServiceProviderConfiguration> result = new StrictListImpl<ServiceProviderConfiguration>();
                        for(ServiceProviderListBoxItem listBoxItem : serviceProvidersListBox.getItems()) {
                                if(listBoxItem.isChecked() && !listBoxItem.isAlreadyAdded()) {
                                        result.add(listBoxItem.getServiceProviderConfiguration());
                                }
                        }
                        return result;
                }
                
                /**
                 * Disables Add and clears the provider area before anything else, so a stale list
                 * or selection never outlives a friend change. A null selection stops here and
                 * leaves an empty list.
                 */
                private void handleFriendsComboSelectionChanged() {
                        addButton.setEnabled(false);
                        initServiceProvidersViewContent();
                        final FriendComboSelactableItem selected = friendsCombo.getSelectedItem();
                        if(selected == null) {
                                return;
                        }
                        final FriendServerConfiguration friendServerConfiguration = selected.getFriendServerConfiguration();
                        uiContext.service().universalService().initialize(new GetServiceProvidersCatalogUrlRequest(friendServerConfiguration), new RPCWidgetCallback<GetServiceProvidersCatalogUrlRequest>(null, serviceProvidersContent, true) {

                                @SuppressWarnings("null")
                                @Override
                                public void callback(GetServiceProvidersCatalogUrlRequest result) {
                                        StrictList<String> catalogUrlList = result.getServiceProvidersCatalogUrl();
                                        // A null URL list means the server-side step did not fill
                                        // it. Nothing is rendered, and the empty list box set up
                                        // earlier stays in place.
                                        if(catalogUrlList != null) {
                                                serviceProvidersContent.showProgress();
                                                final ServiceProviderConfigurationsList serviceProviderConfigurationsList = new ServiceProviderConfigurationsList(friendServerConfiguration.getName(),
                                                                friendServerConfiguration.getRootServicesUrl(), catalogUrlList);
                                                // The catalog URLs, together with the friend's name
                                                // and root services URL, go through
                                                // OAuthHelper.initialize. The progress indicator
                                                // shown just before is hidden on both the error path
                                                // and the success path.
                                                OAuthHelper.initialize(uiContext, serviceProviderConfigurationsList, true, new RPCCallback<ServiceProviderConfigurationsList>() {                                                                                                        
                                                                        
                                                                        @Override
                                                                        public boolean handleError(Throwable caught) {
                                                                                serviceProvidersContent.hideProgress();
                                                                                return false;
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void callback(ServiceProviderConfigurationsList result) {
                                                                                serviceProvidersContent.hideProgress();
                                                                                // Drops replies that arrive after the user has
                                                                                // switched friends. Example: select friend A, then
                                                                                // friend B before A's reply arrives. A's callback
                                                                                // sees that the combo holds B's item, not A's, and
                                                                                // returns, so B's list is not filled with A's
                                                                                // providers. The check compares by identity, which
                                                                                // works because the combo items are created once in
                                                                                // createContent.
                                                                                if(friendsCombo.getSelectedItem() != selected) {
                                                                                        return;
                                                                                }
                                                                                renderServiceProvidersList(result);                                                                                
                                                                        }
                                                        });
                                        }
                                }
                                
                        });

                }
                
                /**
                 * Makes a fresh list box only when the current one has items; an empty one is
                 * reused. Either way it is set again as the content of the provider area.
                 */
                private void initServiceProvidersViewContent() {
                        if(!serviceProvidersListBox.getItems().isEmpty()) {
                                serviceProvidersListBox = createServiceProvidersListbox();
                        }
                        serviceProvidersContent.setContent(serviceProvidersListBox);
                }
                
                /**
                 * Returns false when no filter list was given.
                 */
                private boolean isServiceProviderConfigurationAlreadyAdded(@NotNull ServiceProviderConfiguration serviceProviderConfiguration) {
                        if(filteredServiceProviderConfigurations != null && filteredServiceProviderConfigurations.contains(serviceProviderConfiguration)) {
                                return true;
                        }
                        return false;
                }
                
                /**
                 * Adds one checkbox item per configuration in title order, each flagged as already
                 * added or not. A null configuration list renders nothing.
                 */
                private void renderServiceProvidersList(@NotNull ServiceProviderConfigurationsList serviceProviderConfigurationsList) {
                        final StrictList<ServiceProviderConfiguration> list = getSortedServiceProviderConfigurations(serviceProviderConfigurationsList);
                        if(list != null) {
                                for (ServiceProviderConfiguration serviceProviderConfiguration : list) {
                                        serviceProvidersListBox.addItem(new ServiceProviderListBoxItem(serviceProviderConfiguration, isServiceProviderConfigurationAlreadyAdded(serviceProviderConfiguration)));
                                }
                        }
                }
                
                /**
                 * Sorts the configurations by title with String.compareTo, which is
                 * case-sensitive: "Zeta" sorts before "alpha" because uppercase letters have lower
                 * code points. It returns the list held by the given object, or null if that
                 * object has none.
                 */
                @SuppressWarnings("null")
                private @Nullable StrictList<ServiceProviderConfiguration> getSortedServiceProviderConfigurations(@NotNull ServiceProviderConfigurationsList serviceProviderConfigurationsList) {
                        final StrictList<ServiceProviderConfiguration> result = serviceProviderConfigurationsList.getConfigurations();
                        if(result != null) {
                                Collections.sort(result.asList(), new Comparator<ServiceProviderConfiguration>() {
                                        
                                        @Override
                                        public int compare(ServiceProviderConfiguration o1, ServiceProviderConfiguration o2) {
                                                return o1.getTitle().compareTo(o2.getTitle());
                                        }
                                        
                                });
                        }
                        return result;
                }
                
                /**
                 * Wraps each friend configuration in a combo item, builds a panel of label, combo,
                 * label and provider area, and replaces the loading content with it. The selection
                 * handler is attached here, together with the items.
                 */
                public void createContent(@NotNull StrictList<FriendServerConfiguration> friendServerConfigurations) {
                        final StrictList<FriendComboSelactableItem> friendsComboItems = new StrictListImpl<FriendComboSelactableItem>();
                        for (FriendServerConfiguration friendServerConfiguration : friendServerConfigurations) {
                                friendsComboItems.add(new FriendComboSelactableItem(friendServerConfiguration));
                        }
                        final SharedPanel panel = uiContext.create().composite().verticalPanel().setStyleProperty("width", "100%");
                        panel.add(uiContext.create()
                                        .simple()
                                        .label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.friendLabel") + ":")
                                        .addStyleName("cydevia-oslc-friend-servier-dialog-grid-label"));
                        friendsCombo.setItems(friendsComboItems).addSelectionChangedHandler(new SharedEventHandler() {                        
                                @Override
                                public void handle(@Nullable SharedEvent event) {
                                        handleFriendsComboSelectionChanged();
                                }
                        });
                        panel.add(friendsCombo);                        
                        panel.add(uiContext.create()
                                        .simple()
                                        .label(uiContext.localization().getString("navigation.topic.administration.oslc.serviceProviders.artifactContainerLabel") + ":")
                                        .addStyleName("cydevia-oslc-friend-servier-dialog-grid-label"));                        
                        panel.add(serviceProvidersContent);
                        content.setContent(panel);
                        if(friendsComboItems.size() == 1) {
                                //select single item if there is no other 
                                friendsCombo.select(friendsComboItems.get(0));
                        }
                }
                
                /**
                 * One checkbox row in the provider list. Its checkbox is built only when the list
                 * box asks for the UI proxy, so every state query has to cope with a null
                 * checkbox.
                 */
                public final class ServiceProviderListBoxItem implements ListBoxItem {
                        
                        private static final long serialVersionUID = 1;
                        @NotNull
                        private ServiceProviderConfiguration serviceProviderConfiguration;
                        @Nullable
                        private SharedCheckbox checkbox;
                        private boolean isAlreadyAdded = false;
                        
                        public ServiceProviderListBoxItem(@NotNull ServiceProviderConfiguration serviceProviderConfiguration, boolean isAlreadyAdded) {
                                this.serviceProviderConfiguration = serviceProviderConfiguration;
                                this.isAlreadyAdded = isAlreadyAdded;
                        }

                        /**
                         * Each call builds a new checkbox and overwrites the field, so isChecked
                         * reflects the latest one. Already-added items start checked and disabled
                         * so the user cannot uncheck them, and every click re-runs validate.
                         */
                        @Override
                        public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
                                checkbox = context.create().button().checkbox().setLabel(serviceProviderConfiguration.getTitle())
                                                .addClickHandler(new SharedEventHandler() {                                                        
                                                                @Override
                                                                public void handle(@Nullable SharedEvent event) {
                                                                        validate();                                                        
                                                                }
                                                                
                                                })
                                                .setStylePrimaryName("cydevia-oslc-serviceProviders-dialog");
                                SharedCheckbox result = checkbox;
                                result.setValue(isAlreadyAdded);
                                result.setEnabled(!isAlreadyAdded);
                                return result;
                        }
                        
                        /**
                         * Returns false while no checkbox has been built yet.
                         */
                        public boolean isChecked() {
                                if(checkbox != null && checkbox.getValue()) {
                                        return true;
                                }
                                return false;
                        }

                        public @NotNull ServiceProviderConfiguration getServiceProviderConfiguration() {
                                return serviceProviderConfiguration;
                        }
                        
                        public boolean isAlreadyAdded() {
                                return isAlreadyAdded;
                        }
                        
                }
                
                /**
                 * Combo entry for one friend server: no icon, with the server name used as both
                 * label and tooltip.
                 */
                public final class FriendComboSelactableItem implements SharedItem {

                        private static final long serialVersionUID = 1;
                        @NotNull
                        private FriendServerConfiguration friendServerConfiguration;
                        
                        public FriendComboSelactableItem(FriendServerConfiguration friendServerConfiguration) {
                                this.friendServerConfiguration = friendServerConfiguration;
                        }
                        
                        @Override
                        public @Nullable String getIcon() {                                
                                return null;
                        }

                        @Override
                        public @NotNull String getLabel() {
                                return friendServerConfiguration.getName();
                        }

                        @Override
                        public @Nullable String getTooltip() {
                                return friendServerConfiguration.getName();
                        }
                        
                        public @NotNull FriendServerConfiguration getFriendServerConfiguration() {
                                return friendServerConfiguration;
                        }
                        
                }                
        }

}
