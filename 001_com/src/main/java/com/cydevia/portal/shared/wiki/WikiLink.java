/*
 * Models a wiki hyperlink and converts it between wiki markup, parser tokens and HTML. The parser
 * feeds tokens to handleToken, which collects an optional alias before a '|' or '>' and the link
 * text before the closing ']'. The map-based constructor rebuilds a link from the parameters that
 * render attaches to the anchor. parseLink turns a bare link into an absolute
 * http/https/ftp/ftps/file URL or a /cydevia/wiki/bin/view path, using the containing page's
 * project and scope when the link omits them. buildWiki writes the markup back as "[alias>link]"
 * or as the bare link.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WikiLink extends WikiNode {

    public static final String NODE_NAME = "link";

    private static final String PARAM_LINK = "link";

    private static final String PARAM_WITHOUT_BRACKETS = "withoutBrackets";

    /**
     * Raw link text as written in the markup. It is resolved to a URL only when rendering.
     */
    protected String link;

    /**
     * Display text. When null, the link text itself is shown and written back.
     */
    protected String alias;

    /**
     * True when the markup had no surrounding brackets, so buildWiki must not add them.
     */
    protected boolean withoutBrackets;

    public WikiLink() {
    }

    public WikiLink(String link, boolean withoutBrackets) {
        this.link = link;
        this.withoutBrackets = withoutBrackets;
    }

    /**
     * Here alias is the parameter, not the field. It is kept only if it differs from the link,
     * also ignoring one trailing slash on the link. For example, link "a/b/" with alias "a/b"
     * drops the alias. Keeping a real alias forces brackets, since "alias>link" only parses inside
     * brackets.
     */
    public WikiLink(Map<String, String> params, String url, String alias) {
        if (params != null) {
            withoutBrackets = "true".equals(params.get(PARAM_WITHOUT_BRACKETS));
            link = params.get(PARAM_LINK);
        } else {
            // Without parameters the link came from a plain URL, so it had no brackets.
            withoutBrackets = true;
            link = url;
        }
        if (link != null && alias != null && alias.trim().length() > 0) {
            if (!link.equals(alias)
                    && !(link.endsWith("/") && link.substring(0, link.length() - 1).equals(alias))) {
                this.alias = alias;
                withoutBrackets = false;
            }
        }
    }

    public static boolean isLinkStart(String token) {
        return "[".equals(token);
    }

    public boolean isTerminationToken(String token, String previousToken, String nextToken) {
        return "]".equals(token);
    }

    protected int handleToken(WikiParser parser, String token) {
        // The first '|' or '>' ends the alias part. If the text collected so far is blank, the
        // alias stays null and the token is still consumed. A second separator falls through and
        // is treated as ordinary text.
        if ("|".equals(token) || ">".equals(token)) { //$NON-NLS-1$//$NON-NLS-2$
            if (alias == null) {
                String alias = parser.getText();
                alias = alias.trim();
                if (alias.length() > 0) {
                    this.alias = alias;
                    parser.clearText();
                }
                return 0;
            }
        }

        // Walks up from this node, counting levels, until a node accepts the token as its
        // terminator or a node ignores its parents' terminators. A positive result tells the
        // parser how many nodes to close.
        int levels = 1;
        String previousToken = parser.getPreviousToken();
        String futureToken = parser.peekFutureToken();

        WikiNode node = this;
        boolean isTerminationToken = node.isTerminationToken(token, previousToken, futureToken);
        while (node != null && !isTerminationToken && !node.ignoreParentTerminationTokens()) {
            node = node.getParent();
            levels++;
            if (node != null) {
                isTerminationToken = node.isTerminationToken(token, previousToken, futureToken);
            }
        }
        if (isTerminationToken) {
            node.handleTerminationToken(token);
            handleText(parser);
            return levels;
        }
        // The token ends nothing, so it becomes part of the link text.
        parser.appendText(token);
        return 0;
    }

    protected void handleText(WikiParser parser) {
        String link = parser.getText();
        link = link.trim();
        if (link.length() > 0) {
            this.link = link;
            parser.clearText();
        }
    }

    @Override
    protected boolean isHTTPLinkStart(WikiParser parser, String token) {
        return false;
    }

    /**
     * 
     * @return alias of this link. This can be <code>null</code>
     */
    public String getAlias() {
        return alias;
    }

    public String getLink() {
        return link;
    }

    /**
     * Matches an "a" element whose wiki node name is absent or equals NODE_NAME.
     */
    public static boolean isLinkHTMLNode(String nodeName, String wikiNodeName) {
        if ("a".equals(nodeName) //$NON-NLS-1$
                && (wikiNodeName == null || NODE_NAME.equals(wikiNodeName))) {
            return true;
        }
        return false;
    }

    @Override
    public void render(IHTMLBuilder builder) {
        // The link and bracket flag go into the anchor's id parameters, so the map-based
        // constructor can rebuild this node from the HTML. A LinkedHashMap keeps the parameter
        // order stable.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_LINK, link);
        params.put(PARAM_WITHOUT_BRACKETS, withoutBrackets + ""); //$NON-NLS-1$
        String idParams = WikiEditHelper.createIDParamStr(builder, NODE_NAME, params);
        builder.appendHyperlinkStart(builder.encodeURL(getUrl()), "_blank", null, null, idParams); //$NON-NLS-1$

        if (alias != null) {
            builder.appendText(alias);
        } else {
            builder.appendText(link);
        }

        builder.appendHTML("</a>"); //$NON-NLS-1$
    }

    private String getUrl() {
        return parseLink(link);
    }

    private String parseLink(String link) {
        if (link == null) {
            return ""; //$NON-NLS-1$
        }
        String url = link;
        WikiPage page = getContainerPage();
        // A prefix test that accepts http, https, ftp and file URLs at the start of the text. Such
        // links are used unchanged.
        String scheme = link.toLowerCase();
        // The test is case-insensitive because it is run on a lower-cased copy, but the original
        // text is returned.
        if (scheme.startsWith("http://") || scheme.startsWith("https://") || scheme.startsWith("ftp://") || scheme.startsWith("ftps://") || scheme.startsWith("file://")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            return url;
        }
        url = "/cydevia/wiki/bin/view"; //$NON-NLS-1$
        int slashSep = link.indexOf('/');
        // Example: "Proj/Space.Page" gives "/cydevia/wiki/bin/view/project/Proj/page/Space/Page".
        // "Home" becomes the page's project, then "/page/<scope>/Home". With "Proj/", split yields
        // one part, so no page segment is added.
        String[] firstPart = link.split("/"); //$NON-NLS-1$

        if (slashSep > -1) {
            url += !("".equals(firstPart[0])) ? ("/project/" + firstPart[0]) : ""; //$NON-NLS-1$//$NON-NLS-2$

        } else {
            url += !("".equals(page.getProjectId())) ? ("/project/" + page.getProjectId()) : ""; //$NON-NLS-1$ //$NON-NLS-2$ 
        }

        if (firstPart.length > 1 || slashSep == -1) {
            String source = slashSep == -1 ? link : firstPart[1];
            int dotSep = source.indexOf('.');
            if (dotSep == -1 && slashSep == -1) {

                url += "/page/" + page.getScope() + "/" + source; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                // With no dot, the whole source is the space. An empty space, as in ".Page", falls
                // back to the page's scope.
                String space = source.substring(0, dotSep > -1 ? dotSep : source.length());
                url += "/page/" + (!("".equals(space)) ? space : page.getScope()) //$NON-NLS-1$ 
                        + (dotSep > -1 ? ("/" + source.substring(dotSep + 1)) : ""); //$NON-NLS-1$//$NON-NLS-2$

            }
        }
        return url;
    }

    @Override
    public void buildWiki(IWikiBuilder builder) {
        if (!withoutBrackets) {
            builder.append('[');
        }

        // Uses '>' as the separator, which handleToken accepts along with '|'.
        if (alias != null) {
            builder.append(alias);
            builder.append('>');
        }
        builder.append(link);

        if (!withoutBrackets) {
            builder.append(']');
        }
    }

}
