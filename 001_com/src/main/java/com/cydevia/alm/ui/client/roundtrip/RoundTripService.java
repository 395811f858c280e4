/*
 * Declares the GWT RPC contract for round-trip export and import of a document. Round-trip data
 * for a document comes from getRoundTripData, an export is started with startExport and can be
 * fetched again by id through getExport. An import takes an attachment id, which
 * validateImportFile can check before startImport is called. The relative path annotation binds
 * the stub to the RoundTripService servlet path.
 */
package com.cydevia.alm.ui.client.roundtrip;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.roundtrip.JSField;
import com.cydevia.portal.shared.roundtrip.JSRoundTripData;
import com.cydevia.portal.shared.roundtrip.ValidationMessage;

import java.util.List;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("RoundTripService")
public interface RoundTripService extends RemoteService {
    JSRoundTripData getRoundTripData(DocumentReference documentReference);

    JSExporter.JSExport startExport(JSRoundTripData.JSRoundTripType type, List<JSField> fields, boolean full, IScope scope, String projectId, String spaceId, String documentName);
    
    JSExporter.JSExport getExport(String exportId);

    ValidationMessage validateImportFile(String attachmentId);
    
    JSImportData.JSImportInfo startImport(String attachmentId, boolean ignoreVersion, boolean skipCalculations, IScope scope);
}
