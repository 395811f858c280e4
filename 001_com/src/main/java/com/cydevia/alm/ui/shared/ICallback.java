/*
 * Receiver for a single value of type T, delivered through callback.
 */
package com.cydevia.alm.ui.shared;

public interface ICallback<T> {
	public void callback(T value);
}
