package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Equality and hashing ignore the revision, so two revisions of the same object collapse into one
 * in hash-based sets and maps.
 */
public interface ModelEntity extends HasReference<ModelEntityReference>, CanRender<Renderer<? extends Renderer>> {
	/**
	 * Unresolvable means that object was not found according to the specified id or selection criteria.
	 * 
	 * @return true for unresolvable objects, false for other objects
	 */
	public boolean isUnresolvable();
	
	@Override
	@NotNull Renderer<? extends Renderer> render();

	@NotNull ModelPermissions can();
	
	@NotNull ReadOnlyTransaction transaction();
		
	/**
	 * {@inheritDoc}
	 * 
	 * Two revisions of the same object must have the same {@link #hashCode()}.
	 */
	public int hashCode();
	
	/**
	 * {@inheritDoc}
	 * 
	 * Two revisions of the same object must be equal.
	 */
	public boolean equals(Object obj);	
}
