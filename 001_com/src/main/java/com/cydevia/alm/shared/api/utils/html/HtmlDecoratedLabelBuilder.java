package com.cydevia.alm.shared.api.utils.html;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a label with optional link, icons and tooltip; finished must be called to close it.
 */
public interface HtmlDecoratedLabelBuilder {
    
    /*
     * Sets link to be used within this decorated label. Does nothing when link value is null.
     */
    @NotNull
    HtmlDecoratedLabelBuilder link(@Nullable PortalLink link, boolean openInANewWindow);

    @NotNull
    HtmlDecoratedLabelBuilder link(@Nullable HtmlLink link, boolean openInANewWindow);

    /*
     * Appends icon to this decorated label. The icon is displayed before text of this label and its link.
     * Does nothing when iconImage value is null.
     */
    @NotNull
    HtmlDecoratedLabelBuilder icon(@Nullable HtmlLink iconImage, @Nullable String iconAltAndTitleText);

    /*
     * This construction means Alt=Title
     */
    @NotNull
    HtmlDecoratedLabelBuilder icon(@Nullable HtmlLink iconImage);

    /**
     * Sets a CSS class for the icon element.
     */
    @NotNull
    HtmlDecoratedLabelBuilder iconClassName(@Nullable String className);

    /*
     * This moves to text builder
     */
    @NotNull
    HtmlContentBuilder append();
    
    /*
     * Sets tooltip to be used within this generated html. If tooltip is null then it is not used.
     */
    @NotNull
    HtmlDecoratedLabelBuilder tooltip(@Nullable String tooltip);
    
    /*
     * Adds nowrap style to span element
     */
    @NotNull
    HtmlDecoratedLabelBuilder styleNoWrap(boolean noWrap);
    
    void finished();
    
    /**
     * Gives access to the builders of the icons added so far, for example to add attributes to
     * them.
     */
    @NotNull
    ReadOnlyStrictList<HtmlTagBuilder> iconBuilders();
}
