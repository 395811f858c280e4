/*
 * Plain data holder for one wiki space: its id, title, list of pages, an optional page for the
 * space itself, and a page-count limit constant. It is serializable for both GWT RPC and standard
 * Java.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IPage;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class JSWikiSpaceNode implements IsSerializable, Serializable {
    
    public static final int PAGES_COUNT_LIMIT = 40;
    
    public String id;
    public String title;
    public ArrayList<IPage> pages;
    public @Nullable IPage spacePage;
    
    @Override	
	public String toString() {
		return "JSWikiSpaceNode [id=" + id + ", title=" + title + ", pages=" + pages + "]";
	}
}
