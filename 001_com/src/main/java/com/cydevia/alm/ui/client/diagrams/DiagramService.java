/*
 * Declares the synchronous GWT RPC contract at the relative path DiagramService. It uploads
 * diagram data with image properties for an editor id, and fetches diagram data from a data URL.
 */
package com.cydevia.alm.ui.client.diagrams;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.ui.shared.diagrams.DiagramUploadData;

import java.util.Map;

@RemoteServiceRelativePath("DiagramService")
public interface DiagramService extends RemoteService {

    DiagramUploadData uploadDiagram(String jsDiagramEditorId, DiagramData data, Map<String, String> diagramProperties);

    DiagramData getDiagramData(String dataUrl);
}
