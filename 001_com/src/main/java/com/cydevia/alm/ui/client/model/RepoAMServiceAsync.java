/*
 * Declares GWT RPC client calls for saving and loading JSResource items. Each method returns at
 * once and later hands its result to the trailing AsyncCallback, whose onFailure receives any
 * transport or server error.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSResource;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public interface RepoAMServiceAsync {

	void save(JSResource resource, AsyncCallback<JSResource> callback);

	void loadResource(String resourceId, IScope context, ArrayList<String> fields, boolean fromCache, boolean lazy, AsyncCallback<JSResource> callback);

	/**
	 * Takes a list of ids and answers with a list of IJSUIObject rather than a single JSResource.
	 */
	void loadResources(IScope context, ArrayList<String> resourceId, ArrayList<String> fields, boolean fromCache, AsyncCallback<ArrayList<IJSUIObject>> callback);

	void getResources(IScope context, String parentId, ArrayList<String> fields, int limit, boolean fromCache, AsyncCallback<JSUIOTableData> async);

}
