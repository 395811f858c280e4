/*
 * Display widget for rich-text content that shares the content, script execution, minimum-width
 * and overflow setters of SharedRichTextArea. Its getHandlers exposes only click registration.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedRichTextPreview extends SharedWidget<SharedRichTextPreview>, ExecutorInContext {

    @NotNull
    SharedRichTextPreview setContent(@Nullable String content);

    void executeScripts(@NotNull ImmutableStrictList<String> queue);

    @NotNull
    SharedRichTextHandlers getHandlers();

    @NotNull
    SharedRichTextPreview setMinWidth(@Nullable Integer minWidth);

    @NotNull
    SharedRichTextPreview setOverflowY(@Nullable String overflow);

}
