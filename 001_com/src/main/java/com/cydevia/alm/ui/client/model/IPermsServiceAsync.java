/*
 * Callback form of IPermsService used by the GWT client. Each method keeps the sync parameter
 * types and order, then appends an AsyncCallback for the sync return type. Primitive results such
 * as boolean arrive boxed in the callback.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IPermsServiceAsync {
    /**
     * The sync boolean return comes back here as a Boolean.
     */
    void canModifyPerms(@Nullable IScope context, @NotNull String elementId, @NotNull AsyncCallback<Boolean> callback);
    /**
     * The int slot is called search in the sync interface; only its type and position must match.
     */
    void getPerms(@Nullable IScope context, @Nullable String elementId, int sortKind, boolean viewInherited, @NotNull AsyncCallback<JSUIOTableData> callback);
    /**
     * The callback may receive null when the sync method returns null.
     */
    void loadPerm(@NotNull String permId, @Nullable IScope context, boolean viewInherited, boolean showWithSet, @NotNull AsyncCallback<JSPerm> callback);
    void loadPerms(@Nullable IScope context, @NotNull ArrayList<String> id, boolean viewInherited, boolean showWithSet, @NotNull AsyncCallback<ArrayList<IJSUIObject>> callback);
    void save(@Nullable IScope context, @NotNull ArrayList<JSPerm> customSetJSPerms, @NotNull AsyncCallback<ArrayList<JSPerm>> callback);
    /**
     * The callback gets the uri and result code wrapped in CustomSetSaveData.
     */
    void saveCustomSet(@NotNull IScope context, @NotNull String elementId, @NotNull String customSetId, @NotNull String customSetQuery, @NotNull AsyncCallback<CustomSetSaveData> callback);
    void removeCustomSet(@NotNull IScope context, @NotNull JSPerm principal, @NotNull AsyncCallback<Void> callback);
    void changeCustomSetOrder(@NotNull IScope context, @NotNull List<String> idSequence, @NotNull AsyncCallback<Void> callback);
    /**
     * The callback may receive null, as well as one of the three enum values.
     */
    void checkCanSaveCustomSet(@Nullable IScope context, @NotNull JSPerm customSetAllAllowed, @NotNull AsyncCallback<IPermsService.CustomSetSaveResult> callback);
}
