/*
 * Boolean queries on a field's state, reached through Field.is(): custom, empty, required,
 * defined.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface ReadOnlyFieldStateAnalyzer {
    
    public boolean custom();
    
    public boolean empty();
    
    public boolean required();
    
    public boolean defined();
    
    
}
