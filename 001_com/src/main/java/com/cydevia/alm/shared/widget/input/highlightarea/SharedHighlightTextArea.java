/*
 * Declares a text area with highlighting. It tracks validation errors and unsaved changes and has
 * line-count, refresh, scrolling and full-screen operations. Change, blur and per-key callbacks
 * are plain Runnables. Read-only ranges are marked by line and position and return a
 * SharedTextMarker, and such markers can then bound getText.
 */
package com.cydevia.alm.shared.widget.input.highlightarea;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedHighlightTextArea extends SharedWidget<SharedHighlightTextArea> {
    
    @NotNull
    SharedHighlightTextArea setValue(@Nullable final String value);
    
    @NotNull
    String getValue();
    
    @NotNull
    SharedHighlightTextArea focus();
    
    boolean hasValidationErrors();
    
    boolean hasChanges();

    @NotNull
    SharedHighlightTextArea setChangeHandler(@NotNull final Runnable changeHandler);

    @NotNull
    SharedHighlightTextArea setBlurHandler(@NotNull final Runnable blurHandler);
    
    /**
     * Binds a Runnable to the key named by the string.
     */
    @NotNull
    SharedHighlightTextArea setKeyHandler(@NotNull String key, @NotNull final Runnable editHandler);
    
    int getLineCount();
    
    void refresh();
    
    void scrollToCursor();
    
    void switchToFullScreen();
    
    /**
     * Each range end is a line and a position within that line; the class name is applied to the
     * marked text.
     */
    @NotNull
    SharedTextMarker markAsReadOnlyText(final int lineFrom,
                                        final int positionFrom,
                                        final int lineTo,
                                        final int positionTo,
                                        @NotNull String className);
    
    /**
     * Either marker may be null.
     */
    @NotNull
    String getText(@Nullable final SharedTextMarker from, @Nullable final SharedTextMarker to);
    
}
