package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.CanCreateModelObject;
import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRegistry;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for rich pages; lookup, creation and existence checks all use the rich page
 * selector.
 */
public interface RichPages
	extends
		ModelObjectsBase<RichPage, RichPageReference>,
		CanCreateModelObject<RichPageSelector<UpdatableRichPage>>,
		HasExistenceCheck<RichPageSelector<Boolean>>
{

	/**
	 * Wildcard result: callers get some RichPage subtype and can rely only on RichPage.
	 */
	@NotNull
	RichPageSelector<? extends RichPage> getBy();

	@NotNull
	RichPagesPermissions can();

	/**
	 * Widgets that pages can hold.
	 */
	@NotNull
	RichPageWidgetRegistry widgetRegistry();

	/**
	 * Renderer of the given widget of a page.
	 */
	@NotNull
	RichPageWidgetRenderer renderWidget(@NotNull String widgetId, @NotNull RichPageWidget widget);
}
