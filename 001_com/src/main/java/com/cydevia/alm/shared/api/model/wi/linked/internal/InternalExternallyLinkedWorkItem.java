package com.cydevia.alm.shared.api.model.wi.linked.internal;

import com.cydevia.alm.shared.api.model.wi.linked.ExternallyLinkedWorkItem;

import org.jetbrains.annotations.NotNull;

/**
 * External link that carries a key for comparing two links.
 */
public interface InternalExternallyLinkedWorkItem extends ExternallyLinkedWorkItem {

    /**
     * Key by which two external links are compared.
     */
    @NotNull
    Object getCompareKey();
}
