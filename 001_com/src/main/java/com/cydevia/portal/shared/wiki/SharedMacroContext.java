/*
 * Read-only view of where a macro is rendered: its space, project, document and revisions,
 * free-form properties, and the display-mode flags. It can be sent through GWT RPC and standard
 * Java serialization.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface SharedMacroContext extends IsSerializable, Serializable {

    String getSpaceName();

    @Nullable
    String getProjectId();

    @Nullable
    String getProjectGroup();

    String getDocumentName();

    String getDocumentRevision();

    String get(String propName);

    String getRevision();

    boolean isInDocumentEditor();

    boolean isInCompareMode();

    boolean isInHistoryMode();

    boolean isInReadOnlyMode();

    boolean isInPdfMode();

}
