/*
 * Asynchronous mirror of RoundTripService for client code. Each method takes the same arguments
 * plus an AsyncCallback typed with the synchronous return type, and results arrive only through
 * that callback. Names and parameter lists must match the synchronous interface for GWT to bind
 * the generated proxy.
 */
package com.cydevia.alm.ui.client.roundtrip;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.roundtrip.JSField;
import com.cydevia.portal.shared.roundtrip.JSRoundTripData;
import com.cydevia.portal.shared.roundtrip.ValidationMessage;

import java.util.List;

public interface RoundTripServiceAsync {
    void getRoundTripData(DocumentReference documentReference, AsyncCallback<JSRoundTripData> callback);
    /**
     * The arguments keep the exact order of startExport in RoundTripService.
     */
    void startExport(JSRoundTripData.JSRoundTripType type, List<JSField> fields, boolean full, IScope scope, String projectId,
            String spaceId, String documentName, AsyncCallback<JSExporter.JSExport> callback);
    void getExport(String exportId, AsyncCallback<JSExporter.JSExport> callback);
    
    void validateImportFile(String attachmentId, AsyncCallback<ValidationMessage> callback);
    void startImport(String attachmentId, boolean ignoreVersion, boolean skipCalculations, IScope scope, AsyncCallback<JSImportData.JSImportInfo> callback);
}
