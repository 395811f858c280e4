/*
 * GWT RPC interface at "EnumerationDataService" for reading and saving enumeration items and
 * custom-field data, either by PortalSiteContext or IScope. It also lists and uploads icons, loads
 * and saves work-records configuration, and starts a database refresh. EnumerationDataServiceAsync
 * must keep each method's parameter types and order, with a callback added.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("EnumerationDataService")
public interface EnumerationDataService extends RemoteService {
	/**
	 * The enumeration is picked by enumType and enumID; showColorDefinitions is passed through to
	 * the server to shape the returned EnumGlobalData.
	 */
	EnumGlobalData loadEnumDataByContext(PortalSiteContext context, String enumType, String enumID, boolean showColorDefinitions);

	/**
	 * The full item set is sent as a String array, along with a single deletedItemID.
	 */
	void saveEnumerationDataByContext(PortalSiteContext context, String enumType, String enumID, String[] data, String deletedItemID);

	/**
	 * Scoped by IScope, unlike the context-based methods, and keyed by a document property and a
	 * page widget kind.
	 */
	EnumGlobalData loadCustomFieldsData(IScope context, String docProperty, JSPageWidgetEnum widgetEnum, boolean showColorDefinitions);

	void saveCustomFieldsDataByContext(PortalSiteContext context, String docProperty, String fieldName, JSPageWidgetEnum widgetEnum, String[] data);

	/**
	 * Two levels of insertion-ordered maps ending in string lists, so the client sees groups in
	 * the server's order.
	 */
	LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> loadIcons(PortalSiteContext context);

	/**
	 * File content travels as a base64 string inside the RPC call; the server answers with a
	 * single string.
	 */
	String uploadIcon(PortalSiteContext context, String fileName, String base64Content);

	LinkedHashMap<String, ArrayList<String>> loadPortalIcons();

	/**
	 * Returns a JSWorkRecordsConfig, so the client can use the server's version of the config
	 * after the save.
	 */
	JSWorkRecordsConfig saveWorkRecordsConfigByContext(PortalSiteContext context, JSWorkRecordsConfig jsWorkRecordsConfig);

	JSWorkRecordsConfig loadWorkRecordsConfigByContext(PortalSiteContext context);

	/**
	 * Declared void, so the call returns once the refresh is started, with no result for the
	 * client.
	 */
	void startRefreshingDatabase(PortalSiteContext context);

	/**
	 * @see EnumerationDataServiceAsync#loadCustomFieldDataAndTypes(IScope, String, JSPageWidgetEnum, boolean, AsyncCallback)
	 */
	CustomFieldsDataAndTypes loadCustomFieldDataAndTypes(@Nullable IScope context, @NotNull String docProperty,
			@Nullable JSPageWidgetEnum widgetEnum, boolean showColorDefinitions);
}
