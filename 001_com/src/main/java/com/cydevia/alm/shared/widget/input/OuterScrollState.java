/*
 * Single-method handle whose restore() call puts a held scroll state back.
 */
package com.cydevia.alm.shared.widget.input;

public interface OuterScrollState {
    void restore();
}
