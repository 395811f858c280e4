/*
 * Declares the handler that searches one accumulated run of text nodes.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import org.jetbrains.annotations.NotNull;

public interface TextNodesProcessor {

    void processTextNodes(@NotNull TextNodes textNodes);
}
