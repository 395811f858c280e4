/*
 * Contract for an embedded rich-text editor widget whose setters configure source, stylesheet URL,
 * content, minimum width, vertical overflow, tab order and read-only state, most returning the
 * widget for chaining. getHandlers exposes event registration, executeCommand exposes the
 * clipboard commands, and executeScripts runs a queue of script strings. Callbacks can be set for
 * initialization and for the end of a resize.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedRichTextArea extends SharedWidget<SharedRichTextArea>, ExecutorInContext {
    
    @NotNull
    SharedRichTextArea setSrc(@Nullable String src);

    @NotNull
    SharedRichTextArea setCssUrl(@Nullable String cssUrl);


    @NotNull
    SharedRichTextArea setInitializeHandler(@NotNull Runnable initializeHandler);

    @NotNull
    SharedRichTextArea setResizeHandler(@NotNull Runnable resizeEndHandler);


    @NotNull
    SharedRichTextAreaHandlers getHandlers();

    @Nullable
    String getContent();

    @NotNull
    SharedRichTextArea setContent(@Nullable String content);

    @NotNull
    SharedRichTextArea setTabIndex(int tabIndex);

    
    /**
     * Unlike the other setters, returns nothing, so it cannot be chained.
     */
    void setFocus(boolean focused);

    @NotNull
    SharedRichTextArea setMinWidth(@Nullable Integer minWidth);

    @NotNull
    SharedRichTextArea setOverflowY(@Nullable String overflow);

    @NotNull
    SharedRichTextArea setReadOnly(boolean enabled);

    /**
     * Returns the object on which cut, copy and paste are invoked.
     */
    @NotNull
    SharedRichTextAreaCommands executeCommand();

    
    void autoResize();
     
    void executeScripts(@NotNull ImmutableStrictList<String> queue);
    
    void setOuterScrollStateFactory(@Nullable OuterScrollStateFactory factory);

}
