/*
 * Copies the start and end cursors of a CodeMirror interval into two ClientPosition values, so
 * shared code can read a marker's range without the CodeMirror types.
 */
package com.cydevia.alm.client.widget.input.hightligharea;

import com.google.codemirror2_gwt.client.Interval;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedInterval;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedPosition;

import org.jetbrains.annotations.NotNull;

public class ClientInterval implements SharedInterval {

    private SharedPosition from;
    private SharedPosition to;

    /**
     * Leaves both positions null; only the public constructor fills them.
     */
    private ClientInterval() {
    }

    public ClientInterval(@NotNull Interval value) {
        from = new ClientPosition(value.getFrom());
        to = new ClientPosition(value.getTo());
    }

    @Override
    @NotNull
    public SharedPosition from() {
        return from;
    }

    @Override
    @NotNull
    public SharedPosition to() {
        return to;
    }
}
