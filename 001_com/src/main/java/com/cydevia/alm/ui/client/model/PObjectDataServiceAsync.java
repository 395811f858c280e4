/*
 * Callback form of PObjectDataService used by the GWT client. Each method keeps the sync parameter
 * types and order and adds an AsyncCallback for the sync return type. The generic saveInstance
 * callback is typed with a wildcard, so the caller gets an IJSUIObject rather than T.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.AsyncCallback;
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
 * The async counterpart of <code>PObjectDataService</code>.
 */
public interface PObjectDataServiceAsync {
	/**
	 * Called by AllowedValuesClientLoader only on a cache miss.
	 */
	void loadAllowedValues(IJSAllowedValuesLoader allowedValuesLoader, AsyncCallback< IAllowedValues> callback);

	void loadInstance(final String id, final ArrayList<String> forFields, final ArrayList<String> fields, final ArrayList<String> expand,
			final boolean getTemplate, final boolean recursively, final String selectedClass, AsyncCallback<IJSUIObject> callback);

	/**
	 * The callback receives the post-commit result for the whole set of paths.
	 */
	void deleteInstances(Set<String> paths, AsyncCallback<PostCommitActionResultShared<String>> callback);

	void loadInstances(final ArrayList<String> context, final ArrayList<String> id, final ArrayList<String> fields, final boolean recursively,
			AsyncCallback<ArrayList<IJSUIObject>> callback);
	
	/**
	 * Same arguments as the sync queryInstances, with the table data delivered to the callback.
	 */
	void queryInstances(String projectId, IScope contexts, String queryType, String query, ArrayList<String> fields, int limit, boolean withUserContext, AsyncCallback<JSUIOTableData> callback);

	<T extends IJSUIObject> void saveInstance(final T objectToSave, final ArrayList<String> id, final String revision,
			AsyncCallback<? extends IJSUIObject> callback);

	/**
	 * Delivers the full user list in one callback.
	 */
	void getAllUsers(AsyncCallback<ArrayList<JSUser>> callback);

	/**
	 * The callback gets the template object built by the server.
	 */
	void getTemplate(String projectId, String selectedClass, ArrayList<String> context, String id, AsyncCallback<IJSUIObject> callback);

	/**
	 * Only the scope and the callback are marked not-null; the other arguments may be null.
	 */
	void queryPlans(@NotNull IScope context, @Nullable String project, @Nullable String query, @Nullable ArrayList<String> fields, int limit,
			@NotNull AsyncCallback<PlansTreeTableData> callback);
}
