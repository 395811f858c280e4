/*
 * Paste context for the RPE editor; it passes its event context and paste source provider to the
 * common part paste context.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

public class RpePasteContext extends CommonPartPasteContext<RpeEventContext> {

    public RpePasteContext(@NotNull RpeEventContext eventContext, @NotNull SourceOfPasteProvider sourceProvider) {
        super(eventContext, sourceProvider);
    }


}
