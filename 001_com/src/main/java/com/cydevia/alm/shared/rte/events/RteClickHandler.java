/*
 * Handles clicks in the rich text editor. It fires the page preview event, passes the click to the
 * context actions manager, and then follows a link if a left click landed inside an anchor. Links
 * with target _top that resolve to an in-app fragment go through the navigation controller. Every
 * other link with a non-blank href is opened through the browser proxy. In both cases the
 * browser's own navigation is cancelled.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rpe.events.RichPageEventHandler;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.ui.shared.impl.URLPartEncoderClient;
import com.cydevia.portal.js.navigation.NavigationControler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteClickHandler extends RteEventHandler {

    public RteClickHandler(@NotNull final RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull final RteEvent event) {
        RichPageEventHandler.firePreviewEvent();
        editor.getContextActionsManager().handleClick(event);
        handleClickOnLinks(event.getBasicEvent(), event.getTarget(), event.getEventContext().getUiContext());
    }

    public static void handleClickOnLinks(@NotNull final SharedEvent event, @Nullable final HtmlNode target, @NotNull final UiContext context) {
        // Only left clicks whose target has an a element as ancestor are treated as link clicks;
        // anything else is left untouched.
        if (target != null && event.isButton().left()) {
            final HtmlNode anchor = target.findAncestor(new HtmlNodeSelectorTag(HtmlTag.a));
            if (anchor != null) {
                String href = anchor.getAttribute().href();
                // In-app path, taken only without the platform Ctrl key and with target _top: the
                // base URL and then the /cydevia/ prefix are stripped, so for example
                // /cydevia/#tasks becomes #tasks, which is decoded and handed to the navigation
                // controller.
                if (!event.metaKeys().isPlatformCtrlOnly() && href != null && "_top".equals(anchor.getAttribute().target())) {
                    if (href.startsWith(context.baseUrl())) {
                        href = href.substring(context.baseUrl().length());
                    }
                    if (href.startsWith("/cydevia/")) {
                        href = href.substring("/cydevia/".length());
                    }
                    // Only a fragment or an empty remainder counts as in-app; any other path falls
                    // through to the browser proxy below.
                    if (href.startsWith("#") || href.isEmpty()) {
                        NavigationControler.getInstance().navigate(new URLPartEncoderClient().decodeURLPart(href));
                        event.preventDefault();
                        return;
                    }
                }
                // The attribute is read again because href may have been shortened by the
                // stripping above.
                href = anchor.getAttribute().href();
                // A bare fragment is made absolute under /cydevia/ before it reaches the browser
                // proxy.
                if (href != null && href.startsWith("#")) {
                    // A bare fragment is made absolute under "/cydevia/", for example "#x"
                    // becomes "/cydevia/#x".
                    href = new StringBuilder("/cydevia/").append(href).toString();
                }
                // An anchor with no href, or only whitespace, is left to the browser's default
                // handling.
                if (StringUtils.isEmptyTrimmed(href)) {
                    return;
                }
                // The second argument to navigateToLink is always true here.
                context.browserProxy().navigateToLink(ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(href)), true);
                event.preventDefault();
            }
        }
    }


}
