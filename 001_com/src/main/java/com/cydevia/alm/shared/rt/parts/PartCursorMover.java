/*
 * Moves a part's cursor to its start or its end.
 */
package com.cydevia.alm.shared.rt.parts;

public interface PartCursorMover
{

    void toStart();
    
    void toEnd();

}
