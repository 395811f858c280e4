/*
 * Single hook that writes the fields section of a notification.
 */
package com.cydevia.alm.administration.web.server;

public interface IFieldsRenderer {
    void renderFields();
}
