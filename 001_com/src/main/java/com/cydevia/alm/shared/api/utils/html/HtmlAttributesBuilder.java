/*
 * Declares a fluent builder for the attribute part of an opening HTML or XML tag. Every setter
 * returns an HtmlAttributesBuilder so calls can be chained, and most take a nullable value.
 * onClickMethod leaves the chain for a JsMethodInvocationBuilder, whose call(name) returns a
 * JsMethodArgumentsBuilder for adding the arguments of the script call.
 */
package com.cydevia.alm.shared.api.utils.html;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows to build attributes part of opening HTML/XML tag.
 * You should not call any methods after your calls to {@link HtmlContentBuilder}.
 */
public interface HtmlAttributesBuilder {
    
    @NotNull
    HtmlAttributesBuilder id(@Nullable String id);
    
    @NotNull
    HtmlAttributesBuilder className(@Nullable String className);
    
    @NotNull
    HtmlAttributesBuilder style(@Nullable String style);
    
    /**
     * These two overloads accept the same two link types that HtmlBuilderTarget.toEncodedUrl
     * accepts.
     */
    @NotNull
    HtmlAttributesBuilder href(@Nullable PortalLink link);
    
    @NotNull
    HtmlAttributesBuilder href(@Nullable HtmlLink link);
    
    @NotNull
    HtmlAttributesBuilder target(@Nullable String target);
    
    @NotNull
    HtmlAttributesBuilder onClick(@Nullable String js);
    
    /**
     * Returns a different builder type, so further attribute calls cannot be chained after it.
     */
    @NotNull
    JsMethodInvocationBuilder onClickMethod();
    
    @NotNull
    HtmlAttributesBuilder name(@Nullable String name);
    
    @NotNull
    HtmlAttributesBuilder title(@Nullable String title);
    
    @NotNull
    HtmlAttributesBuilder border(@Nullable String border);
    
    @NotNull
    HtmlAttributesBuilder width(@Nullable String width);
    
    @NotNull
    HtmlAttributesBuilder height(@Nullable String height);
        
    @NotNull
    HtmlAttributesBuilder cellpadding(@Nullable String cellpadding);
        
    @NotNull
    HtmlAttributesBuilder cellspacing(@Nullable String cellspacing);
        
    @NotNull
    HtmlAttributesBuilder rowspan(@Nullable String rowspan);
        
    @NotNull
    HtmlAttributesBuilder colspan(@Nullable String colspan);

    @NotNull
    HtmlAttributesBuilder align(@Nullable String align);
    
    @NotNull
    HtmlAttributesBuilder type(@Nullable String type);
    
    @NotNull
    HtmlAttributesBuilder charset(@Nullable String charset);
    
    /**
     * Takes no argument, so what it writes is decided by the implementation, not by the caller.
     */
    @NotNull
    HtmlAttributesBuilder javascript();
    
    @NotNull
    HtmlAttributesBuilder src(@Nullable HtmlLink link);
    
    /**
     * This and the next two also take no arguments; their output is chosen by the implementation.
     */
    @NotNull
    HtmlAttributesBuilder dleEventCanceling();
    
    @NotNull
    HtmlAttributesBuilder dleControlSelectCanceling();
        
    @NotNull
    HtmlAttributesBuilder contentNotEditable();
        
    /**
     * Covers attributes that have no dedicated method; the name is required while the value may be
     * null.
     */
    @NotNull
    HtmlAttributesBuilder byName(@NotNull String attrName, @Nullable String value);
        
    /**
     * Unlike the other setters, this and start take an int, so their value can never be absent.
     */
    @NotNull
    HtmlAttributesBuilder lastKnownIndex(int dleLocation);
 
    @NotNull
    HtmlAttributesBuilder start(int startValue);

    @NotNull
    HtmlAttributesBuilder readOnly();
    
    /**
     * Appends attribute which does not require any value. For example, it may be "disabled" attribute. 
     */
    @NotNull
    HtmlAttributesBuilder booleanAttribute(@NotNull String name);    
}
