/*
 * Scope of a navigation item: a project group path, a project ID, or a DS path with folder flags.
 * It is serializable for both GWT-RPC and plain Java.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public interface IScope extends IsSerializable, Serializable {

    /**
     * JSShortcutData.getPersistScope writes one of these before "/", e.g. "project/p1".
     * decodeScope reads back the group, project, doc_folder, document and source_code forms.
     */
    public static final String PROJECT = "project";
    public static final String GROUP = "group";
    public static final String DOCUMENT = "document";
    public static final String DOCUMENT_FOLDER = "doc_folder";
    public static final String SOURCE_CODE = "source_code";
    public static final String MODULE = "module";
    public static final String MODULES_FOLDER = "mod_folder";
    
    String getProjectGroupPath();

    String getProjectId();

    String getDSPath();

    boolean isDSFolder();
    
    boolean isSourceCodeFolder();
    
    @Override
    boolean equals(Object obj);

}
