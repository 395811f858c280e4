package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

/**
 * Supplies field labels, values and emptiness to the server-side layouters.
 */
public interface IServerLayoutClient {

    void renderField(IHTMLBuilder builder, String fieldName, boolean isID);
    
    String getFieldLabel(String fieldName);

    boolean isEmpty(String field);
}
