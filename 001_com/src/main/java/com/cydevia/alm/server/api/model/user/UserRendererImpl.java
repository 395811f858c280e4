/*
 * Renders a user as a decorated label showing the name, or the id when the name is blank, with the
 * plain-text description as its tooltip. When the user cannot be read, the renderer produces the
 * not-accessible output for the user's current reference instead.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class UserRendererImpl extends EmptyRenderer<UserRenderer> implements UserRenderer {

    @NotNull
    private final User user;

    public UserRendererImpl(@NotNull UiContext context, @NotNull User user) {
        super(context);
        this.user = user;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The User is cast to ModelObject to reach the permission check; the early return keeps
        // unreadable users' fields from being read.
        if (!((ModelObject) user).can().read()) {
            appendNotAccessible(builder, user.getReferenceToCurrent());
            return;
        }
        HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        labelBuilder.tooltip(user.fields().description().asPlainText());
        buildContent(labelBuilder.append());
    }

    private void buildContent(@NotNull HtmlContentBuilder builder) {
        String name = user.fields().name().get();
        if (StringUtils.isEmptyTrimmed(name)) {
            // This is the same blank-name fallback as ProxyUser.label, but here the name is read
            // with get() rather than getIfCan().
            name = user.getReferenceToCurrent().id();
        }
        builder.text(name);
    }
}
