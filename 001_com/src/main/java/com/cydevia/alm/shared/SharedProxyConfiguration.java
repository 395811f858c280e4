/*
 * Declares no methods, so implementers need provide nothing.
 */
package com.cydevia.alm.shared;

public interface SharedProxyConfiguration {
}
