package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableRichPage extends RichPage, UpdatableModelObjectBase<RichPage, RichPageReference>
{

	/**
	 * Narrowed so that the title and the home page content can be changed through fields().
	 */
	@NotNull
	@Override
	UpdatableRichPageFields fields();

	/**
	 * Deletes the page.
	 */
	void delete();
}
