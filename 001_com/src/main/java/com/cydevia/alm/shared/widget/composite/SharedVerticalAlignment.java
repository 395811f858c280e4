package com.cydevia.alm.shared.widget.composite;

import org.jetbrains.annotations.NotNull;

/**
 * Управляет вертикальным выравниванием.
 */
public interface SharedVerticalAlignment<T> {
	/**
	 * Выравнивание по верхнему краю
	 */
	@NotNull
	T top();

	/**
	 * Выравнивание по центру
	 */
	@NotNull
	T middle();

	/**
	 * Выравнивание по нижнему краю
	 */
	@NotNull
	T bottom();
}
