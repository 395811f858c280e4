package com.cydevia.alm.shared.api.model.rp;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.space.ContainedInSpace;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.IRichPage;

import org.jetbrains.annotations.NotNull;

/**
 * A rich page in a space; each override narrows an inherited return type to its rich-page form.
 */
public interface RichPage extends ModelObjectBase<RichPage, RichPageReference>, ContainedInSpace
{

	@NotNull
	@Override
	UpdatableRichPage getUpdatable(@NotNull WriteTransaction tx);

	@NotNull
	@Override
	RichPageReference getReference();

	@NotNull
	@Override
	RichPageFields fields();

	/**
	 * Old API object, kept out of GWT client compilation.
	 */
	@NotNull
	@Override
	@GwtIncompatible
	IRichPage getOldApi();

	@NotNull
	@Override
	RichPageRenderer render();

	@NotNull
	@Override
	Space space();

	@NotNull
	@Override
	RichPagePermissions can();
}
