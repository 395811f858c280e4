/*
 * Lets callers check whether page content can be reset, and then reset it.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

public interface InternalCanResetPageContent {

    boolean canResetPageContent();

    void resetPageContent();
}
