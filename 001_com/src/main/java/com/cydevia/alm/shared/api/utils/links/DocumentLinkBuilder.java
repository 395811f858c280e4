/*
 * Fluent builder for a document link. Eight of its setters return this same builder, so options
 * can be chained in one expression. compareView and tabTree end the chain instead, with a finished
 * link and a tree builder.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentLinkBuilder extends LinkBuilderWithSelection {

    @NotNull
    DocumentLinkBuilder revision(@Nullable String revision);

    /**
     * Both revisions are required, and the result is a finished link rather than a builder, so no
     * document option can follow it.
     */
    @NotNull
    PortalLink compareView(@NotNull String leftRevision, @NotNull String rightRevision);

    @NotNull
    DocumentTreeLinkBuilder tabTree();

    @NotNull
    DocumentLinkBuilder filter(@Nullable String query);

    @NotNull
    DocumentLinkBuilder sidebarTestRun(@Nullable String testRun);

    @NotNull
    DocumentLinkBuilder tab(@NotNull String tab);

    @NotNull
    DocumentLinkBuilder history();

    @NotNull
    DocumentLinkBuilder sidebarApprovals(boolean expanded);

    @NotNull
    DocumentLinkBuilder sidebarSignatures(@Nullable String engine, boolean expanded);

    @NotNull
    DocumentLinkBuilder sorting(@Nullable String sorting);

}
