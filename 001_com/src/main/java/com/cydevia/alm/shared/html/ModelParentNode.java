/*
 * Adds child-editing operations for nodes that can hold children: removing, appending, inserting
 * by index or beside an existing child, and replacing. ModelTreeModifier copies the StrictList
 * from getChildNodes before it moves any children.
 */
package com.cydevia.alm.shared.html;

import com.cydevia.alm.shared.api.utils.collections.StrictList;

import org.jetbrains.annotations.NotNull;

public interface ModelParentNode<N extends ModelNode, P extends ModelParentNode> extends ModelNode<N, P> {

	void removeChild(@NotNull N node);

	void removeChild(int childIndex);

	void appendChild(@NotNull N node);

	void insertChild(int childIndex, @NotNull N node);

	void insertChildAfter(@NotNull N child, @NotNull N newChild);

	void insertChildBefore(@NotNull N child, @NotNull N newChild);

	void replaceChild(@NotNull N oldChild, @NotNull N newChild);

	@NotNull
	StrictList<N> getChildNodes();
}
