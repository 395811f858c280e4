/*
 * Builds the URL for a rich page PDF export: a fixed rich-page path, query parameters naming the
 * page's prototype and path, optional baseline and revision parameters, and the caller's extra
 * parameters.
 */
package com.cydevia.alm.shared.rpe.export;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.rt.export.AbstractPdfExportUrlGenerator;
import com.cydevia.alm.ui.shared.EasyURL;

import org.jetbrains.annotations.NotNull;

public class RpePdfExportUrlGenerator extends AbstractPdfExportUrlGenerator {

    public RpePdfExportUrlGenerator(@NotNull SharedContext context,
            @NotNull ModelObjectReference reference, @NotNull StrictMap<String, String> parameters) {
        super(context, reference, parameters);
    }

    @Override
    @NotNull
    public EasyURL generate() {
        EasyURL result = new EasyURL();

        // Produces the path cydevia/richpagehome/richpage.html.
        result.addPathParts("cydevia", "richpagehome", "richpage.html");

        result.setQueryParam("_prototype", reference.prototype().name());
        result.setQueryParam("_path", reference.toPath());

        // The baseline comes from the shared context and the revision from the reference; each is
        // set only when non-null, so a view with neither gets neither parameter.
        if (context.baselineRevision() != null) {
            result.setQueryParam("_baseline", context.baselineRevision());
        }
        if (reference.requestedRevision() != null) {
            result.setQueryParam("_revision", reference.requestedRevision());
        }

        // Caller parameters are added after the fixed ones.
        result.addQueryParams(parameters.asMap());

        return result;
    }

}
