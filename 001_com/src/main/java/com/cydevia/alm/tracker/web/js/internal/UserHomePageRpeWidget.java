/*
 * Provides the model reference for a user page widget. Whatever the sub path, the reference always
 * points at the current user's id.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import org.jetbrains.annotations.NotNull;

public class UserHomePageRpeWidget extends RpeWidget {

    public UserHomePageRpeWidget(final JSPageWidgetEnum addTo) {
        super(addTo);
    }

    @Override
    @NotNull
    protected ModelObjectReference createReference(@NotNull PortalSiteContext context, @NotNull String subPath) {
        // The displayed scope is recorded only when the context has one; with a null scope the
        // earlier value stays.
        IScope scope = context.getScope();
        if (scope != null) {
            this.dispayedScope = new ScopeImpl(context.getScope());
        }
        return new UserReference(ObjectUtils.notNull(ClientUiContext.getInstance().currentUserId()));
    }

}
