/*
 * Supplies the content of the settings menu: action and link lists, view items, the current view
 * label, product info HTML and the build id.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.Command;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;

import java.util.List;

public interface ISettingsDataProvider {

	public List<IAction> getSettingsActions();

	public List<IAction> getSettingsLinks();

	public List<PopupButton.Item> getViewItems();

	public String getCurrentViewLabel();

	public String getProductInfoHtml();

	public String getBuildId();

	/**
	 * A menu entry runs through Command.execute and also exposes its icon, label, enabled flag,
	 * URL and target.
	 */
	public static interface IAction extends Command {

		public String getIconUrl();

		public String getLabel();

		public boolean isEnabled();

		public String getUrl();

		public String getTarget();

		public static interface UrlProvider {

			String getUrl();

		}
		
	}
	
}
