/*
 * Adapts a SharedMacroContext to the server-side MacroContext. Every page, project, revision and
 * mode query is forwarded unchanged to the wrapped delegate, while the UI context and the object
 * resolver come from this class itself. The delegate is fixed at construction and never replaced.
 * The two local fields are filled by their initializers before the constructor body runs.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.ObjectResolver;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegateMacroContext implements MacroContext {
    
    /**
     * Each context builds its own resolver. ObjectResolverImpl's constructor looks up platform
     * services and runs Guice member injection, so creating a context is not free.
     */
    @NotNull
    private ObjectResolver objectResolver = new ObjectResolverImpl();
    
    /**
     * Taken from the server-wide ServerUiContext singleton when the context is built, not from the
     * delegate.
     */
    @NotNull
    private UiContext uiContext = ServerUiContext.getInstance();
    
    @NotNull
    private final SharedMacroContext delegate;
    
    public DelegateMacroContext(@NotNull SharedMacroContext delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public String getSpaceName() {
        return delegate.getSpaceName();
    }
    
    @Override
    @Nullable
    public String getProjectId() {
        return delegate.getProjectId();
    }
    
    @Override
    @Nullable
    public String getProjectGroup() {
        return delegate.getProjectGroup();
    }
    
    @Override
    public String getDocumentName() {
        return delegate.getDocumentName();
    }
    
    @Override
    public String getDocumentRevision() {
        return delegate.getDocumentRevision();
    }
    
    @Override
    public String get(String propertyName) {
        return delegate.get(propertyName);
    }
    
    @Override
    public String getRevision() {
        return delegate.getRevision();
    }
    
    @Override
    public boolean isInDocumentEditor() {
        return delegate.isInDocumentEditor();
    }
    
    @Override
    public boolean isInCompareMode() {
        return delegate.isInCompareMode();
    }
    
    @Override
    public boolean isInHistoryMode() {
        return delegate.isInHistoryMode();
    }
    
    @Override
    public boolean isInReadOnlyMode() {
        return delegate.isInReadOnlyMode();
    }
    
    @Override
    public boolean isInPdfMode() {
        return delegate.isInPdfMode();
    }
    
    /**
     * Unlike the getters above, this and getObjectResolver return this object's own fields rather
     * than anything from the delegate.
     */
    @Override
    @NotNull
    public UiContext getUiContext() {
        return uiContext;
    }
    
    @Override
    @NotNull
    public ObjectResolver getObjectResolver() {
        return objectResolver;
    }
}
