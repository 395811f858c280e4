/*
 * Base for variant management providers that makes specification generation throw
 * UnsupportedOperationException, so subclasses need implement only the model lookup unless they
 * override it.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractVariantManagementProvider implements IVariantManagementProvider {

    @NotNull
    @Override
    public Collection<String> generateSpecificationsForVariant(@NotNull IModule sourceDocument, @NotNull IWorkItem variant) {
        throw new UnsupportedOperationException();
    }

}
