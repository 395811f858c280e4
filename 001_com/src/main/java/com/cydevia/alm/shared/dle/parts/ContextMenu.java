/*
 * Contract for an object that builds a context menu when create is called.
 */
package com.cydevia.alm.shared.dle.parts;

public interface ContextMenu {

    void create();

}
