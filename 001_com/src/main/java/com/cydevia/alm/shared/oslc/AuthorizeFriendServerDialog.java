/*
 * Shows a friend server's consumer-key approval page inside a frame in a dialog. show() opens the
 * dialog and sends a ConsumerKeyApprovalUrlRequest, whose server-side initialize reads the
 * approval URL from the friend's root services configuration. On success the client builds a panel
 * with an explanatory label and the frame, loads the approval URL with the friend's consumer key
 * attached, and enables the Close button. If the request fails, the dialog closes. The callback
 * receives null from close(), which both the Close button and the dialog's close handler call;
 * getUiProxy must be called before show.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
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
import com.cydevia.alm.shared.widget.composite.SharedFrame;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The friend configuration, the approval URL and the callback live on the outer object, and the
 * widgets live in the transient View.
 */
public class AuthorizeFriendServerDialog implements HasUiProxy {
        private static final long serialVersionUID = 1;
                
        private FriendServerConfiguration friendServerConfiguration;
        /**
         * Filled from the server reply in requestConsumerKey; it is null before that reply, or
         * when the root services configuration has none.
         */
        @Nullable
        private String consumerKeyApprovalUrl;
        /**
         * Always invoked with null, from close().
         */
        private ICallback callback;
        
        @Nullable
        private transient View view;
        
        /**
         * Built on the client with one friend configuration. Its initialize runs on the server and
         * stores the consumer approval URL for the client callback to read.
         */
        static public class ConsumerKeyApprovalUrlRequest implements CanBeInitializedOnServer {
                
                private FriendServerConfiguration friendServerConfiguration;
                private @Nullable String consumerKeyApprovalUrl;

                @SuppressWarnings("unused")
                private ConsumerKeyApprovalUrlRequest() {
                        // only for serialization
                }
                
                public ConsumerKeyApprovalUrlRequest(@NotNull FriendServerConfiguration friendServerConfiguration) {
                        this.friendServerConfiguration = friendServerConfiguration;
                }
                
                /**
                 * Any failure, including a malformed root services URL, is rethrown as a
                 * RuntimeException with a fixed message.
                 */
                @Override
                @GwtIncompatible
                public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
                        try {
                                consumerKeyApprovalUrl = transaction.oslc().getRootServicesConfiguration(new URI(friendServerConfiguration.getRootServicesUrl())).getConsumerApprovalUrl();
                        } catch(Exception ex) {
                                throw new RuntimeException("Unable to request consumer key url", ex);
                        }
                }
                
