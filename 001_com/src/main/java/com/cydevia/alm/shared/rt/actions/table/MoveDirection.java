/*
 * Directions for a move: start, backward, forward or end.
 */
package com.cydevia.alm.shared.rt.actions.table;

public enum MoveDirection {
	START, BACKWARD, FORWARD, END;
}
