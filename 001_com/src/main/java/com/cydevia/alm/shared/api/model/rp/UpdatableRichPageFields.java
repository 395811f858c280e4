package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

/**
 * Rich page fields whose title and home page content can be updated.
 */
public interface UpdatableRichPageFields extends RichPageFields
{

	@NotNull
	@Override
	UpdatableStringField title();

	@NotNull
	@Override
	UpdatableRichTextField homePageContent();
}
