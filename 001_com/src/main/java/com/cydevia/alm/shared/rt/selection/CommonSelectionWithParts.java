/*
 * Contract for a selection resolved against rich-text parts: whether it is a bare cursor, its
 * range, whether it is editable, a formatter factory, and passing browser events to a parts change
 * detector.
 */
package com.cydevia.alm.shared.rt.selection;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonSelectionWithParts {

    void detectChangeFromBrowserEvent(@NotNull AbstractEvent event,
            @NotNull PartsChangeDetector changeDetector);

    boolean isOnlyCursor();

    /**
     * May be null for selections that have no range.
     */
    @Nullable
    HtmlRange getRange();

    boolean isEditable();

    @NotNull
    FormatterFactory getFormatterFactory();
}
