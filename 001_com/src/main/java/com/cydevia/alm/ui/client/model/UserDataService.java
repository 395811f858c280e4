package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.projects.web.shared.JSUsersAndRoles;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarData;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

/**
 * GWT resolves this name relative to the module base URL, so it must match the servlet mapping of
 * the service implementation.
 */
@RemoteServiceRelativePath("UserDataService")
//CHECKSTYLE:OFF
public interface UserDataService extends RemoteService {
//CHECKSTYLE:ON

    JSUser loadUser(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy);

    /**
     * Same parameters as loadUser; the two are separate RPC methods, and each needs its own mirror
     * in UserDataServiceAsync.
     */
    JSUser loadUserById(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy);

    ArrayList<IJSUIObject> loadUsers(IScope context, ArrayList<String> entryIds, ArrayList<String> columnIds, boolean fromCache);

    /**
     * The limit caps the number of rows returned in the table data.
     */
    JSUIOTableData getUsers(IScope context, String query, String path, ArrayList<String> columnIds, int limit, boolean fromCache);

    /**
     * Returns the stored user, which the caller uses in place of the entry it sent.
     */
    JSUser saveUser(JSUser entry, IScope context);

    /**
     * Overloaded with getTemplate(String), which returns a role; GWT RPC tells them apart by
     * parameter types, so keep these signatures distinct.
     */
    JSUser getTemplate(IScope context);

    // return error
    String deleteUser(String entryId);

    CalendarData loadCalendarData(String calendarId);

    /**
     * Returns the calendar data after saving so the client can refresh from it.
     */
    CalendarData saveCalendar(JSWorkingCalendar workingCalendar, String calendarId);

    JSRole loadRole(String entryId, IScope context, ArrayList<String> columnIds, boolean fromCache, boolean lazy);

    ArrayList<IJSUIObject> loadRoles(IScope context, ArrayList<String> entryIds, ArrayList<String> columnIds, boolean fromCache);

    /**
     * Unlike getUsers, this takes no fromCache flag and no query.
     */
    JSUIOTableData getRoles(IScope context, ArrayList<String> columnIds, int limit);

    JSRole saveRole(JSRole item, IScope context);

    JSRole getTemplate(String id);

    String deleteRole(String entryId, IScope context);

    /**
     * The Boolean result reaches the client boxed, so the callback side must allow for null.
     */
    Boolean addProjectRoleToUser(String roleId, String projectId, String userId);

    JSUsersAndRoles getUsersAndRoles(String projectId);

    /**
     * Result is a String, handled like the other String results in this interface.
     */
    String refreshAccessFile();

    /**
     * Uploads/updates user avatar file.
     *
     * @param userId user id, for which avatar picture should be set.
     * @param fileName an avatar file name.
     * @param base64content base 64 string representation of the avatar file.
     * @return error if not null
     */
    String setUserAvatarFile(String userId, String fileName, String base64content);

    /**
     * Remove user avatar file.
     * @param id user id, for avatar picture should be removed.
     * @return error if not null
     */
    String removeUserAvatarFile(String id);
}
