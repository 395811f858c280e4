/*
 * Adapts a CodeMirror TextMark to the shared marker interface: remove goes straight to the mark,
 * and find converts the mark's range into a ClientInterval.
 */
package com.cydevia.alm.client.widget.input.hightligharea;

import com.google.codemirror2_gwt.client.Interval;
import com.google.codemirror2_gwt.client.TextMark;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedInterval;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedTextMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientTextMarker implements SharedTextMarker {

    private TextMark delegate;

    private ClientTextMarker() {
    }

    public ClientTextMarker(@NotNull TextMark textMark) {
        this.delegate = textMark;
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    @Nullable
    @Override
    public SharedInterval find() {
        // Each call asks the mark for its current range, so the interval reflects edits made since
        // marking; a null range is returned as null.
        Interval value = this.delegate.find();
        return value == null ? null : new ClientInterval(value);
    }
}
