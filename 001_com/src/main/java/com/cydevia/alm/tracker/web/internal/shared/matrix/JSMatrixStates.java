/*
 * Int codes for a matrix cell's link or suspect state.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

public class JSMatrixStates {

    public static final int STATE_NONE = 0;
    public static final int STATE_EXISTS = 1;
    public static final int STATE_ADDED = 2;
    public static final int STATE_REMOVED = 3;
}
