package com.cydevia.reina.web.shared.rpc;

/**
 * Marker only; it declares no methods to implement.
 */
public interface IJSSerializable {
    // just marker interface
}
