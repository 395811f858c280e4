package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inline frame showing a URL or given HTML.
 */
public interface SharedFrame extends SharedWidget<SharedFrame> {

    /**
     * May be null.
     */
    @Nullable
    String getUrl();

    @NotNull
    SharedFrame setUrl(@NotNull String url);

    @NotNull
    SharedFrame addOnLoadHandler(@NotNull SharedEventHandler handler);

    /**
     * Writes the given HTML into the frame's document.
     */
    @NotNull
    SharedFrame setContent(@NotNull String html);

    void print();

    /**
     * Ids of the script elements the frame's content loads.
     */
    @NotNull
    SharedFrame setScriptIds(@NotNull ImmutableStrictList<String> elementIds);

    @NotNull
    SharedFrame setName(@NotNull String name);

    /**
     * Replaces the inner HTML of the element with the given id inside the frame.
     */
    void setElementInnerHtml(@NotNull String elementId, @NotNull String html);
}
