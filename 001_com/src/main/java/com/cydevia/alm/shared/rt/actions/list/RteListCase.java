/*
 * Contract for list-toolbar cases that apply ordered or unordered list formatting.
 */
package com.cydevia.alm.shared.rt.actions.list;

public interface RteListCase {

	void executeOl();

	void executeUl();
}
