/*
 * Subtype of PlainTextField that adds no members of its own.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface CodeField extends PlainTextField {
    
}
