/*
 * Mirrors UserDataService for GWT RPC. Each method there has one here with the same name and
 * parameter types plus a trailing AsyncCallback typed with that method's return value, so a
 * browser call returns at once and the result arrives in onSuccess. The declaration order differs
 * from the service interface, which does not matter because only names and parameter types pair
 * the two.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.web.shared.JSUsersAndRoles;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarData;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public interface UserDataServiceAsync {

	void saveUser(JSUser entry, IScope context, AsyncCallback<JSUser> async);

	void loadUser(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy, AsyncCallback<JSUser> async);

	void loadUserById(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy, AsyncCallback<JSUser> async);

	void loadUsers(IScope context, ArrayList<String> entryIds, ArrayList<String> columnIds, boolean fromCache, AsyncCallback<ArrayList<IJSUIObject>> async);

	void getUsers(IScope context, String query, String path, ArrayList<String> columnIds, int limit, boolean fromCache, AsyncCallback<JSUIOTableData> async);

	/**
	 * This is overloaded with the getTemplate further down. The IScope or String argument selects
	 * the server method, and the callback receives a JSUser here and a JSRole there.
	 */
	void getTemplate(IScope context, AsyncCallback<JSUser> async);

	/**
	 * The String delivered to onSuccess is the error text the service returns, as its comment
	 * states.
	 */
	void deleteUser(String entryId, AsyncCallback<String> async);

	void loadCalendarData(String calendarId, AsyncCallback<CalendarData> async);

	void saveCalendar(JSWorkingCalendar calendar, String calendarId, AsyncCallback<CalendarData> async);

	void loadRole(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy, AsyncCallback<JSRole> callback);

	void getRoles(IScope context, ArrayList<String> columnIds, int limit, AsyncCallback<JSUIOTableData> async);

	void saveRole(JSRole item, IScope context, AsyncCallback<JSRole> async);

	void getTemplate(String id, AsyncCallback<JSRole> async);

	void deleteRole(String entryId, IScope context, AsyncCallback<String> async);

	void refreshAccessFile(AsyncCallback<String> async);

	void loadRoles(IScope context, ArrayList<String> roleIds, ArrayList<String> columnIds, boolean fromCache, AsyncCallback<ArrayList<IJSUIObject>> callback);

	void addProjectRoleToUser(String roleId, String projectId, String userId, AsyncCallback<Boolean> callback);

	void getUsersAndRoles(String projectId, AsyncCallback<JSUsersAndRoles> callback);

	/**
	 * The content must already be Base64 text. A non-null String in onSuccess is an error from the
	 * server, so failure can show up there as well as in onFailure.
	 */
	void setUserAvatarFile(String id, String filename, String base64content, AsyncCallback<String> async);

	void removeUserAvatarFile(String id, AsyncCallback<String> async);

}
