package com.cydevia.alm.shared.widget;

import com.google.gwt.dom.client.Node;

import org.jetbrains.annotations.Nullable;

/**
 * Mutation event firing when content of widget was changed by javascript.
 *
 */
public interface SharedMutationEvent extends SharedEvent {

    /**
     * Both values may be null, for example when content is added or removed rather than changed.
     */
    @Nullable
    String getOldValue();
    
    @Nullable
    String getNewValue();
    
    @Nullable
    Node getRelatedNode();
    
}
