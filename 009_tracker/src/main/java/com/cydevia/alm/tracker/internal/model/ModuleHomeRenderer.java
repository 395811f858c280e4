/*
 * Renders a module's home page text into final HTML. The input is converted to HTML and its work
 * item and wiki links are rewritten. ModulePageParser then walks that HTML while the handler from
 * createHandler copies plain stretches into the shared `rendered` buffer and hands work item and
 * heading segments to renderWI and renderHeading. The result then passes, in a fixed order,
 * through TOC, document comment, image, page-break and HTML-block stages, and hidden marker divs
 * are appended at the end. Subclasses supply the layouter lookup and the per-project read check.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.ModulePagePart;
import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lombok.SneakyThrows;

/**
 * Subclasses must provide getHomePageLayouter and canReadWIsInProjectImpl; handleTOC,
 * renderHTMLBlocks and the render hooks can also be overridden. One instance is bound to one
 * module, target, query and language.
 */
public abstract class ModuleHomeRenderer {
    
    /**
     * renderWI reads the injected contribution only for external work items that cannot be read or
     * cannot be resolved.
     */
    @Inject
    public void setSpecialLayouts(SpecialLayoutContribution specialLayouts) {
        this.specialLayouts = specialLayouts;
    }
    
    /**
     * The preprocessed page HTML. The parser's start and end offsets index into this string, so it
     * must not change while parsePage runs.
     */
    private String html;
    /**
     * Output buffer for the parse pass; the handler and the renderWI and renderHeading methods
     * append to it in document order.
     */
    private StringBuilder rendered;
    
    private final IModule module;
    private final String target;
    private final String userAgent;
    private final String query;
    private final String language;
    private final ILocalId currentDocumentId;
    private SpecialLayoutContribution specialLayouts;
    /**
     * A null set means no query filter, so checkFilteredWI lets every work item through.
     */
    private Set<IWorkItem> filteredWIs;
    private List<IModule.IRenderingLayoutStruct> layouts;
    /**
     * Caches the read check per context id, so the abstract check runs at most once per project
     * for each renderer instance.
     */
    private final LinkedHashMap<IContextId, Boolean> canReadWisInProject = new LinkedHashMap<IContextId, Boolean>();
    
    public ModuleHomeRenderer(IModule module, String target, String userAgent, String query, String language, final ILocalId currentDocumentId) {
        this.module = module;
        this.target = target;
        this.userAgent = userAgent;
        this.query = query;
        this.language = language;
        this.currentDocumentId = currentDocumentId;
    }
    
    /**
     * The stage order matters. Parsing must see the link-rewritten `html` that its offsets refer
     * to. The TOC, comment and image stages work on the parsed output. The comment-id and
     * attachment markers are collected separately and appended after HTML-block rendering, so they
     * end up last in the returned text. The parse runs inside an InternalROTxContext that
     * try-with-resources closes even when parsing throws.
     */
    @SneakyThrows
    public Text renderHomePageContent(Text content) {
        html = content.convertToHTML().getContent();
        html = ModuleUtils.handleWorkItemLinks(html, false);
        html = ModuleUtils.handleWikiLinks(html, module);
        rendered = new StringBuilder();
        ModulePageParser.IHandler handler = createHandler();
        try (InternalROTxContext context = new InternalROTxContext()) {
            ModulePageParser.getInstance().parsePage(handler, html, false);
        }
        String renderedString = handleTOC(rendered.toString());
        StringBuilder commentIDs = new StringBuilder();
        renderedString = handleDocumentComments(renderedString, commentIDs);
        StringBuilder embededAttachmentIds = new StringBuilder();
        renderedString = handleDocumentImages(renderedString, currentDocumentId, embededAttachmentIds);
        renderedString = ModuleUtils.handlePageBreak(renderedString, target, userAgent);
        StringBuffer sbHtmlBlockContent = renderHTMLBlocks(renderedString);
        sbHtmlBlockContent.append(commentIDs);
        sbHtmlBlockContent.append(embededAttachmentIds);
        return Text.html(sbHtmlBlockContent.toString());
    }
    
