/*
 * Read-only string field giving the icon URL of one enum option, with its values read through an
 * adapter over the option's persisted object. url() prefers the icon URL computed from the option
 * object and falls back to the option's hardcoded URL when that one is blank. link() and the
 * rendered icon are both derived from url().
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.server.api.model.fields.ProxyScalarField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.eo.IconUrlField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.server.transformer.AbstractTransformer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyIconUrlField extends ProxyScalarField<String> implements IconUrlField {

    @NotNull
    private final ProxyEnumOption option;

    /**
     * Both the value adapter and the fallback URL source come from the same option.
     */
    protected ProxyIconUrlField(@NotNull String id, @NotNull ProxyEnumOption option, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, new HasValuesAdapter(option.object), transaction);
        this.option = option;

    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new EmptyRenderer(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder htmlBuilder) {
                // Renders a decorated label whose icon is the link built from url().
                htmlBuilder.decoratedLabel().icon(link());
            }
        };
    }

    @Nullable
    @Override
    public HtmlLink link() {
        String url = url();
        // The URL is treated as already encoded and is not escaped again.
        return HtmlLinkFactory.fromEncodedUrl(url);
    }

    @Nullable
    @Override
    public String url() {
        // Rendering and link() reach this check too, since both go through url().
        transaction.checkNotFinished();
        String url = AbstractTransformer.getEnumIconUrl(option.object);
        // A blank or whitespace-only computed URL also falls back to the hardcoded one.
        if (StringUtils.isEmptyTrimmed(url)) {
            url = option.getHardcodedIconUrl();
        }
        return url;
    }
}
