/*
 * Callbacks a rich-page part can implement for editor events. They prepare the part before a cut
 * or copy, with a flag for another document, and handle a paste with a boolean result. They also
 * turn a browser event and an optional selection into changes for a DleChangesDetector.
 */
package com.cydevia.alm.shared.rpe.parts;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.DleChangesDetector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RpePartEventsHandler {
   void processBeforeCutCopy(boolean isOtherDocument, @NotNull DocumentReference documentReference);
   boolean processForPasting(@NotNull DlePasteContext context);
   void detectChangeFromBrowserEvent(@NotNull AbstractEvent<DleEventContext> event, @Nullable HtmlRange selection, @NotNull DleChangesDetector changesDetector);
}
