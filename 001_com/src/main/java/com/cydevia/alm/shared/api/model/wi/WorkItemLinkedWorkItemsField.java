/*
 * Linked work items field that can be iterated with a known size and also splits the links into
 * direct links, back links and external links. all() returns entries typed only as renderable, so
 * callers can display them without knowing which kind of link each one is.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.wi.linked.ExternallyLinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface WorkItemLinkedWorkItemsField
	extends Field
	, IterableWithSize<LinkedWorkItem>
{

	@NotNull
	IterableWithSize<LinkedWorkItem> direct();

	@NotNull
	IterableWithSize<LinkedWorkItem> directIfCan();

	@NotNull
	IterableWithSize<LinkedWorkItem> back();

	@NotNull
	IterableWithSize<ExternallyLinkedWorkItem> external();

	@NotNull
	IterableWithSize<CanRender<Renderer>> all();

}
