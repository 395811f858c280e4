/*
 * Builds a clickable user box: an avatar and the user's name, with a localized My Cydevia caption
 * beneath, all wrapped in an anchor inside a styled container. The provider supplies the avatar,
 * the name and the target URL, and handleUserChange re-reads the first two later. The anchor's
 * href is set at once when the navigation controller already has a portal context, and otherwise
 * from a callback once the context changes. A click handler routes plain clicks through the
 * provider, while the two setSelection methods toggle highlight styles on the whole box or on the
 * name alone.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

/**
 * Box with user information and My Cydevia linkPanel.
 * 
 */
public class UserBox extends SinglePanel
{

    /**
     * Kept so that handleUserChange can re-read the avatar and name after construction.
     */
    private IPortalBaseProvider provider;
    private SinglePanel container;
    private SinglePanel userLabelPanel;
    private Image avatarImage;
    private Label userLabel;

    public UserBox(IPortalBaseProvider provider)
    {
        this.provider = provider;
        setPadding(0, 0, 0, 15);
        container = new SinglePanel();
        HorizontalPanel horizontalLayout = new HorizontalPanel();
        container.setStylePrimaryName("cydevia-UserBox");
        container.addStyleName("cydevia-WhiteShadow");
        horizontalLayout.setWidth("100%");
        avatarImage = new Image(provider.getAvatarImage());
        avatarImage.setStylePrimaryName("avatar");
        avatarImage.addStyleName("cydevia-GrayBoxShadow");
        avatarImage.setPixelSize(50, 50);
        horizontalLayout.add(avatarImage);
        VerticalPanel verticalLayout = new VerticalPanel();
        verticalLayout.setWidth("100%");
        horizontalLayout.add(verticalLayout);
        horizontalLayout.setCellWidth(verticalLayout, "100%");
        horizontalLayout.setCellVerticalAlignment(verticalLayout, HasVerticalAlignment.ALIGN_MIDDLE);
        userLabelPanel = new SinglePanel();
        userLabel = new Label(provider.getUserName());
        userLabelPanel.setWidget(userLabel);
        userLabelPanel.setStylePrimaryName("userLabel");
        verticalLayout.add(userLabelPanel);
        SinglePanel myCydeviaLabel = new SinglePanel();
        myCydeviaLabel.setStylePrimaryName("myCydeviaLabel");
        myCydeviaLabel.setWidget(new Label(Localization.getString("navigation.myCydevia")));
        verticalLayout.add(myCydeviaLabel);
        final Anchor link = new Anchor();
        link.setStylePrimaryName("LinkPanel");
        link.setTarget("_self");
        // Moves the layout's DOM element inside the anchor so the avatar and both labels sit
        // within the link; the layout is not added as a widget child of the anchor.
        link.getElement().appendChild(horizontalLayout.getElement());
        container.setWidget(link);
        setWidget(container);

        // With no context yet the URL cannot be built, so setting the href waits for the
        // controller's context-changed callback.
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        if (currentContext == null) {
        	NavigationControler.getInstance().setPortalContextChangedCallback(new Runnable() {
				@Override
				public void run() {
					setLinkUrl(provider, link);
				}
			});
        } else {
        	setLinkUrl(provider, link);
        }

        addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                ClientEvent clientEvent = new ClientEvent((DomEvent) event);
                // Only a plain click, with no modifier keys and not the middle button, is taken
                // over: navigation goes through the provider and the anchor's default navigation
                // is cancelled. Middle or modified clicks fall through to the href, for example to
                // open it in another tab.
                if (clientEvent.metaKeys().isNone() && !clientEvent.isButton().middle()) {
                    provider.goToMyCydevia();
                    event.stopPropagation();
                    event.preventDefault();
                }
            }
        });
    }

	/**
	 * Builds the href from the provider's My Cydevia URL as a fragment under the fixed
	 * "/cydevia/" path.
	 */
	private void setLinkUrl(@NotNull IPortalBaseProvider provider, @NotNull Anchor link) {
		link.setHref("/cydevia/#" + provider.getMyCydeviaUrl());
	}

    /**
     * Toggles the "Selected" dependent style on the whole box, e.g. "cydevia-UserBox-Selected".
     */
    public void setSelectionMyCydevia(boolean select)
    {
        if (select)
        {
            container.addStyleDependentName("Selected");
        }
        else
        {
            container.removeStyleDependentName("Selected");
        }
    }

    /**
     * Toggles the "Selected" dependent style on the name panel only, giving e.g.
     * "userLabel-Selected", unlike setSelectionMyCydevia, which styles the whole container.
     */
    public void setSelectionUserAccount(boolean select)
    {
        if (select)
        {
            userLabelPanel.addStyleDependentName("Selected");
        }
        else
        {
            userLabelPanel.removeStyleDependentName("Selected");
        }
    }

    /**
     * Refreshes the avatar and name from the provider in place; the link href is left as it was.
     */
    public void handleUserChange()
    {
        avatarImage.setUrl(provider.getAvatarImage());
        userLabel.setText(provider.getUserName());
    }
}
