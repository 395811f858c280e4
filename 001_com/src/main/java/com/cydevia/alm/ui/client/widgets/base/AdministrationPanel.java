/*
 * Builds the administration variant of the side navigation panel: top link buttons, a separator,
 * logo, project selector, search box and a spacer, added in that order. The top buttons are
 * PanelButton items kept in creation order, and updateTopActions addresses them by index (0
 * project, 1 portal, 2 global administration, 3 help). It toggles their visibility from the
 * provider's context and recomputes each link through its UrlUpdater. PanelItem supplies the icon,
 * hover highlight and padded layout, and PanelButton adds a label, an optional click handler and a
 * LinkPanel whose URL can be recomputed.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.cydevia.alm.ui.client.widgets.basic.LinkPanel;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class AdministrationPanel extends NavigationPanel {
	
	/**
	 * Computes a button's link target on each call, so links follow context changes whenever
	 * updateState runs.
	 */
	private interface UrlUpdater {
		String getUpdatedUrl();
	}

	/**
	 * Created lazily in addTopAction; the positions must match the order in which addTopActions
	 * calls its helpers, because updateTopActions reads them by index.
	 */
	private List<PanelButton> topActionButtons;

	public AdministrationPanel(SideArea sideArea) {
		super(sideArea);
	}

	@Override
	protected void addPanelComponents() {
		// Components are added in display order, so the top actions sit above the separator, logo
		// and search box.
		addTopActions();
		addSeparator();

		addLogo();

		addProjectSelector("cydevia-administration-ProjectGroupLabel", "cydevia-WhiteShadow");

		addSearchBox(Localization.getString("definition.search.administration"));
		
		addVerticalSpace("5px");
	}
	
	private void addVerticalSpace(String height) {
		SinglePanel panel = new SinglePanel();
		panel.setHeight(height);
		add(panel);
	}

	@Override
	protected void setStyle() {
		setStylePrimaryName("cydevia-AdministrationPanel"); //$NON-NLS-1$
	}

	@Override
	protected void addLogo() {
		logo = new Image("/cydevia/ria/images/portal/administrationKeyBig.png");
		logo.setStylePrimaryName("administration-Logo"); //$NON-NLS-1$
		add(logo);
		setCellHorizontalAlignment(logo, HasHorizontalAlignment.ALIGN_CENTER);
	}

	@Override
	protected void updateState() {
		super.updateState();
		// The top links are refreshed on every state update, after the base panel has updated
		// itself.
		updateTopActions();
	}

	private void updateTopActions() {

		boolean inProject = getProvider().isProjectContext();
		boolean inRepository = getProvider().isRepositoryContext();
		// The project link shows only inside a project and the portal link only outside one; the
		// global administration link is hidden in a repository context, and the help link only
		// gets its URL refreshed.
		if (topActionButtons != null && topActionButtons.size() > 2) {
			topActionButtons.get(0).setVisible(inProject);
			topActionButtons.get(0).updateUrlContext();
			topActionButtons.get(1).setVisible(!inProject);
			topActionButtons.get(1).updateUrlContext();
			topActionButtons.get(2).setVisible(!inRepository);
			topActionButtons.get(2).updateUrlContext();
			PanelButton button = topActionButtons.get(3);
			if (null != button) {
				button.updateUrlContext();
			}
		}

	}

	private void addTopActions() {

		addReturnToProjectAction();
		addReturnToPortalAction();
		addGlobalAdministrationAction();
		addHelpAction();

		// Runs once all buttons exist, so the first visibility and URLs already match the current
		// context.
		updateTopActions();
	}

	private void addReturnToProjectAction() {
		addTopAction("/cydevia/ria/images/topicIcons/backArrow.png", Localization.getString("administrationPanel.gotoProject"), null, new UrlUpdater() {
			@Override
			public String getUpdatedUrl() {
				String url = getProvider().getContextHomeUrlHash();
				return createRegularUrl(url);
			}
		});
	}
	
	private String createRegularUrl(String url) {
		return createRegularUrl(url, true);
	}

	/**
	 * A null hash becomes "#", which keeps the link inert; otherwise "abc" becomes
	 * "/cydevia/#abc" when the prefix is requested.
	 */
	private String createRegularUrl(String url, boolean withCydeviaPrefix) {
		if (url == null) {
			return "#"; //$NON-NLS-1$
		}
		return withCydeviaPrefix ? "/cydevia/#" + url : url; //$NON-NLS-1$
	}
	
	private void addReturnToPortalAction() {
		// The portal hash is used as is, without the "/cydevia/#" prefix the other links get.
		addTopAction("/cydevia/ria/images/topicIcons/backArrow.png", Localization.getString("administrationPanel.gotoPortal"), null, new UrlUpdater() {
			@Override
			public String getUpdatedUrl() {
				String url = getProvider().getPortalHomeUrlHash();
				return createRegularUrl(url, false);
			}
		});
	}

	private void addGlobalAdministrationAction() {
		addTopAction("/cydevia/ria/images/topicIcons/administrationGlobal.png", Localization.getString("administrationPanel.gotoGlobal"), null, new UrlUpdater() {
			@Override
			public String getUpdatedUrl() {
				String url = getProvider().getGlobalAdministrationUrlHash();
				return createRegularUrl(url);
			}
		});
	}

	private void addHelpAction() {
		PanelButton helpButton = addTopAction("/cydevia/ria/images/topicIcons/help.png", Localization.getString("administrationPanel.gotoHelp"), null, new UrlUpdater() {
			@Override
			public String getUpdatedUrl() {
				// The help link depends on the current page's ID, so each updateState recomputes
				// it; with no current page it falls back to the inert "#".
				IPage currentPage = NavigationControler.getInstance().getCurrentPage();
				if (currentPage != null) {
					String contextID = currentPage.getID();
					String url = ContextHelpIcon.getHelpLink(contextID);
					return url;
				}
				return createRegularUrl(null);
			}
		});
		// A named target makes help open in a browsing context called "Help", which later clicks
		// reuse instead of replacing the current page.
		helpButton.setTarget("Help");
	}

	/**
	 * Each button is both tracked in topActionButtons and added to the panel; the returned button
	 * lets callers adjust it, as the help action does with its target.
	 */
	private PanelButton addTopAction(String imageUrl, String text, ClickHandler onClick, UrlUpdater urlUpdater) {
		if (topActionButtons == null) {
			topActionButtons = new ArrayList<PanelButton>();
		}
		PanelButton actionButton = new PanelButton(imageUrl, text, onClick, urlUpdater);
		actionButton.setStylePrimaryName("action");
		topActionButtons.add(actionButton);
		add(actionButton);
		return actionButton;
	}
	
	@Override
	public void resetPage() {
		super.resetPage();
		// Removes any hover background that MouseHandler left on the top buttons' containers.
		for (PanelButton action : topActionButtons) {
			action.getElement().getStyle().clearBackgroundColor();
		}
	}

	@Override
	protected void addSearchBox(String fadeText) {
		// Each value change filters the navigation and recalculates the panel height, since the
		// filtered list changes size; Enter and Shift+Enter do nothing here.
		searchBox = new SearchBox(-1, new SearchBox.Listener() {
			@Override
			public void valueChanged(String val) {
				getProvider().filterNavigation(val);
			    recalculateHeight();
			}
			
			@Override
			public void shiftEnterPressed(String text) {
			}
			
			@Override
			public void enterPressed(String text) {
			}
		}, fadeText,  new Image("/cydevia/ria/images/control/search_box.png"));
		add(getPaddingBox(searchBox));
		setCellHorizontalAlignment(searchBox, HasHorizontalAlignment.ALIGN_CENTER);
	}

	private void addSeparator() {
		add(new HTML("<hr style=\"border-bottom: 1px solid white;border-left: 0px;border-right:0px; border-top: 1px solid #D8D8D8;margin-left: 10px;margin-right: 10px;\">")); //$NON-NLS-1$
	}

	/**
	 * Base row widget: a padded container holding a FlowPanel with a 30px inline icon cell and an
	 * optional bold "label:" text, highlighted yellow while the mouse is over it.
	 */
	public static abstract class PanelItem extends Composite {

		protected SinglePanel container = new SinglePanel();
		protected FlowPanel panel;

		public PanelItem(String imageUrl, String textLabel) {

			MouseHandler mouseHandler = new MouseHandler();
			container.addDomEventHandler(mouseHandler, MouseOverEvent.getType());
			container.addDomEventHandler(mouseHandler, MouseOutEvent.getType());

			container.setPadding(7, 0, 7, 0);

			panel = new FlowPanel();
			panel.setWidth("100%"); //$NON-NLS-1$

			SinglePanel imagePanel = new SinglePanel();
			imagePanel.setWidth("30px"); //$NON-NLS-1$
			imagePanel.getElement().getStyle().setDisplay(Style.Display.INLINE);

			if (imageUrl != null) {
				Image image = new Image(imageUrl);
				image.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
				imagePanel.setWidget(image);
			}
			// The icon cell is added even without an image, so rows without icons keep the same
			// text offset.
			panel.add(imagePanel.setPadding(0, 5, 0, 20));

			if (textLabel != null) {
				// For "Name" this produces the label, the localized colon and a non-breaking
				// space.
				HTML labelHTML = new HTML(textLabel + Localization.getString("definition.colon") + "&nbsp;");
				labelHTML.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
				labelHTML.getElement().getStyle().setMarginLeft(6, Style.Unit.PX);
				labelHTML.getElement().getStyle().setProperty("display", "inline-table");
				labelHTML.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
				panel.add(labelHTML);
			}

			container.setWidget(panel);
			initWidget(container);
		}

		private class MouseHandler implements MouseOverHandler, MouseOutHandler {

			@Override
			public void onMouseOut(MouseOutEvent event) {
				container.getElement().getStyle().clearBackgroundColor();
			}

			@Override
			public void onMouseOver(MouseOverEvent event) {
				container.getElement().getStyle().setBackgroundColor("#FFF68A"); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Row that acts as a button, either running an action on click or navigating through a
	 * LinkPanel whose URL comes from a UrlUpdater.
	 */
	public static class PanelButton extends PanelItem {

		private ISettingsDataProvider.IAction action;
		private LinkPanel linkPanel;
		private UrlUpdater urlUpdater;

		/**
		 * Takes icon and label from the action and runs execute() on click; with no UrlUpdater no
		 * link panel is built, so this form works only by click.
		 */
		public PanelButton(ISettingsDataProvider.IAction action) {
			this(action.getIconUrl(),
			     action.getLabel(),
			     new ClickHandler() {

				     @Override
				     public void onClick(ClickEvent event) {
					     action.execute();
				     }
			     },
			     null);
			this.action = action;
		}

		public ISettingsDataProvider.IAction getAction() {
			return action;
		}

		public PanelButton(String imageUrl, String textLabel, ClickHandler onClick, UrlUpdater urlUpdater) {
			// Passing null text skips PanelItem's bold label, so the plain Label added below is
			// the only text.
			super(imageUrl, null);
			this.urlUpdater = urlUpdater;

			Label label = new Label(textLabel);
			label.getElement().getStyle().setProperty("display", "inline-table");
			label.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
			// The label gets a 30px left margin when there is no icon and 6px when there is one.
			label.getElement().getStyle().setMarginLeft(imageUrl == null ? 30 : 6, Style.Unit.PX);
			panel.add(label);

			if (onClick != null) {
				container.addClickHandler(onClick);
			}

			// A link panel is built only when the updater yields a non-null URL here; it wraps the
			// same FlowPanel, opens in "_self" and replaces the FlowPanel as the container's
			// child.
			if (urlUpdater != null) {
				String url = urlUpdater.getUpdatedUrl();
				if (url != null) {
					linkPanel = new LinkPanel(panel, url, "_self");
					linkPanel.setStylePrimaryName("LinkPanel");
					container.setWidget(linkPanel);
				}
			}
		}

		/**
		 * Asks the updater for a fresh URL; this needs the link panel created in the constructor.
		 */
		public void updateUrlContext() {
			linkPanel.setUrl(urlUpdater.getUpdatedUrl());

		}

		public void setTarget(String target) {
			// A null target leaves the link panel's current target unchanged.
			if (target != null) {
				linkPanel.setTarget(target);
			}
		}

	}

}
