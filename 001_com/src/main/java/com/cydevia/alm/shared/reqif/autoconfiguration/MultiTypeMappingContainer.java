/*
 * Single hook through which a container is told that a mapping type changed.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

public interface MultiTypeMappingContainer {

    void typeWasChange();
}
