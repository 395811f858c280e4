/*
 * Offers one method per supported tag plus byName for any other, returning T so the same tag list
 * can produce different result types; HtmlContentBuilder.tag() binds T to HtmlTagBuilder.
 */
package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;

public interface HtmlTagSelector<T> {
    
    @NotNull
    T a();
    
    @NotNull
    T div();
    
    @NotNull
    T span();
    
    @NotNull
    T h1();
    
    @NotNull
    T h2();
    
    @NotNull
    T h3();
    
    @NotNull
    T h4();
    
    @NotNull
    T h5();
    
    @NotNull
    T h6();
    
    @NotNull
    T hr();
    
    @NotNull
    T p();

    @NotNull
    T pre();

    @NotNull
    T table();
        
    @NotNull
    T tbody();
        
    @NotNull
    T tr();
        
    @NotNull
    T th();
        
    @NotNull
    T td();
        
    @NotNull
    T img();
    
    @NotNull
    T i();

    @NotNull
    T b();
    
    @NotNull
    T br(); // use only one br tag as full html tag like <br></br> is not allowed.
        
    @NotNull
    T sub();
        
    @NotNull
    T sup();
    
    @NotNull
    T ul();
    
    @NotNull
    T ol();
    
    @NotNull
    T li();
    
    @NotNull
    T caption();

    @NotNull
    T script();
    
    /**
     * Fallback for tag names without a dedicated method; the name must not be null.
     */
    @NotNull
    T byName(@NotNull String name);
        
    @NotNull
    T style();
}
