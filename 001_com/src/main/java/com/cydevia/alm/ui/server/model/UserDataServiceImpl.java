/*
 * Server-side RPC endpoint for user, role, avatar and working-calendar data; each method hands its
 * work to a data provider. Every provider call runs inside a TransactionalExecuter or
 * executeInTransaction. Writes run in one transaction, then a second, separate execution reads the
 * fresh state back: the reloaded object after a save, or a deletion check after a delete. Values
 * produced inside anonymous classes reach the outer method through final locals or a one-element
 * array.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.projects.web.server.RolesDataProvider;
import com.cydevia.alm.projects.web.server.UsersDataProvider;
import com.cydevia.alm.projects.web.shared.JSUsersAndRoles;
import com.cydevia.alm.tracker.web.internal.server.CalendarDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarData;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;

public class UserDataServiceImpl extends RPCServlet implements UserDataService {

    @Override
    public JSUser loadUser(final String uri, final IScope scope, final ArrayList<String> fieldIds, final boolean readOnly, final boolean addLabels) {
        // Read-only delegation; whatever the provider throws propagates out of execute.
        return new TransactionalExecuter<JSUser>() {
            @Override
            public JSUser executeImpl() {
                return com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().loadUser(uri, scope, fieldIds, readOnly, addLabels);
            }
        }.execute();
    }

    @Override
    public JSUser loadUserById(final String id, final IScope scope, final ArrayList<String> fieldIds, final boolean readOnly, final boolean addLabels) {
        return new TransactionalExecuter<JSUser>() {
            @Override
            public JSUser executeImpl() {
                return com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().loadUserById(id, scope, fieldIds, readOnly, addLabels);
            }
        }.execute();
    }

    @Override
    public JSUser saveUser(final JSUser user, final IScope scope) {
        // One-element holder: the anonymous Runnable cannot assign a local, but it can write into
        // this final array.
        final String[] uri = new String[1];
        // The save commits before the reload below, so the reload sees the stored user under the
        // URI the provider returned.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                uri[0] = com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().saveUser(user, scope);
            }
        });
        return new TransactionalExecuter<JSUser>() {
            @Override
            public JSUser executeImpl() {
                // Reloads with null fieldIds and readOnly false, so the caller gets an editable
                // user with labels, whatever fields it asked for earlier.
                return com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().loadUser(uri[0], scope, null, false, true);
            }
        }.execute();
    }

    @Override
    public JSUser getTemplate(final IScope scope) {
        return new TransactionalExecuter<JSUser>() {
            @Override
            public JSUser executeImpl() {
                // Overload keyed by scope; the role template variant below takes a project id
                // instead.
                return com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().getTemplate(scope);
            }
        }.execute();
    }

    @Override
    public String deleteUser(final String uri) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().deleteUser(uri);
            }
        });
        // The check runs after the delete transaction has finished, so it observes the committed
        // state.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                if (!com.cydevia.alm.projects.web.server.UsersDataProvider.getInstance().checkUserDeleted(uri)) {
                    // The provider reports the user still present, so the client gets a localized
                    // deletion error instead of a silent success.
                    throw new UserFriendlyRuntimeException(Localization.getString("form.message.deletion.error"));
                }
                return null;
            }
        }.execute();
        // Returns null on success; failure surfaces only as the exception above.
        return null;
    }

    @Override
    public CalendarData loadCalendarData(final String userId) {
        return new TransactionalExecuter<CalendarData>() {
            @Override
            public CalendarData executeImpl() {
                return CalendarDataProvider.loadCalendarData(userId);
            }
        }.execute();
    }

    @Override
    public CalendarData saveCalendar(final JSWorkingCalendar calendar, final String userId) {
        // The calendar write commits first, then the calendar is read back by user id, so the
        // caller receives the stored version.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                CalendarDataProvider.saveCalendar(calendar, userId);
            }
        });
        return new TransactionalExecuter<CalendarData>() {
            @Override
            public CalendarData executeImpl() {
                return CalendarDataProvider.loadCalendarData(userId);
            }
        }.execute();
    }
    @Override
    public JSRole loadRole(final String id, final IScope scope, final ArrayList<String> fieldIds, final boolean readOnly, final boolean addLabels) {
        return new TransactionalExecuter<JSRole>() {
            @Override
            public JSRole executeImpl() {
                return RolesDataProvider.loadRole(id, scope, fieldIds, readOnly, addLabels);
            }
        }.execute();
    }

    @Override
    public JSUIOTableData getRoles(final IScope scope, final ArrayList<String> fieldIds, final int visibleRowsCount) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                // Cast because the provider's declared return type is wider than JSUIOTableData.
                return (JSUIOTableData) RolesDataProvider.getRoles(scope, fieldIds, visibleRowsCount);
            }
        }.execute();
    }





    @Override
    public JSUIOTableData getUsers(final IScope scope, final String actualQuery, final String sortingString, final ArrayList<String> fieldIds, final int visibleRowsCount, final boolean readOnly) {
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                // Argument order differs from this method's own parameters: the query and sorting
                // come first, the scope and fieldIds later.
                return UsersDataProvider.getInstance().getUsers(actualQuery, sortingString, visibleRowsCount, scope, fieldIds, readOnly);
            }
        }.execute();
    }


    @Override
    public JSRole saveRole(final JSRole role, final IScope scope) {
        // The scope is converted to a context id once, before the transaction, and the Runnable
        // reuses it.
        final IContextId contextId = RolesDataProvider.scopeToContextId(scope);
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                RolesDataProvider.saveRole(role, contextId);
            }
        });
        return new TransactionalExecuter<JSRole>() {
            @Override
            public JSRole executeImpl() {
                // Reloads by the URI carried on the submitted role object, not by any value
                // returned from saveRole.
                return RolesDataProvider.loadRole(role.getUri(), scope, null, false, true);
            }
        }.execute();
    }

    @Override
    public JSRole getTemplate(final String projectId) {
        return new TransactionalExecuter<JSRole>() {
            @Override
            public JSRole executeImpl() {
                return RolesDataProvider.getTemplate(projectId);
            }
        }.execute();
    }

    @Override
    public String deleteRole(final String roleId, final IScope scope) {
        // The same context id serves both the delete and the check that follows, so both target
        // the same context.
        final IContextId contextId = RolesDataProvider.scopeToContextId(scope);
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                RolesDataProvider.deleteRole(roleId, contextId);
            }
        });
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // A role still found in that context turns into the localized deletion error.
                if (!RolesDataProvider.checkRoleDeleted(roleId, contextId)){
                    throw new UserFriendlyRuntimeException(Localization.getString("form.message.deletion.error"));
                }
                return null;
            }
        }.execute();
        return null;
    }

    @Override
    public String refreshAccessFile() {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // Runs the provider's access file refresh and returns its string result unchanged.
                return RolesDataProvider.refreshAccessFile();
            }
        }.execute();
    }

    @Override
    public ArrayList<IJSUIObject> loadRoles(final IScope scope, final ArrayList<String> ids, final ArrayList<String> fieldIds, final boolean readOnly) {
        // Raw ArrayList cast, so the declared generic return type matches the interface.
        return (ArrayList) new TransactionalExecuter<ArrayList<IJSUIObject>>() {
            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                return RolesDataProvider.loadRoles(ids, fieldIds, readOnly, scope);
            }
        }.execute();
    }

    @Override
    public ArrayList<IJSUIObject> loadUsers(final IScope scope, final ArrayList<String> ids, final ArrayList<String> fieldIds, final boolean readOnly) {
        return (ArrayList) new TransactionalExecuter<ArrayList<IJSUIObject>>() {
            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                // Edits the caller's list in place before loading, so fieldIds must not be null,
                // and the caller's list no longer holds these two ids afterwards.
                fieldIds.remove("roles");
                fieldIds.remove("time-splitAssignments");
                return UsersDataProvider.getInstance().loadUsers(ids, scope, fieldIds, readOnly);
            }
        }.execute();
    }

    @Override
    public Boolean addProjectRoleToUser(final String projectId, final String userId, final String roleId) {
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                // Returns the provider's Boolean unchanged, inside a transaction.
                return UsersDataProvider.getInstance().addProjectRoleToUser(projectId, userId, roleId);
            }
        }.execute();
    }

    @Override
    public JSUsersAndRoles getUsersAndRoles(final String projectId) {
        return new TransactionalExecuter<JSUsersAndRoles>() {
            @Override
            public JSUsersAndRoles executeImpl() {
                return UsersDataProvider.getInstance().getUsersAndRoles(projectId);
            }
        }.execute();
    }

    @Override
    public String setUserAvatarFile(final String userId, final String fileName, final String file) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // Passes the file name and the file string through to the provider and returns its
                // string result.
                return UsersDataProvider.getInstance().setUserAvatarFile(userId, fileName, file);
            }
        }.execute();
    }

    @Override
    public String removeUserAvatarFile(final String userId) {
        // Runs the removal through execute and then always returns null, since the provider result
        // is not used.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                UsersDataProvider.getInstance().removeUserAvatarFile(userId);
                return null;
            }
        }.execute();
        return null;
    }

}
