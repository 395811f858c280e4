/*
 * Collects a friend server's name, root services URL and OAuth secret, and registers the server in
 * two steps. The Next button is enabled only while all three trimmed inputs are non-empty. next
 * sends a ConsumerKeyRequest through universalService().initialize, whose server-side initialize
 * resolves the root services, rejects duplicates and obtains a consumer key. On success the dialog
 * closes and AuthorizeFriendServerDialog opens. Only when that dialog calls back is the caller's
 * callback given the finished FriendServerConfiguration. The widgets are built lazily by
 * getUiProxy, which must run before show or next, as the static show does.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.oslc.internal.rootservices.IRootServicesConfiguration;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.FriendServerConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.reina.web.shared.localization.Localization;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddFriendServerDialog implements HasUiProxy {
    private static final long serialVersionUID = 1L;

    /**
     * Each constant is passed to ensureDebugId on the matching input, giving that widget a fixed
     * id it can be found by.
     */
    public static final String nameInput_DEBUG_ID = "AddFriendServerDialog_nameInput_DEBUG_ID";
    public static final String rootServicesUrlInput_DEBUG_ID = "AddFriendServerDialog_rootServicesUrlInput_DEBUG_ID";
    public static final String oAuthSecretInput_DEBUG_ID = "AddFriendServerDialog_oAuthSecretInput_DEBUG_ID";

    /**
     * Receives the FriendServerConfiguration only after the authorization step has completed.
     */
    private ICallback callback;

    /**
     * Transient, so it is excluded from serialization and getView throws until getUiProxy builds
     * it again.
     */
    @Nullable
    private transient View view;
    @Nullable
    private SharedWidget<?> referenceWidget;

    /**
     * Built on the client from the trimmed inputs and sent to the server. There initialize fills
     * in consumerKey and may replace rootServicesUrl, and the populated object is handed to the
     * callback in next.
     */
    public static class ConsumerKeyRequest implements CanBeInitializedOnServer {
        private String friendServerName;
        private String rootServicesUrl;
        private String oAuthSecret;
        @Nullable
        private String consumerKey;

        private ConsumerKeyRequest() {
            // GWT
        }

        public ConsumerKeyRequest(@NotNull String friendServerName, @NotNull String rootServicesUrl, @NotNull String oAuthSecret) {
            this.friendServerName = friendServerName;
            this.rootServicesUrl = rootServicesUrl;
            this.oAuthSecret = oAuthSecret;
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            IRootServicesConfiguration rootServicesConfiguration;
            // A UserFriendlyRuntimeException is rethrown unchanged so its message reaches the
            // user. Any other failure, such as a URISyntaxException from a malformed URL, is
            // wrapped in a message naming the URL.
            try {
                rootServicesConfiguration = transaction.oslc().getRootServicesConfiguration(new URI(rootServicesUrl));
            } catch (UserFriendlyRuntimeException e) {
                throw e;
            } catch (Exception ex) {
                throw new UserFriendlyRuntimeException(Localization.getString("navigation.topic.administration.oslc.friends.openRootServicesUrlErrorMessage", rootServicesUrl), ex);
            }

            // The typed URL is replaced by the one the root services report, so the duplicate
            // check, the key request and the stored configuration all use that form.
            rootServicesUrl = rootServicesConfiguration.getRootServicesURL();

            IOslcConfiguration oslcConfiguration = transaction.oslc().loadConfiguration();
            // Both duplicate checks run before a consumer key is requested, so no key is requested
            // for a server that would be rejected. The URL is checked before the name.
            if (oslcConfiguration.getFriendServerConfigurationByUrl(rootServicesUrl) != null) {
                throw new UserFriendlyRuntimeException(Localization.getString("navigation.topic.administration.oslc.friends.duplicateRootServicesUrlErrorMessage", rootServicesUrl));
            }
            if (oslcConfiguration.getFriendServerConfigurationByName(friendServerName) != null) {
                throw new UserFriendlyRuntimeException(Localization.getString("navigation.topic.administration.oslc.friends.duplicateNameErrorMessage", friendServerName));
            }

            try {
                // Uses the resolved URL and the secret the user entered, with the same error
                // wrapping as the root services lookup.
                consumerKey = transaction.oslc().requestConsumerKey(new URI(rootServicesUrl), oAuthSecret);
            } catch (UserFriendlyRuntimeException e) {
                throw e;
            } catch (Exception ex) {
                throw new UserFriendlyRuntimeException(Localization.getString("navigation.topic.administration.oslc.friends.openRootServicesUrlErrorMessage", rootServicesUrl), ex);
            }
        }

        @NotNull
        public String getConsumerKey() {
            // consumerKey is set only at the end of a successful initialize, so this is meant to
            // be read from the object returned by the server call.
            return ObjectUtils.notNull(consumerKey);
        }
    }

    @NotNull
    public static AddFriendServerDialog show(@NotNull UiContext context, @Nullable SharedWidget<?> referenceWidget, @NotNull ICallback<FriendServerConfiguration> callback) {
        AddFriendServerDialog dialog = new AddFriendServerDialog(callback, referenceWidget);
        dialog.getUiProxy(context);
        dialog.show(referenceWidget);
        return dialog;
    }

    // GWT
    public AddFriendServerDialog() {
    }

    /**
     * The raw ICallback field is typed here, so the callback always expects a
     * FriendServerConfiguration.
     */
    public AddFriendServerDialog(@NotNull ICallback<FriendServerConfiguration> callback, @Nullable SharedWidget<?> referenceWidget) {
        this.callback = callback;
        this.referenceWidget = referenceWidget;
    }

    private void next() {
        // Values are trimmed, the same way validate checks them, so surrounding spaces are neither
        // sent nor counted as content.
        String name = getView().nameInput.getValue().trim();
        String rootServicesUrl = getView().rootServicesUrlInput.getValue().trim();
        String oAuthSecret = getView().oAuthSecretInput.getValue().trim();
        getView().uiContext.service().universalService().initialize(new ConsumerKeyRequest(name, rootServicesUrl, oAuthSecret), new RPCWidgetCallback<ConsumerKeyRequest>(null, getView().content, true) {

            @Override
            public void callback(ConsumerKeyRequest result) {
                getView().dialog.close();

                // The URL comes from the result, possibly normalized by the server. The name and
                // secret are the local values, because they were sent unchanged.
                FriendServerConfiguration friendServerConfiguration = new FriendServerConfiguration(name, result.rootServicesUrl, result.getConsumerKey(), oAuthSecret);

                // The caller's callback is not notified here. It is called only once the
                // authorization dialog reports completion.
                AuthorizeFriendServerDialog.show(
                        getView().uiContext,
                        referenceWidget,
                        friendServerConfiguration,
                        new ICallback<Void>() {

                            @Override
                            public void callback(Void arg) {
                                callback.callback(friendServerConfiguration);
                            }
                        });

            }

        });
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is created once and reused on later calls, so repeated calls return the same
        // dialog and the inputs keep their values.
        if (view == null) {
            view = new View(context);
            view.createContent();
        }

        return getView().dialog;
    }

    public void show(@Nullable SharedWidget<?> referenceWidget) {
        getView().dialog.show(referenceWidget);
    }

    @NotNull
    private View getView() {
        // Guards next and show against being used before getUiProxy has built the widgets.
        if (view == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return ObjectUtils.notNull(view);
    }

    /**
     * A non-static inner class, so its button handler can call the outer next and reach its
     * callback and referenceWidget.
     */
    private class View {

        @NotNull
        private UiContext uiContext;

        @NotNull
        private SharedDialog dialog;
        @NotNull
        private SharedRpcAwarePanel content;
        @NotNull
        private SharedGrid grid;
        @NotNull
        private SharedButton nextButton;

        @NotNull
        private SharedInput nameInput;
        @NotNull
        private SharedInput rootServicesUrlInput;
        @NotNull
        private SharedInput oAuthSecretInput;

        protected View(@NotNull UiContext context) {
            uiContext = context;

            // This panel is also handed to the RPCWidgetCallback in next, tying the server call to
            // this dialog's content area.
            content = uiContext.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setStyleProperty("width", "100%");

            grid = uiContext.create().composite().grid().addStyleName("cydevia-oslc-friend-servier-dialog-grid");

            dialog = uiContext.create().composite().dialog() //
                    .title(uiContext.localization().getString("navigation.topic.administration.oslc.friends.addFriendDialogTitle")) //
                    .setWidth(500) //
                    .setHeight(261);
            content.setContent(grid);
            dialog.setContent(content);

            // One handler is shared by all three inputs, so a change in any of them re-evaluates
            // whether Next may be pressed.
            SharedEventHandler changeHandler = new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    validate();
                }
            };

            nameInput = uiContext.create().input().plain(). //
                    ensureDebugId(nameInput_DEBUG_ID). //
                    setStyleProperty("width", "100%"). //
                    setChangeHandler(changeHandler);

            rootServicesUrlInput = uiContext.create().input().plain(). //
                    ensureDebugId(rootServicesUrlInput_DEBUG_ID). //
                    setStyleProperty("width", "100%").//
                    setChangeHandler(changeHandler);

            // A password input keeps the OAuth secret from being displayed as typed.
            oAuthSecretInput = uiContext.create().input().password(). //
                    ensureDebugId(oAuthSecretInput_DEBUG_ID). //
                    setStyleProperty("width", "100%").//
                    setChangeHandler(changeHandler);

            nextButton = dialog.addButton(uiContext.localization().getString("definition.next"), false) //
                    .addClickHandler(new SharedEventHandler() {

                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            next();
                        }
                    });

            dialog.addButton(uiContext.localization().getString("definition.cancel"), true);

            // Running validate once at construction makes the initial state of Next match the
            // initial input values.
            validate();
        }

        private void validate() {
            // For example, a name of only spaces trims to an empty string and keeps Next disabled
            // even when the URL and secret are filled.
            nextButton.setEnabled(!nameInput.getValue().trim().isEmpty() && //
                    !rootServicesUrlInput.getValue().trim().isEmpty() && //
                    !oAuthSecretInput.getValue().trim().isEmpty());
        }

        /**
         * Called once by getUiProxy right after the constructor. It lays out three rows of label
         * and input, in the order URL, name, secret, and each label carries a red asterisk marking
         * the field as required.
         */
        public void createContent() {
            grid.resize(3, 2);

            grid.getCell(0, 0). //
                    setWidget(uiContext.create().simple().htmlLabel("<font color=\"red\">*</font>" + uiContext.localization().getString("navigation.topic.administration.oslc.friends.uriLabel") + ":")). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-label");
            grid.getCell(0, 1). //
                    setWidget(rootServicesUrlInput). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-input");

            grid.getCell(1, 0). //
                    setWidget(uiContext.create().simple().htmlLabel("<font color=\"red\">*</font>" + uiContext.localization().getString("navigation.topic.administration.oslc.friends.nameLabel") + ":")). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-label");
            grid.getCell(1, 1). //
                    setWidget(nameInput). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-input");

            grid.getCell(2, 0). //
                    setWidget(uiContext.create().simple().htmlLabel("<font color=\"red\">*</font>" + uiContext.localization().getString("navigation.topic.administration.oslc.friends.oAuthSecretLabel") + ":")). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-label");
            grid.getCell(2, 1). //
                    setWidget(oAuthSecretInput). //
                    addStyleName("cydevia-oslc-friend-servier-dialog-grid-input");
        }
    }

}
