package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String field holding the hyperlink URI, with a renderer of its own and a way to resolve the link
 * to open.
 */
public interface HyperlinkUriField extends StringField {

    /**
     * Narrows the return type so callers get the URI-specific renderer without a cast.
     */
    @NotNull
    @Override
    HyperlinkUriFieldRenderer render();

    /**
     * Returns link to open.
     * 
     * @param type
     *            - browser type the link is meant for
     */
    @Nullable
    HtmlLink getLinkToOpen(@Nullable BrowserType type);
}
