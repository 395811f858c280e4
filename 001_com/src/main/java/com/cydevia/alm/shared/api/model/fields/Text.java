/*
 * Text value offering non-null plain text and HTML views, rendered through a
 * RichTextFieldRenderer.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;

import org.jetbrains.annotations.NotNull;

public interface Text extends CanRender<RichTextFieldRenderer> {
    
    @NotNull
    public String asPlainText();
    
    @NotNull
    public String asHtml();
    
    @Override
    @NotNull
    public RichTextFieldRenderer render();
    
    
}
