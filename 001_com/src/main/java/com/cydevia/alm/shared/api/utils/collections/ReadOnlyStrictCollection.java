/*
 * Read queries and transformations shared by the strict collections, with GWT RPC and Java
 * serialization markers; toTransformed has one overload for transformers whose result may be null.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface ReadOnlyStrictCollection<E> extends IterableWithSize<E>, IsSerializable, Serializable {

	boolean contains(@NotNull E element);

	boolean containsAll(@NotNull Iterable<? extends E> elements);

	@NotNull
	<T> ReadOnlyStrictCollection<T> toTransformed(@NotNull NotStrictTransformer<E, T> transformer);

	@NotNull
	<T> ReadOnlyStrictCollection<T> toTransformed(@NotNull StrictTransformer<E, T> transformer);

}
