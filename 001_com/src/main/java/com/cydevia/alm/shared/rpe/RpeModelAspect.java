/*
 * Static helpers that read rich page template and home-content data through internal interfaces of
 * a model object. The template queries check the interface first and fall back to false or null
 * for other objects. The page HTML accessors cast without a check, so they need objects that
 * implement the home-content interface and fail with ClassCastException otherwise. Users get a
 * localized label, and other objects use their own label.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageHomeContent;
import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageTemplate;
import com.cydevia.alm.shared.api.model.user.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeModelAspect {

	public static boolean isPageFromTemplate(@NotNull ModelObject object) {
		if (object instanceof InternalWithRichPageTemplate) {
			return ((InternalWithRichPageTemplate) object).isPageFromTemplate();
		}
		return false;
	}

	public static boolean canEditTemplate(@NotNull ModelObject object) {
		if (object instanceof InternalWithRichPageTemplate) {
			return ((InternalWithRichPageTemplate) object).canEditTemplate();
		}
		return false;
	}

	@Nullable
	public static ModelObjectReference getTemplateReference(@NotNull ModelObject object) {
		if (object instanceof InternalWithRichPageTemplate) {
			return ((InternalWithRichPageTemplate) object).getTemplateReference();
		}
		return null;
	}

	@NotNull
	public static String getPageHtml(@NotNull ModelObject object) {
		return ((InternalWithRichPageHomeContent) object).getPageHtml();
	}

	public static void setPageHtml(@NotNull UpdatableModelObject object, @Nullable String html) {
		((InternalWithRichPageHomeContent) object).setPageHtml(html);
	}

	@NotNull
	public static String getLabel(@NotNull ModelObject object) {
		// Users get a fixed localized label from the object's transaction context instead of their
		// own label.
		if (object instanceof User) {
			return object.transaction().context().localization().getString("navigation.topic.myCydevia");
		} else {
			return object.label();
		}
	}

}
