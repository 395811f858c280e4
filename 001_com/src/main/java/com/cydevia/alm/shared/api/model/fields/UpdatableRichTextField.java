/*
 * Rich text field that can be written as plain text or as nullable persisted HTML.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public interface UpdatableRichTextField extends RichTextField, UpdatablePlainTextField {
 
    public void setPersistedHtml(@Nullable String html);
    
    
}
