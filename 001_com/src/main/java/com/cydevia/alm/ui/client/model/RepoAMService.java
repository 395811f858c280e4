/*
 * GWT RPC interface at "RepoAMService" for listing, loading and saving JSResource entries within
 * an IScope. It also exposes single-character constants for client code.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSResource;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

@RemoteServiceRelativePath("RepoAMService")
public interface RepoAMService extends RemoteService {
	/**
	 * Fields in an interface are implicitly public static final, so these chars are compile-time
	 * constants available to any implementer or caller.
	 */
	final char SPLITTER = '|';
	final char PLUS = '+';
	final char MINUS = '-';
	final char FOLDER = '0';
	final char FILE = '1';

	/**
	 * limit caps the number of entries and withDetails is a flag passed to the server; results
	 * come back as table data.
	 */
	JSUIOTableData getResources(IScope contexts, String path, ArrayList<String> fields, int limit, boolean withDetails);

	/**
	 * getTemplate and withVirtualFields are flags passed through to the server.
	 */
	JSResource loadResource(String id, IScope contexts, ArrayList<String> fields, boolean getTemplate, boolean withVirtualFields);

	ArrayList<IJSUIObject> loadResources(IScope contexts, ArrayList<String> ids, ArrayList<String> fields, boolean withVirtualFields);

	/**
	 * Returns the saved resource, so the caller receives the server's copy of it.
	 */
	JSResource save(JSResource localResource);
}
