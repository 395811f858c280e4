/*
 * Deprecated document sidebar context exposing external URIs, a read-only flag, and notices for
 * loaded data and added work item elements.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.google.gwt.dom.client.Element;

import java.util.Set;

@Deprecated
public interface OldDocumentSidebarPanelContext extends SidebarPanelContext {

    Set<String> getExternalUris();

    boolean isReadOnly();

    void dataLoaded();

    void workItemElementAdded(Element element);

}
