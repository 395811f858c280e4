package com.cydevia.alm.ws.encoding.typedlist;

/**
 * Marker interface to be used when registering typed lists in the Axis type mapping.
 */
public interface ListMarker {
}