    /**
     * Splits the output into page parts. External work item parts have their comment anchors
     * removed. Every other part goes through module.handleDocumentComments, and its anchor ids are
     * collected from the part's original HTML. The ids are kept in first-seen order without
     * duplicates and joined with ';' inside a hidden div. For example, anchors a, b, a give "a;b",
     * and no anchors give an empty div.
     */
    private String handleDocumentComments(String renderedString, StringBuilder commentIDs) {
        StringBuilder result = new StringBuilder();
        // Group 1 is the comment id. The anchor is either a self-closing span or a span running to
        // its closing tag; DOTALL lets that inner content cross line breaks.
        Pattern pattern = Pattern.compile("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", Pattern.DOTALL);
        Set<String> ids = new LinkedHashSet<String>();
        List<ModulePagePart> parts = ModuleUtils.getContentPartsNew(renderedString, module.getProjectId());
        for (ModulePagePart part : parts) {
            if (part.isExternalWorkItem()) {
                // so does not contain comment anchors with external WI
                result.append(part.getElementHtml().replaceAll("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", ""));
                continue;
            }
            result.append(module.handleDocumentComments(part.getElementHtml(), userAgent));
            Matcher matcher = pattern.matcher(part.getElementHtml());
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        commentIDs.append("<div style=\"display:none;\" id=\"cydevia temporary element comment-ids\">");
        for (Iterator<String> i = ids.iterator(); i.hasNext();) {
            commentIDs.append(i.next());
            if (i.hasNext()) {
                commentIDs.append(';');
            }
        }
        commentIDs.append("</div>");
        return result.toString();
    }
    
    /**
     * Matches the opening div of an HTML block, whose id starts with cydevia_editor_html_block and
     * ends in digits.
     */
    private static final Pattern htmlBlockSource = Pattern.compile("<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_editor_html_block\\S*?[0-9]+\".*?/?>",
            Pattern.DOTALL);
    /**
     * Group 2 is the escaped source text inside the block's pre element.
     */
    private static final Pattern pSource = Pattern.compile("(<[Pp][Rr][Ee][^>]+?[Ii][Dd]=\"cydevia_editor_html_block_source\".*?>)(.*?)(</[Pp][Rr][Ee]>)",
            Pattern.DOTALL);
    /**
     * Matches the content div and, optionally, the plain text up to its closing tag, so that old
     * content is replaced together with the tag.
     */
    private static final Pattern pContent = Pattern.compile("<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_editor_html_block_content\".*?/?>([^<]*</[Dd][Ii][Vv]>)?",
            Pattern.DOTALL);
    private static final String EDITOR_FIELDS_CONTAINER_ID_START = "cydevia_editor_fields_container_start";
    
    /**
     * Every block source is unescaped and joined with an hr delimiter, and all of them are
     * rendered in a single WikiRenderingProvider call. The output is split on the delimiter again,
     * and the i-th piece replaces the i-th content div. Content divs beyond the number of pieces
     * are left unchanged. When there is no source, the single piece "\r\n" fills the first content
     * div.
     */
    protected StringBuffer renderHTMLBlocks(String renderedString) {
        Matcher mSource = pSource.matcher(renderedString);
        StringBuffer toRender = new StringBuffer();
        while (mSource.find()) {
            toRender.append(convertEscapedPlainToHTML(mSource.group(2)));
            toRender.append("\n<hr id=\"delimiter\">\n");
        }
        String[] split;
        if (toRender.length() > 0) {
            // Three targets count as PDF-like and select "" instead of null for the renderer
            // argument. The compare and comparepdf targets set the compare flag.
            boolean isPdf = "pdf".equals(target) || "wml".equals(target) || "comparepdf".equals(target);
            boolean isCompare = "compare".equals(target) || "comparepdf".equals(target);
            String render = WikiRenderingProvider.render(module, toRender.toString(), isPdf ? "" : null, isCompare, query, language);
            split = render.split("<hr id=\"delimiter\">");
        } else {
            split = new String[] { "\r\n" };
        }
        Matcher mContent = pContent.matcher(renderedString);
        StringBuffer sb2 = new StringBuffer();
        for (int i = 0; mContent.find(); i++) {
            if (i < split.length) {
                String str = split[i];
                // Each single backslash becomes a line break. quoteReplacement then keeps any '$'
                // or '\' in the piece literal for appendReplacement.
                str = Matcher.quoteReplacement(str.replaceAll("\\\\", "<br/>"));
                // Drops comment-anchor images from the rendered block.
                str = str.replaceAll("<[Ii][Mm][Gg][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"*/>", "");
                mContent.appendReplacement(sb2, new StringBuilder().append("<div id=\"cydevia_editor_html_block_content\" contentEditable=\"false\">").append(str).append("</div>").toString());
            }
        }
        mContent.appendTail(sb2);
        // Second pass over the rebuilt HTML. It gives unstyled block divs a default indented,
        // dotted-border style and, for the html and compare targets, appends a type icon after
        // each div.
        Matcher htmlBlockContent = htmlBlockSource.matcher(sb2.toString());
        StringBuffer sbHtmlBlockContent = new StringBuffer();
        while (htmlBlockContent.find()) {
            String str = htmlBlockContent.group();
            if (!str.contains("style=")) {
                // Replaces every "<div" in the matched text, not only the first one.
                str = str.replaceAll("<div",
                        "<div style=\"margin-top: 1px; padding-top: 3px; padding-bottom: 4px; line-height: 1.7em; position: relative; left: -40px; border-left: 6px dotted #dddddd; padding-left: 34px;\" ");
            }
            // For compare on IE7, relative positioning with left is turned into a negative margin.
            if ("compare".equals(target) && ModuleUtils.isIE7(userAgent)) { //specific for compare and IE
                str = str.replaceAll("position: relative;", "");
                str = str.replaceAll(" left: -40px;", " margin-left: -40px;");
            }
            String icon = new StringBuilder().append("<img title=\"").append(Localization.getString("richtext.sidebar.contentInfo.tooltip.wikiContent")).append("\" id=\"cydevia_type_icon\" src=\"/cydevia/ria/images/RTF/UI_html-block.png\" contentEditable=\"false\" style=\"cursor:pointer;position:absolute;margin-left:-60px;\">").toString();
            String replacement = Matcher.quoteReplacement(str);
            if ("html".equals(target) || "compare".equals(target)) {
                replacement = new StringBuilder().append(replacement).append(icon).toString();
            }
            htmlBlockContent.appendReplacement(sbHtmlBlockContent, replacement);
        }
        htmlBlockContent.appendTail(sbHtmlBlockContent);
        return sbHtmlBlockContent;
    }
    
    /**
     * Computes the filter set and the layouts once, before parsing, so renderWI can reuse them for
     * every work item. `lastEnd` marks where the previous parsed segment ended. For example, with
     * html of length 100 and a work item spanning 10..30, chars 0..10 are copied, `lastEnd`
     * becomes 30 and renderWI appends its output. A later negative levelUp copies 30..100.
     */
    protected ModulePageParser.IHandler createHandler() {
        filteredWIs = module.filterWorkItems(query);
        layouts = module.getRenderingLayouts();
        return new ModulePageParser.IHandler() {
            
            private int lastEnd = 0;
            
            private void renderUnparsed(int firstParsed, int nextSegment) {
                rendered.append(html.substring(lastEnd, firstParsed));
                lastEnd = nextSegment;
            }
            
            @Override
            public boolean workItem(ModulePageParser.State state) {
                renderUnparsed(state.start, state.end);
                renderWI(state);
                return true;
            }
            
            @Override
            public boolean levelUp(int pos, int level) {
                // A negative level is handled as the end of the page, so any unparsed tail is
                // flushed once.
                if (level < 0 && lastEnd < html.length()) {
                    renderUnparsed(html.length(), html.length());
                }
                return true;
            }
            
            @Override
            public boolean levelDown(int pos, int level) {
                return true;
            }
            
            @Override
            public boolean heading(ModulePageParser.State state) {
                renderUnparsed(state.start, state.end);
                renderHeading(state);
                return true;
            }
        };
    }
    
    /**
     * The segment was already skipped by renderUnparsed, so a work item outside the filter
     * produces no output at all. For external items, the cannot-read layouter takes priority over
     * the unresolvable one. A null layouter falls back to the default layout. forget is called on
     * every non-null item, whether or not it was rendered.
     */
    protected void renderWI(ModulePageParser.State state) {
        IWorkItem wi = module.getWorkItem(state.projectId, state.id);
        if (checkFilteredWI(filteredWIs, wi)) {
            String snippet = html.substring(state.start, state.end);
            IModulePageLayouter.IRenderingLayout layout = getRenderingLayoutForSnippet(snippet, layouts);
            IModulePageLayouter layouter = getHomePageLayouter(layout);
            if (state.isExternal) {
                if (!canReadWIsInProject(wi.getContextId())) {
                    layouter = specialLayouts.getCannotReadLayouter();
                } else if (wi.isUnresolvable()) {
                    layouter = specialLayouts.getUnresolvableLayouter();
                }
            }
            if (layouter == null) {
                // fall back to the default layout
                layouter = getHomePageLayouter(Module.DEFAULT_LAYOUT);
            }
            CharSequence idAttrib = ModulePageParser.getInstance().extractIdAttrib(snippet);
            IModulePageLayouter.RenderParameters parameters = new IModulePageLayouter.RenderParameters(target, layout, state.level, state.localLevel, idAttrib, wi, currentDocumentId);
            parameters.isExternal = state.isExternal;
            parameters.pinnedRevision = (String)state.params.get("revision");
            parameters.userAgent = userAgent;
            parameters.module = module;
            parameters.language = language;
            CharSequence renderedSnippet = layouter.renderWorkItem(parameters);
            rendered.append(renderedSnippet);
        }
        if (wi!=null) {
            wi.forget();
        }
    }
    
    /**
     * Looks up the cache first and calls canReadWIsInProjectImpl only on a miss, storing its
     * boolean result.
     */
    protected boolean canReadWIsInProject(IContextId contextId) {
        if (!canReadWisInProject.containsKey(contextId)) {
            canReadWisInProject.put(contextId, canReadWIsInProjectImpl(contextId));
        }
        return canReadWisInProject.get(contextId);
    }
    
    protected abstract boolean canReadWIsInProjectImpl(IContextId contextId);
    
    /**
     * Replaces the text between the first '>' and the next '<' of the heading with the label. For
     * example, "<h2 id=x>Old</h2>" becomes "<h2 id=x>label</h2>". Without DOTALL, that text must
     * not contain a line break. When no work item is found, the raw id is used as the label.
     */
    protected void renderHeading(ModulePageParser.State state) {
        String snippet = html.substring(state.start, state.end);
        IWorkItem workItem = module.getWorkItem(state.id);
        String label = workItem == null ? state.id : getOutlineNumberAndTitle(state, workItem, target);
        if (label == null) {
            label = "";
        }
        rendered.append(snippet.replaceFirst(">.*?<", Matcher.quoteReplacement(new StringBuilder().append(">").append(label).append("<").toString())));
        if (workItem != null) {
            workItem.forget();
        }
    }
    
    /**
     * Returns false only when a filter exists and does not contain the item.
     */
    protected boolean checkFilteredWI(Set<IWorkItem> filteredWIs, IWorkItem wi) {
        if (filteredWIs != null && !filteredWIs.contains(wi)) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads the "layout" parameter from the snippet's id attribute, with 0 as the fallback passed
     * to ObjectHelper.getInt. An index outside the list, such as 5 with three layouts, gives
     * DEFAULT_LAYOUT.
     */
    private IModulePageLayouter.IRenderingLayout getRenderingLayoutForSnippet(CharSequence snippet, List<IModule.IRenderingLayoutStruct> layouts) {
        ModulePageParser parser = ModulePageParser.getInstance();
        int layoutNum = ObjectHelper.getInt(parser.getParameterFromIdAttrib(parser.extractIdAttrib(snippet), "layout"), 0);
        if (layoutNum >= 0 && layoutNum < layouts.size()) {
            return layouts.get(layoutNum);
        }
        return Module.DEFAULT_LAYOUT;
    }
    
    protected abstract IModulePageLayouter getHomePageLayouter(IModulePageLayouter.IRenderingLayout layout);
    
    /**
     * Builds the heading label from an optional type icon, an optional outline-number span and the
     * title. Unresolvable items show their id instead of the HTML-escaped localized title and get
     * no icon. The icon is added only for the compare, html and preview targets; the html target
     * hides it with display:none, and every target except compare adds an empty positioning div
     * before it. PDF targets put a space between the number and the title.
     */
    private String getOutlineNumberAndTitle(ModulePageParser.State state, IWorkItem wi, String target) {
        String title;
        if (wi.isUnresolvable()) {
            title = state.id;
        } else {
            title = HTMLHelper.convertPlainToHTML(ModuleUtils.getLocalizedWITitle(wi, language));
        }
        String icon = "";
        if (("compare".equals(target) || "html".equals(target) || "preview".equals(target)) && !wi.isUnresolvable()) {
            String iconUrl = wi.getType().getProperty("iconURL");
            if (iconUrl == null) {
                iconUrl = "/cydevia/ria/images/enums/type_heading.png";
            }
            String wiId = new StringBuilder().append(Localization.getString("richtext.sidebar.contentInfo.tooltip.heading")).append(Localization.getString("definition.colon")).append(" ").append(wi.getId())
                    .toString();
            String style = "margin-top:2px;cursor:pointer !important;float:left;margin-left:-60px;";
            if ("html".equalsIgnoreCase(target)) {
                style += "display:none;";
            }
            StringBuilder builder = new StringBuilder();
            int marginLeft = getMarginLeft();
            String marginTop = "margin-top: " + getMarginTopForHeadings(state.headingNumber) + "px;";
            if (!"compare".equals(target)) {
                // container div used to position the heading type icon
                builder.append("<div id=\"cydevia_icon_container\" contentEditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\" style=\""
                        + style + ";margin-left:" + marginLeft + "px;\">");
                builder.append("</div>");
            }
            icon = new StringBuilder().append(builder.toString()).append("<img title=\"").append(wiId).append("\" id=\"cydevia_type_icon_heading\" contenteditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\" style=\"")
                    .append(style).append(marginTop).append("\" src=\"").append(iconUrl).append("\">").toString();
        }
        if (!module.usesOutlineNumbering()) {
            return new StringBuilder().append(icon).append(title).toString();
        }
        String outlineNumber = module.getOutlineNumberOfWorkitem(wi);
        if (outlineNumber == null) {
            return new StringBuilder().append(icon).append(title).toString();
        } else {
            // The outline number is wrapped in a non-editable field span, so the number stays
            // separate from the editable title.
            String result = new StringBuilder().append("<span id=\"").append(EDITOR_FIELDS_CONTAINER_ID_START).append("\" contenteditable=\"false\" style=\"margin-right:5px;display:inline-block;\"><span id=\"")
                    .append("cydevia_editor_field=").append("outlineNumber\" >").append(outlineNumber).append("</span></span>").toString();
            if (title != null) {
                if ("pdf".equals(target) || "comparepdf".equals(target)) {
                    result = new StringBuilder().append(result).append(" ").append(title).toString();
                } else {
                    result = new StringBuilder().append(result).append(title).toString();
                }
                return new StringBuilder().append(icon).append(result).toString();
            } else {
                return new StringBuilder().append(icon).append(result).toString();
            }
        }
    }
    
    /**
     * Heading levels 1 to 4 get 20, 15, 8 and 4 px; any other level gets 2 px.
     */
    private int getMarginTopForHeadings(int headingNumber) {
        if (headingNumber == 1) {
            return 20;
        } else if (headingNumber == 2) {
            return 15;
        } else if (headingNumber == 3) {
            return 8;
        } else if (headingNumber == 4) {
            return 4;
        }
        return 2;
    }
    
    /**
     * With one 16px icon, a 6px gap and level 0, this gives -(16*1)-6 = -22, plus -60-(20*0), for
     * a total of -82.
     */
    private int getMarginLeft() {
        int ICON_WIDTH = 16;
        int MARGIN_FROM_TYPE_ICON = 6;
        int numOfIcons = 1;
        int level = 0;
        int marginLeft = -(ICON_WIDTH * numOfIcons) - MARGIN_FROM_TYPE_ICON;
        marginLeft = marginLeft + (-60 - (20 * level));
        return marginLeft;
    }
    
    /**
     * Only image URLs that ImageReference parses as document references are rewritten to
     * attachment URLs for the current document; all other URLs pass through unchanged. The
     * embedded-attachments marker div is always appended empty here.
     */
    protected String handleDocumentImages(String text, final ILocalId currentDocumentId, StringBuilder embededAttachmentIds) {
        final String projectId = module.getProjectId();
        final ModuleUrlResolver moduleUrlResolver = new ModuleUrlResolver(module.getTrackerService());
        String result = HTMLHelper.transformImgUrls(text, new HTMLHelper.IUrlTransformer() {
            
            @Override
            public String transformImageUrl(String url) {
                ImageReference imageReference = ImageReference.fromString(url, ImageReference.Type.DOCUMENT);
                if (imageReference != null) {
                    return moduleUrlResolver.getAttachmentURL(projectId, currentDocumentId, module, imageReference, false);
                }
                return url;
            }
            
            @Override
            public String transformImageName(String url) {
                return null;
            }
        });
        embededAttachmentIds.append("<div style=\"display:none;\" id=\"cydevia temporary element embeded-attachments-ids\">");
        embededAttachmentIds.append("</div>");
        return result;
    }
    
    /**
     * "&amp;" is unescaped last, so "&amp;lt;" becomes the literal text "&lt;" and not "<".
     */
    private String convertEscapedPlainToHTML(String str) {
        str = str.replaceAll("&lt;", "<");
        str = str.replaceAll("&gt;", ">");
        str = str.replaceAll("&amp;", "&");
        return str;
    }
    
    /**
     * Protected hook that passes this renderer's target, module, query, language and user agent to
     * ModuleUtils.
     */
    protected String handleTOC(String html) {
        return ModuleUtils.handleTOC(html, target, module, query, language, userAgent);
    }
    
    /**
     * Supplies the layouters renderWI uses for external work items whose project cannot be read or
     * that cannot be resolved.
     */
    public interface SpecialLayoutContribution {
        IModulePageLayouter getUnresolvableLayouter();
        
        IModulePageLayouter getCannotReadLayouter();
    }
    
}
