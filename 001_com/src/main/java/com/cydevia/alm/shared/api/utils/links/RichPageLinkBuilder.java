package com.cydevia.alm.shared.api.utils.links;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rich page builder with selection. revision, additionalParameters and history each return this
 * builder, so options chain before the link is rendered.
 */
public interface RichPageLinkBuilder extends LinkBuilderWithSelection {

    @NotNull
    RichPageLinkBuilder revision(@Nullable String revision);

    @NotNull
    RichPageLinkBuilder additionalParameters(@NotNull StrictMap<String, String> additionalParameters);

    @NotNull
    RichPageLinkBuilder history();

}
