/*
 * GWT RPC interface at "PObjectDataService" for generic object access. It loads allowed values,
 * loads, queries, saves and deletes instances by id, path or query, fetches templates and users,
 * and queries plans. PObjectDataServiceAsync mirrors it with callbacks, and
 * AllowedValuesClientLoader calls loadAllowedValues through it.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;

import java.util.ArrayList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("PObjectDataService")
public interface PObjectDataService extends RemoteService {
	/**
	 * The loader object itself is sent to the server, so it must be RPC-serializable.
	 */
	IAllowedValues loadAllowedValues(IJSAllowedValuesLoader allowedValuesLoader);

	/**
	 * Flags choose between template and recursive loading, and selectedClass is passed through to
	 * the server.
	 */
	IJSUIObject loadInstance(final String id, final ArrayList<String> forFields, final ArrayList<String> fields, final ArrayList<String> expand,
			final boolean getTemplate, final boolean recursively, final String selectedClass);

	/**
	 * Paths are sent as a Set, so duplicates collapse before the call; the result is a post-commit
	 * action result typed on String.
	 */
	PostCommitActionResultShared<String> deleteInstances(Set<String> paths);

	<T extends IJSUIObject> T saveInstance(final T objectToSave, final ArrayList<String> id, final String revision);

	/**
	 * Returns a plain list of loaded objects for the given context and ids.
	 */
	ArrayList<IJSUIObject> loadInstances(final ArrayList<String> context, final ArrayList<String> id, final ArrayList<String> fields, final boolean recursively);

	/**
	 * limit caps the query and withUserContext is a flag passed through to the server; the result
	 * is table data rather than a list.
	 */
	JSUIOTableData queryInstances(String projectId, IScope contexts, String queryType, String query, ArrayList<String> fields, int limit, boolean withUserContext);

	IJSUIObject getTemplate(String projectId, String selectedClass, ArrayList<String> context, String id);

	/**
	 * Takes no scope and returns the user list in one response.
	 */
	ArrayList<JSUser> getAllUsers();

	/**
	 * This method queries plans in Cydevia
	 * 
	 * @return list of plans
	 */
	@NotNull
	PlansTreeTableData queryPlans(@NotNull IScope context, @Nullable String project, @Nullable String query, @Nullable ArrayList<String> fields, int limit);

}