                public @Nullable String getConsumerKeyApprovalUrl() {
                        return consumerKeyApprovalUrl;
                }
                                
        }
        
        /**
         * Unlike the other dialog, there is no separate initialize step, because show itself
         * starts the server request.
         */
        public static @NotNull AuthorizeFriendServerDialog show(@NotNull UiContext context, @Nullable SharedWidget<?> referenceWidget, @NotNull FriendServerConfiguration friendServerConfiguration, @NotNull ICallback<Void> callback) {
                AuthorizeFriendServerDialog result = new AuthorizeFriendServerDialog(friendServerConfiguration, callback);
                result.getUiProxy(context);
                result.show(referenceWidget);
                return result;
        }
        
        public AuthorizeFriendServerDialog() {
                // for serialization
        }
        
        public AuthorizeFriendServerDialog(@NotNull FriendServerConfiguration friendServerConfiguration, @NotNull ICallback<Void> callback) {
                this.friendServerConfiguration = friendServerConfiguration;
                this.callback = callback;
        }

        /**
         * Returns the content panel, not the dialog, and creates the View only on the first call.
         */
        @Override
        public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
                if(view == null) {
                        view = new View(context);
                }
                return getView().content;
        }
        
        /**
         * The dialog is shown before the request, so the RPC callback bound to the content panel
         * has a visible target. The label, the frame and the Close button's enabled state are set
         * only after the reply arrives.
         */
        public void show(@Nullable SharedWidget<?> referenceWidget) {
                getView().dialog.show(referenceWidget);
                requestConsumerKey(new ICallback<Void>() {
                        
                        @Override
                        public void callback(@SuppressWarnings("unused") Void arg) {
                                getView().createContent();
                                authorizeConsumerKey();                                
                        }
                        
                });
        }
        
        /**
         * On error the dialog closes and false is returned from handleError. On success the URL is
         * stored before the continuation runs, because authorizeConsumerKey reads it.
         */
        private void requestConsumerKey(@NotNull final ICallback<Void> callback) {
                getView().uiContext.service().universalService().initialize(new ConsumerKeyApprovalUrlRequest(friendServerConfiguration), new RPCWidgetCallback<ConsumerKeyApprovalUrlRequest>(null, getView().content, true) {

                                @Override
                                public boolean handleError(Throwable caught) {
                                        getView().dialog.close();
                                        return false;
                                };
                                @Override
                                public void callback(ConsumerKeyApprovalUrlRequest result) {
                                        consumerKeyApprovalUrl = result.getConsumerKeyApprovalUrl();
                                        callback.callback(null);
                                }
                                
                });
        }
        
        /**
         * Builds the frame URL by plain concatenation, for example approval URL "<approvalUrl>"
         * and key "<key>" give "<approvalUrl>?key=<key>". The Close button is enabled only after
         * the frame has been given its URL.
         */
        private void authorizeConsumerKey() {
                getView().loadIFrameContent(consumerKeyApprovalUrl + "?key=" + friendServerConfiguration.getConsumerKey());
                getView().closeButton.setEnabled(true);
        }
        
        /**
         * Passes null to the caller's callback.
         */
        private void close() {
                callback.callback(null);
        }
        
        /**
         * Throws IllegalStateException until getUiProxy has created the View.
         */
        private @NotNull View getView() {
                if(view == null) {
                        throw new IllegalStateException("Call getUiProxy first.");
                }
                return ObjectUtils.notNull(view);
        }
        
        private class View {
                @NotNull
                private UiContext uiContext;
                @NotNull
                private SharedDialog dialog;
                @NotNull
                private SharedRpcAwarePanel content;
                @NotNull
                private SharedFrame frame;
                @NotNull
                private SharedButton closeButton;
                
                /**
                 * The dialog's close handler runs close(). The frame starts on about:blank, 320
                 * high and hidden. The Close button starts disabled and, when clicked, closes the
                 * dialog before calling close().
                 */
                protected View(@NotNull UiContext context) {
                        uiContext = context;                        
                        dialog = uiContext.create().composite().dialog()
                                        .title(uiContext.localization().getString("navigation.topic.administration.oslc.friends.authorizeFriendDialogTitle"))
                                        .setWidth(670).setCloseHandler(new SharedEventHandler() {                                        
                                                @Override
                                                public void handle(@Nullable SharedEvent event) {
                                                        close();
                                                }
                                        });
                        content = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setStyleProperty("width", "100%");
                        dialog.setContent(content);
                        frame =  uiContext.create().composite().frame("about:blank").addStyleName("cydevia-oslc-friend-authorize-iframe");
                        frame.setHeight(320);
                        frame.setVisible(false);
                        closeButton = dialog.addButton(uiContext.localization().getString("definition.close"), false).setEnabled(false).addClickHandler(new SharedEventHandler() {                                
                                @Override
                                public void handle(@Nullable SharedEvent event) {
                                        dialog.close();
                                        close();
                                }
                        });;
                }
                                
                
                /**
                 * The localized label text takes the friend's consumer key and name as arguments.
                 * Setting the panel replaces whatever the content panel showed while the request
                 * was loading.
                 */
                public void createContent() {                        
                        final SharedPanel panel = uiContext.create().composite().verticalPanel().setStyleProperty("width", "100%");
                        panel.add(uiContext.create().simple().htmlLabel(uiContext.localization().getString("navigation.topic.administration.oslc.friends.authorizeFriend.label", friendServerConfiguration.getConsumerKey(), friendServerConfiguration.getName())));                                 
                        panel.add(frame);
                        content.setContent(panel);                                                
                }
                
                /**
                 * Makes the hidden frame visible before pointing it at the approval URL.
                 */
                public void loadIFrameContent(@NotNull String url) {
                        frame.setVisible(true);
                        frame.setUrl(url);
                }
        }
}
