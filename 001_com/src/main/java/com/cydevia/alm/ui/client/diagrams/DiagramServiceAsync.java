/*
 * Callback form of the diagram RPC contract, implemented by GWT.create proxies. Each method
 * mirrors the synchronous one and delivers its result to the AsyncCallback.
 */
package com.cydevia.alm.ui.client.diagrams;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.ui.shared.diagrams.DiagramUploadData;

import java.util.Map;

public interface DiagramServiceAsync {

    void uploadDiagram(String jsDiagramEditorId, DiagramData data, Map<String, String> diagramProperties, AsyncCallback<DiagramUploadData> async);

    void getDiagramData(String dataUrl, AsyncCallback<DiagramData> async);
}
