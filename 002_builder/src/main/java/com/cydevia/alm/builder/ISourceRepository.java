package com.cydevia.alm.builder;

/**
 * Source repository.
 */
public interface ISourceRepository extends IReadableRepository, ILocallySynchronizableRepository, IFreezableRepository, ITaggableRepository
{
}
