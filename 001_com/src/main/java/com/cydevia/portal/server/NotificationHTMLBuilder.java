/*
 * Produces the same markup as `HTMLBuilder`, but hyperlink, image and style URLs are made absolute
 * against a base URL read once from the "base.url" system property, and images end with ">"
 * instead of "/>". `parseUrl` first turns hash-style application links into redirect paths and
 * attachment paths into their authenticated form, then the parent method adds the prefix.
 * `appendHTML` applies the same attachment rewrite to image URLs inside raw markup, unless the
 * builder was created for wiki use.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.core.util.xml.HTMLHelper;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * HTMLBuilder which does some replacements in HTML and make URLs and images with complete path
 * 
 */
public class NotificationHTMLBuilder extends HTMLBuilder {

    private static final Logger logger = Logger.getLogger(NotificationHTMLBuilder.class);

    /**
     * Set once by the static block with one trailing slash removed; for example, "base/" becomes
     * "base". Each constructor copies it into `absolutePathPrefix`.
     */
    public static String BASE_URL;

    /**
     * When true, `appendHTML` passes markup through unchanged.
     */
    private boolean wiki;

    static {
        String baseUrl = System.getProperty("base.url", "");
        BASE_URL = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public NotificationHTMLBuilder(InternalHtmlBuilderTarget target, UiContext uiContext, boolean wiki) {
        super(target, uiContext);
        absolutePathPrefix = BASE_URL;
        this.wiki = wiki;
        this.xhtml = false;
    }

    /**
     * `wiki` stays false, so `appendHTML` rewrites attachment markup; the target is null.
     */
    public NotificationHTMLBuilder() {
        super();
        absolutePathPrefix = BASE_URL;
        this.xhtml = false;
    }

    public NotificationHTMLBuilder(boolean isMSIE, boolean isFF, int browserVersion) {
        super(isMSIE, isFF, browserVersion);
        absolutePathPrefix = BASE_URL;
        this.xhtml = false;
    }

    /**
     * Example: "#/project/x" becomes "redirect/project/x", and then "/cydevia/redirect/project/x".
     * "/cydevia/#/a" becomes "/cydevia/redirect/a". URLs starting with "#" that contain
     * "fileDownload" are not turned into redirects. After that, every "/wi-attachment" is replaced
     * with "/wi-attachment-auth".
     */
    @Override
    protected String parseUrl(String url) {
        //replace # at the beginning of url
        if (url.startsWith("#") && !url.contains("fileDownload")) { // not to change file download url
            url = url.replaceFirst("#", "redirect");
            url = "/cydevia/" + url;
        }
        String cydeviaHash = "/cydevia/#/";
        if (url.startsWith(cydeviaHash)) {
            url = "/cydevia/redirect/" + url.substring(cydeviaHash.length());
        }
        url = url.replaceAll("/wi-attachment", "/wi-attachment-auth");
        return super.parseUrl(url);
    }

    @Override
    public void appendHTML(@Nullable String html) {
        if (html == null) {
            return;
        }
        // Markup is parsed only for non-wiki builders, and only when it mentions an attachment.
        // Module attachment URLs get "/wi-attachment-auth" put in front of "/module-attachment",
        // other attachment URLs get the same renaming as in `parseUrl`, and the image name is the
        // last path segment without its query, so ".../pic.png?x=1" gives "pic.png". If the
        // transform throws, the error is logged and nothing is appended.
        if (!wiki && (html.contains("wi-attachment") || html.contains("module-attachment"))) {
            try {
                html = HTMLHelper.transformImgUrlsInHTML(html, true, false, new HTMLHelper.IUrlTransformer() {
                    @Override
                    public String transformImageUrl(String url) {
                        if (url.contains("/module-attachment")) {
                            return url.replaceAll("/module-attachment", "/wi-attachment-auth/module-attachment");
                        }
                        return url.replaceAll("/wi-attachment", "/wi-attachment-auth");
                    }

                    @Override
                    public String transformImageName(String url) {
                        String substring = url.substring(url.lastIndexOf("/") + 1);
                        if (substring.indexOf("?") != -1) {
                            substring = substring.substring(0, substring.lastIndexOf("?"));
                        }
                        return substring;
                    }
                });
                super.appendHTML(html);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            super.appendHTML(html);
        }
    }
}
