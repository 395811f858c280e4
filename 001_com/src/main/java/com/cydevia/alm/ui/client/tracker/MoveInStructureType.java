/*
 * Placement choices that moveInsideDocument applies relative to its target argument.
 */
package com.cydevia.alm.ui.client.tracker;

public enum MoveInStructureType {
    After, Before, AsFirstChild, AsLastChild;
}
