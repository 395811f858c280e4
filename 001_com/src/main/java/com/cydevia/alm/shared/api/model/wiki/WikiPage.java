package com.cydevia.alm.shared.api.model.wiki;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.space.ContainedInSpace;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.IWikiPage;

import org.jetbrains.annotations.NotNull;

/**
 * Wiki page read in a transaction; getUpdatable gives the form that can be changed within a write
 * transaction.
 */
public interface WikiPage extends ModelObjectBase<WikiPage, WikiPageReference>, ContainedInSpace
{

	@NotNull
	@Override
	UpdatableWikiPage getUpdatable(@NotNull WriteTransaction tx);

	@NotNull
	@Override
	WikiPageReference getReference();

	@NotNull
	@Override
	WikiPageFields fields();

	/**
	 * Left out of GWT client compilation, so only server code can reach the older API.
	 */
	@NotNull
	@Override
	@GwtIncompatible
	IWikiPage getOldApi();

	@NotNull
	@Override
	WikiPageRenderer render();

	@NotNull
	@Override
	Space space();
}
