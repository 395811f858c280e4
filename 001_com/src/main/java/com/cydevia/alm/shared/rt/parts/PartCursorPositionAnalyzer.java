/*
 * Reports whether a cursor sits at a part's start or end.
 */
package com.cydevia.alm.shared.rt.parts;

public interface PartCursorPositionAnalyzer
{

    boolean atStart();
    
    boolean atEnd();

}
