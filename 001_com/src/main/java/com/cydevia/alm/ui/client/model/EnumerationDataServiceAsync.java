/*
 * Callback form of EnumerationDataService used by GWT client code. Each method mirrors the sync
 * signature and appends an AsyncCallback for its return type. Methods are listed in a different
 * order, which RPC does not care about, but every signature here must keep a matching sync method.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.CustomFieldsDataAndTypes;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The async counterpart of <code>EnumerationDataService</code>.
 */
public interface EnumerationDataServiceAsync {
	/**
	 * The callback receives the EnumGlobalData built for the given enumeration.
	 */
	void loadEnumDataByContext(PortalSiteContext context, String enumType, String enumID, boolean showColorDefinitions, AsyncCallback<EnumGlobalData> callback);

	/**
	 * On success the Void callback gets null; only onFailure reports errors.
	 */
	void saveEnumerationDataByContext(PortalSiteContext context, String enumType, String enumID, String[] data, String deletedItemID, AsyncCallback<Void> callback);

	void loadCustomFieldsData(IScope context, String docProperty, JSPageWidgetEnum widgetEnum, boolean showColorDefinitions, AsyncCallback<EnumGlobalData> callback);

	/**
	 * @see EnumerationDataService#loadCustomFieldDataAndTypes(IScope, String, JSPageWidgetEnum, boolean)
	 */
	void loadCustomFieldDataAndTypes(@Nullable IScope context, @NotNull String docProperty,
			@Nullable JSPageWidgetEnum widgetEnum, boolean showColorDefinitions,
			@NotNull AsyncCallback<CustomFieldsDataAndTypes> callback);

	/**
	 * The callback gets the same two-level ordered map that the sync loadIcons returns.
	 */
	void loadIcons(PortalSiteContext context, AsyncCallback<LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>> callback);

	/**
	 * The callback receives the single string that the server returns for the upload.
	 */
	void uploadIcon(PortalSiteContext context, String fileName, String base64Content, AsyncCallback<String> callback);

	void saveCustomFieldsDataByContext(PortalSiteContext context, String docProperty, String fieldName, JSPageWidgetEnum widgetEnum, String[] data,
			AsyncCallback<Void> callback);

	/**
	 * The callback receives the config as returned by the server.
	 */
	void saveWorkRecordsConfigByContext(PortalSiteContext context, JSWorkRecordsConfig jsWorkRecordsConfig, AsyncCallback<JSWorkRecordsConfig> callback);

	void loadWorkRecordsConfigByContext(PortalSiteContext context, AsyncCallback<JSWorkRecordsConfig> callback);

	void loadPortalIcons(AsyncCallback<LinkedHashMap<String, ArrayList<String>>> callback);

	/**
	 * Completes as soon as the server accepts the start request; no refresh result comes back.
	 */
	void startRefreshingDatabase(PortalSiteContext context, AsyncCallback<Void> callback);
}
