package com.cydevia.alm.shared.widget.composite;

import org.jetbrains.annotations.NotNull;

/**
 * Управляет горизонтальным выравниванием.
 */
public interface SharedHorizontalAlignment<T> {
	/**
	 * Выравнивание по левому краю
	 */
	@NotNull
	T left();

	/**
	 * Выравнивание по центру
	 */
	@NotNull
	T center();

	/**
	 * Выравнивание по правому краю
	 */
	@NotNull
	T right();
}
