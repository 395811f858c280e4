/*
 * Presents a language definition as just its identifier and label, each read from the wrapped
 * definition when asked.
 */
package com.cydevia.alm.ws.encoding.languages;

import com.cydevia.alm.tracker.model.ILanguageDefinition;

public class LanguageDefinitionWrapper {

    private final ILanguageDefinition delegate;
    
    public LanguageDefinitionWrapper(ILanguageDefinition delegate){
        this.delegate = delegate;
    }
    
    public String getId() {
        return delegate.getId();
    }
    
    public String getLabel() {
        return delegate.getLabel();
    }
}
