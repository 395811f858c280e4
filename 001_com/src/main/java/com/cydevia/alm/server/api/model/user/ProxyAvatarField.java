/*
 * Exposes a user's avatar as a string field whose value is the URL the user object reports, and
 * renders that URL as an icon. Rendering runs renderImpl, whose anonymous renderer calls link().
 * link() wraps url() in an HtmlLink, and url() checks that the transaction is still open before it
 * reads the user.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.user.AvatarField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class ProxyAvatarField extends ProxyStringField implements AvatarField {

    @NotNull
    private final IUser user;

    protected ProxyAvatarField(@NotNull String id, @NotNull IUser user, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, user, transaction);
        // The same object goes to the superclass; it is also kept typed as IUser so url() can ask
        // it for the avatar URL directly.
        this.user = user;
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        return new EmptyRenderer(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.decoratedLabel().icon(link());
            }
        };
    }

    @Override
    @NotNull
    public HtmlLink link() {
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(url()));
    }

    @Override
    @NotNull
    public String url() {
        // Reads after the transaction has finished are rejected here, and link() and the renderer
        // inherit this check because both go through url().
        transaction.checkNotFinished();
        return user.getAvatarURL();
    }
}
