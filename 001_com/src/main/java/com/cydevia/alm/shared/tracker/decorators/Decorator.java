package com.cydevia.alm.shared.tracker.decorators;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 
 * Allows to decorate some WI in hierarchy / DW links
 */
public interface Decorator {

    /** 
     * @return how many different action can this Decoration return (1 and more)
     */
    int getMaxDecorationActionsCount();
    
    /**
     * @param objectURI - uri of target link
     * @param data - data of target link if available
     * @return decoration for an object which is refereced by uri
     */
    @Nullable
    <T> Decoration getDecoration(@NotNull String objectURI, @Nullable DecoratorReference<T> data);
    
    
    /**
     * A listener which allows to indicate when decoration was changed
     */
    interface DecorationListener {

        /**
         * @param uris - affected uris ot null if all uris can be affected
         */
        void decorationChanged(@Nullable Set<String> uris);
        
    }
    
    /**
     * Add a listener which allows to indicate when decoration was changed
     * 
     * @param listener
     */
    void addDecorationListener(@NotNull DecorationListener listener);
    
}
