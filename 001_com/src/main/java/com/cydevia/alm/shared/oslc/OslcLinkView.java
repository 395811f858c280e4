/*
 * Builds the widget for one OslcLink inside a single panel, and each render replaces that panel's
 * content. Once the link's compact resource is loaded, update shows a titled link with an icon and
 * a hover preview. Before that, it shows the plain label link with any error, followed by either a
 * login panel or a friend-server configuration link. setInProgress shows a progress icon while
 * loading. All of these act only while the panel is still attached. The login panel is built once
 * in the constructor and reused on each label render; its button starts an authorized load through
 * the OslcLink.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.oslc.model.OslcCompactResource;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcLinkView {

    @NotNull
    private SharedSimplePanel panel;
    @NotNull
    private OslcPreviewPopup oslcPreviewPopup;
    @NotNull
    private SharedPanel loginPanel;
    @NotNull
    private UiContext context;
    @NotNull
    private OslcLink oslcLink;
    @NotNull
    private RPCCallback loginCallback;

    /**
     * The login panel is built here, so its hint text uses the server name taken from the link URI
     * at construction time.
     */
    public OslcLinkView(@NotNull UiContext context, @NotNull OslcPreviewPopup oslcPreviewPopup, @NotNull OslcLink oslcLink, @NotNull RPCCallback loginCallback) {
        this.context = context;
        this.panel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-TableDataRow");
        this.oslcPreviewPopup = oslcPreviewPopup;
        this.oslcLink = oslcLink;
        this.loginCallback = loginCallback;
        this.loginPanel = context.create().composite().horizontalPanel();
        initializeLoginPanel();
    }

    /**
     * The choice between preview and label depends only on whether the link holds a loaded
     * resource; an error alone does not stop the preview from showing.
     */
    public void update() {
        if (panel.isStillAttached()) {
            OslcCompactResource oslcCompactResource = oslcLink.getResource();
            if (oslcCompactResource != null) {
                renderPreview();
            } else {
                renderLabel();
            }
        }
    }

    /**
     * Uses the link's own label as the anchor text, since the resource title is not known yet.
     */
    public void setInProgress() {
        if (panel.isStillAttached()) {
            SharedPanel horizontalPanel = context.create().composite().horizontalPanel();
            horizontalPanel.add(getImageWidget("/cydevia/ria/images/progress.gif"));
            horizontalPanel.add(getLabelLinkWidget());
            panel.setContent(horizontalPanel);
        }
    }

    @NotNull
    public SharedSimplePanel getPanel() {
        return panel;
    }

    /**
     * Checks the resource again, so a call with nothing loaded leaves the current content in
     * place. The icon is added only when the resource has an icon URL.
     */
    private void renderPreview() {
        OslcCompactResource oslcCompactResource = oslcLink.getResource();
        if (oslcCompactResource != null) {
            SharedPanel horizontalPanel = context.create().composite().horizontalPanel().verticalAlignment().middle();
            String iconUrl = oslcCompactResource.getIconUrl();
            if (iconUrl != null) {
                SharedImage icon = context.create().simple().image(iconUrl);
                icon.setStylePrimaryName("cydevia-oslc-icon");
                horizontalPanel.add(icon);
            }
            SharedAnchor link = context.create().simple().anchor(oslcLink.getUri());
            link.setText(oslcCompactResource.getTitle());
            link.setTarget("_blank");
            // Reads the resource again at hover time and passes the cursor's client coordinates to
            // the shared popup, which places itself relative to them.
            link.addMouseOverListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    OslcCompactResource oslcCompactResource = oslcLink.getResource();
                    if (event != null && oslcCompactResource != null) {
                        oslcPreviewPopup.displayPopup(((ClientEvent) event).getNativeEvent().getClientX(), ((ClientEvent) event).getNativeEvent().getClientY(), oslcCompactResource);
                    }
                }
            });
            // Leaving the link only schedules the popup's delayed close, so the pointer can move
            // onto the popup, which cancels that timer.
            link.addMouseOutListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (event != null) {
                        oslcPreviewPopup.scheduleCloseTimer();
                    }
                }
            });
            horizontalPanel.add(link);
            panel.setContent(horizontalPanel);
        }
    }

    @NotNull
    private SharedImage getImageWidget(@NotNull String url) {
        SharedImage progress = context.create().simple().image(url);
        progress.setStylePrimaryName("cydevia-oslc-icon");
        return progress;
    }

    @NotNull
    private SharedAnchor getLabelLinkWidget() {
        SharedAnchor link = context.create().simple().anchor(oslcLink.getUri());
        link.setText(oslcLink.getLabel());
        link.setTarget("_blank");
        return link;
    }

    /**
     * Row order: link icon, label link, the optional error text with its prefix removed, then
     * either the login panel or the configuration widgets, chosen by the friend-server flag.
     */
    private void renderLabel() {
        SharedPanel horizontalPanel = context.create().composite().horizontalPanel();
        horizontalPanel.add(getImageWidget("/cydevia/ria/images/world_link.png"));
        horizontalPanel.add(getLabelLinkWidget());
        if (oslcLink.getError() != null) {
            SharedLabel errorLabel = context.create().simple().label(oslcLink.getErrorWithoutPrefix());
            errorLabel.setStylePrimaryName("cydevia-oslc-label-critical");
            horizontalPanel.add(errorLabel);
        }
            if (oslcLink.friendServerExists()) {
                horizontalPanel.add(loginPanel);
            } else {
                addConfigureFriendWidgets(horizontalPanel);
            }
        panel.setContent(horizontalPanel);
    }

    /**
     * Clicking login calls initializeCompact with the authorization popup enabled and passes on
     * loginCallback, which receives null after a successful load.
     */
    private void initializeLoginPanel() {
        SharedButton loginButton = context.create().button().tableBased().setStylePrimaryName("cydevia-LinkDialog-urlNextButton");
        loginButton.setLabel(context.localization().getString("oslc.login.button.label"));
        loginButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (event != null) {
                    oslcLink.initializeCompact(context, true, loginCallback);
                }
            }
        });

        SharedLabel loginLabel = context.create().simple().label(context.localization().getString("oslc.login.message", new String[]{oslcLink.getServer()}));
        loginLabel.setStylePrimaryName("cydevia-oslc-link-login-hint");
        loginPanel.add(loginButton);
        loginPanel.add(loginLabel);
    }

    /**
     * Adds an anchor to the OSLC friends administration route, followed by a warning label; both
     * use localized text.
     */
    private void addConfigureFriendWidgets(@NotNull SharedPanel horizontalPanel) {
        SharedAnchor configServerLink = context.create().simple().anchor("#/administration/oslc/friends");
        configServerLink.setText(context.localization().getString("oslc.configure.friend.link"));
        configServerLink.setStylePrimaryName("cydevia-oslc-config-friend");
        horizontalPanel.add(configServerLink);

        SharedLabel configServerLabel = context.create().simple().label(context.localization().getString("oslc.configure.friend.label"));
        configServerLabel.setStylePrimaryName("cydevia-oslc-label-critical");
        horizontalPanel.add(configServerLabel);
    }
}
