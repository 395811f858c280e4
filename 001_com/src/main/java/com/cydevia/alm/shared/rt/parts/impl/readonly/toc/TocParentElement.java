/*
 * Exposes the child TOC nodes held by a parent in the tree.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.api.utils.collections.StrictList;

public interface TocParentElement {

	StrictList<TocNode<? extends TocNode>> getChildren();
}
