/*
 * Builds the URL of the document page for PDF export from the project id, the space path joined
 * with the document name, optional baseline and revision values, and the caller's extra
 * parameters.
 */
package com.cydevia.alm.shared.dle.export;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.rt.export.AbstractPdfExportUrlGenerator;
import com.cydevia.alm.ui.shared.EasyURL;

import org.jetbrains.annotations.NotNull;

public class DlePdfExportUrlGenerator extends AbstractPdfExportUrlGenerator {

    public DlePdfExportUrlGenerator(@NotNull SharedContext context, @NotNull DocumentReference reference, @NotNull StrictMap<String, String> parameters) {
        super(context, reference, parameters);
    }

    @NotNull
    @Override
    public EasyURL generate() {
        // The cast relies on the constructor having been given a DocumentReference.
        final DocumentReference documentReference = (DocumentReference) reference;
        final EasyURL result = new EasyURL();
        result.addPathParts("cydevia", "modulehome", "document.html"); //NON-NLS
        result.setQueryParam("projectId", reference.projectId());
        // For example, space path "a/b" and name "Spec" give moduleLocation "a/b/Spec".
        result.setQueryParam("moduleLocation", documentReference.spaceReference().spacePath() + "/" + documentReference.name());
        String baseline = context.baselineRevision();
        String requestedRevision = reference.requestedRevision();
        // The context baseline takes priority: baseline "10" with requested "12" gives baseline=10
        // and revision=12, while only requested "12" gives baseline=12 and revision=12.
        if (baseline != null || requestedRevision != null) {
            final String value = baseline != null ? baseline : requestedRevision;
            result.setQueryParam("baseline", value);
        }
        if (requestedRevision != null) {
            result.setQueryParam("revision", requestedRevision);
        }

        result.setQueryParam("newDle", Boolean.TRUE.toString());
        // Caller parameters are added after all fixed parameters.
        result.addQueryParams(parameters.asMap());

        return result;
    }
}
