/*
 * Base for builders of a PDF export URL. It holds the shared context, a reference to a model
 * object and a map of string parameters, and leaves building the EasyURL to subclasses through
 * generate.
 */
package com.cydevia.alm.shared.rt.export;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.ui.shared.EasyURL;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPdfExportUrlGenerator {

    @NotNull
    protected final SharedContext             context;
    @NotNull
    protected final ModelObjectReference      reference;
    @NotNull
    protected final StrictMap<String, String> parameters;

    public AbstractPdfExportUrlGenerator(@NotNull SharedContext context, @NotNull ModelObjectReference reference, @NotNull StrictMap<String, String> parameters) {
        super();
        this.context = context;
        this.reference = reference;
        // The parameter map is stored by reference, so changes the caller makes later are seen by
        // generate.
        this.parameters = parameters;
    }

    /**
     * Subclasses must return a non-null URL built from the fields above.
     */
    @NotNull
    abstract public EasyURL generate();

}
