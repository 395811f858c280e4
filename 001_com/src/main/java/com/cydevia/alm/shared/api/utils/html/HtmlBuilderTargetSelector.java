package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;

/**
 * Double dispatch over output targets: each method returns the caller's T for that target, so
 * callers need no switch over targets.
 */
public interface HtmlBuilderTargetSelector<T> {
    
    /**
     * for an explicitly given builder target
     */
    @NotNull
    T target(@NotNull HtmlBuilderTarget target);
    
    /**
     * for GWT support
     */
    @NotNull
    T gwt();
    
    /**
     * for RPE-View support
     */
    @NotNull
    T rpeView();
    
    /**
     * Also chosen by RichTextRenderTarget for PDF and Excel output.
     */
    @NotNull
    T notifications();
    
    @NotNull
    T oldWiki();
    
    @NotNull
    T forFrame();
    
    /**
     * Use this target to produce Html/XML for generating documents or for on-line editor
     */
    @NotNull
    T dleEditor();
    
    /**
     * Use this target to produce HTML for save operations
     */
    @NotNull
    T dleSave();
}
