/*
 * Plain text field that adds persisted HTML and narrows render to RichTextFieldRenderer.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface RichTextField extends PlainTextField {
    
    @NotNull
    public String persistedHtml(); 
    
    
    @Override
    @NotNull
    public RichTextFieldRenderer render();
    
    
}
