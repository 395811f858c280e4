package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.html.selection.HtmlRangeReference;

import org.jetbrains.annotations.NotNull;

/*
 * TextRange represents occurrence of searched text in part.
 * TextOccurrence belonging to placeholder part does not have text range and they have only part elementId.
 */
public class TextRange {

    @NotNull
    private final HtmlRangeReference rangeReference;

    /**
     * Taken as given by the creator; this class does not compute it.
     */
    private final boolean editable;

    public TextRange(@NotNull HtmlRangeReference rangeReference, boolean editable) {
        this.rangeReference = rangeReference;
        this.editable = editable;
    }

    @NotNull
    public HtmlRangeReference getRangeReference() {
        return rangeReference;
    }

    public boolean isEditable() {
        return editable;
    }

}
