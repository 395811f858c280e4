package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;

public interface HtmlTagBuilder {
    
    /**
     * Last call after which any method on this builder or on object obtained from this builder should not be called.
     */
    public void finished();
    
    /**
     * Attributes must be set before append is called, because append closes the opening tag.
     */
    @NotNull
    HtmlAttributesBuilder attributes();
    
    /**
     * @return new content builder.
     */
    @NotNull
    HtmlContentBuilder append(); // calling it closes attributes part of opening tag
}
