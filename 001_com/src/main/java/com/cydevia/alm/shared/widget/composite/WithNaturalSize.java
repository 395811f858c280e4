/*
 * Declares reading a natural size and setting a size in pixels or in percent.
 */
package com.cydevia.alm.shared.widget.composite;

public interface WithNaturalSize {
	int getNaturalSize();
	void setSizeInPx(int size);
	void setSizeInPct(int size);
}
