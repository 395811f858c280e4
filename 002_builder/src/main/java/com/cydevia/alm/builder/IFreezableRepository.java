package com.cydevia.alm.builder;

/**
 * Freezable repository.
 */
public interface IFreezableRepository
{
    /**
     * Freezes repository.
     * All changes done to repository must be ignored after freezing repository.
     * 
     * @return frozen repository acting exactly the same as source one on its freezing
     */
    public IFreezableRepository freeze();

    /**
     * For frozen repository returns source repository.
     * Must not be called for frozen repository.
     * 
     * @return source repository for given frozen repository
     */
    public IFreezableRepository thaw();

    /**
     * Returns whether this repository is frozen one.
     * 
     * @return whether this repository is frozen one
     */
    public boolean isFrozen();
}
