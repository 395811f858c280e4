/*
 * GWT RPC interface at "IPermsService" for reading permission tables and single permissions,
 * saving them, and managing custom sets. Custom-set operations are create, remove, reorder and a
 * pre-save check. Nullability annotations mark which scope and id arguments may be absent, and
 * IPermsServiceAsync mirrors each method.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("IPermsService")
@SuppressWarnings("JavaDoc")
public interface IPermsService extends RemoteService {
	/**
	 * Outcome codes shared by saveCustomSet, through CustomSetSaveData, and checkCanSaveCustomSet.
	 */
	enum CustomSetSaveResult {OK, DUPLICATE_ID, INVALID_QUERY}

	/**
	 * search is an int mode value; the async side names the same slot sortKind.
	 */
	JSUIOTableData getPerms(IScope context, String elementId, int search, boolean viewInherited);

	/**
	 * May return null, so callers must handle a missing permission.
	 */
	@Nullable
	JSPerm loadPerm(@NotNull String permId, @Nullable IScope context, boolean viewInherited, boolean showWithSet);

	@NotNull
	ArrayList<IJSUIObject> loadPerms(@Nullable IScope context, @NotNull ArrayList<String> id,
			boolean viewInherited, boolean showWithSet);

	@NotNull
	ArrayList<JSPerm> save(@Nullable IScope context, @NotNull ArrayList<JSPerm> customSetJSPerms);

	@NotNull
	CustomSetSaveData saveCustomSet(@NotNull IScope context, @NotNull String elementId,
			@NotNull String customSetId, @NotNull String customSetQuery);

	/**
	 * Boxed Void as the return type means the server always returns null; it lines up with the
	 * async AsyncCallback<Void>.
	 */
	Void removeCustomSet(@NotNull IScope context, @NotNull JSPerm principal);

	/**
	 * The ids are sent in the order the sets should take.
	 */
	Void changeCustomSetOrder(@NotNull IScope context, @NotNull List<String> idSequence);

	/**
	 * Nullable result, so callers must treat null as a possible answer alongside the three enum
	 * codes.
	 */
	@Nullable
	CustomSetSaveResult checkCanSaveCustomSet(@Nullable IScope context, @NotNull JSPerm customSetAllAllowed);

	boolean canModifyPerms(@Nullable IScope context, @NotNull String elementId);

}
