package com.cydevia.alm.shared.html.style;

/**
 * One of the keyword values a style property can take; toString gives the CSS keyword.
 */
public interface PropertyState {
}
