/*
 * Serializable bundle for a document comparison: the source document's scope, revision and query,
 * and the target's project, space, name, revision and query, with display labels for the space and
 * document.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IScope;

public class CompareDocumentParameters implements IsSerializable {

    public IScope sourceDocumentScope;
    public String revision;
    public String query;
    public String targetProjectId;
    public String targetSpace;
    public String targetSpaceLabel;
    public String targetName;
    public String targetLabel;
    public String targetRevision;
    public String targetQuery;
}
