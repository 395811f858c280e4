/*
 * A persistence module that also processes the builder configuration for a context, optionally
 * loading its current revision, and may fail with persistence or builder exceptions.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.PersistenceException;

public interface IBuilderPersistenceModule
    extends IObjectPersistenceModule
{
    public void processConfiguration(IContextId context, boolean loadCurrentRevision)
        throws PersistenceException, GenericBuilderException;
}
