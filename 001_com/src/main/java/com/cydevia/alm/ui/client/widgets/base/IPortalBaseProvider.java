/*
 * Contract a portal side panel uses to navigate, to read the current context, user and baseline,
 * and to receive results asynchronously through ICallback.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.Command;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;

import org.jetbrains.annotations.NotNull;

public interface IPortalBaseProvider {

	/**
	 * Delivers a value produced later, as getCurrentBaseline and the favorites and recent callback
	 * do.
	 */
	public static interface ICallback<T> {

		public void callback(T data);

	}

	void showProjectSelector();

	int getSplitterPosition();

	void goToContextHome();

	/**
	 * In the administration panel, a null hash from these getters becomes an inert "#" link.
	 */
	String getContextHomeUrlHash();

	void goToPortalHome();

	String getPortalHomeUrlHash();

	void goToGlobalAdministration();

	String getGlobalAdministrationUrlHash();

	void goToSiteSearch(String value, boolean isQuery);

	void filterNavigation(String value);

	boolean isProjectContext();

	boolean isRepositoryContext();

	boolean isAdministrationContext();

	String getContextLabel();

	String getContextTypeLabel();

	void addPageChangedCallback(Command command);

	void setFavoritesRecentCallback(ICallback<FavoritesRecentData> callback);

	String getAvatarImage();

	String getUserName();

	void goToUserAccount();

	void goToMyCydevia();

	boolean isMyCydevia();

	boolean isUserAccount();

	ISettingsDataProvider getSettingDataProvider();

	boolean isMSIE();

	public void getCurrentBaseline(ICallback<JSBaseline> callback);

	void leaveBaseline();

	@NotNull
	public String getMyCydeviaUrl();
}
