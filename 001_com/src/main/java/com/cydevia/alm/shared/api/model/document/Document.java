package com.cydevia.alm.shared.api.model.document;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.space.ContainedInSpace;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;

/**
 * Document (LiveDoc): a page of work items in a space.
 */
public interface Document extends ModelObjectBase<Document, DocumentReference>, ContainedInSpace
{

	/**
	 * Changes go through the updatable copy, which needs a write transaction.
	 */
	@NotNull
	@Override
	UpdatableDocument getUpdatable(@NotNull WriteTransaction tx);

	@NotNull
	@Override
	DocumentReference getReference();

	@NotNull
	@Override
	DocumentFields fields();

	/**
	 * Server side only; GWT leaves it out of client code.
	 */
	@NotNull
	@Override
	@GwtIncompatible
	IModule getOldApi();

	@NotNull
	@Override
	DocumentRenderer render();

	/**
	 * Document permissions, which add to the workflow permissions.
	 */
	@NotNull
	@Override
	DocumentPermissions can();

	/**
	 * Work items of the document.
	 */
	@NotNull
	DocumentWorkItems items();

	/**
	 * The space that contains the document.
	 */
	@NotNull
	@Override
	Space space();
}
