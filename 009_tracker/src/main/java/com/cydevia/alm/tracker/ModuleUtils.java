/*
 * Rewrites stored module (document) HTML for display and export, and offers helpers for module
 * content, access and attachments. Each handle method walks its regex matches with
 * find/appendReplacement/appendTail and puts generated markup in place of table-of-contents,
 * page-break, work-item-link and wiki-link placeholders. The table of contents comes from parsing
 * the module home page with a callback handler that appends one entry per heading. Other helpers
 * split HTML into body-level parts with Jericho, check whether a user may read a module, and map
 * work items to layouter names. Attachment duplication is deferred: a selector object copies the
 * attachment, plus any diagram data attachment, only when one of its using methods is called.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.internal.ModulePagePart;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.diagrams.DiagramFileName;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.roundtrip.excel.UniqueWorkItemId;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.jetbrains.annotations.NotNull;

public final class ModuleUtils
{
    /**
     * Matches a span (tag name in any case) whose id starts with the work-item macro marker. Group
     * 1 is the macro parameters up to the closing quote. Group 2 optionally takes the rest of the
     * tag, either self-closing or up to the first closing span, so a whole placeholder is
     * replaced. DOTALL lets the span body cross line breaks.
     */
    public static final Pattern PATTERN_FIND_LINK = Pattern.compile("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=workitem;params=(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", Pattern.DOTALL);
    
    /**
     * Same shape as PATTERN_FIND_LINK, but the id starts with "WIKI_LINK:" and group 1 is the link
     * value that WikiLinkParser reads.
     */
    public static final Pattern PATTERN_FIND_WIKI_LINK = Pattern.compile("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"WIKI_LINK:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", Pattern.DOTALL);
    
    /**
     * Matches a TOC placeholder div from its opening tag. Group 1 optionally takes tag-free text
     * plus the closing div, so an empty placeholder is replaced as a whole.
     */
    public static Pattern PATTERN_FIND_TOC = Pattern.compile("<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=toc\".*?/?>([^<]*</[Dd][Ii][Vv]>)?",Pattern.DOTALL);
    /**
     * Group 1 captures whatever follows "page_break" inside the id attribute. Group 2 optionally
     * takes tag-free text plus the closing div.
     */
    public static Pattern PATTERN_FIND_PAGE_BREAK = Pattern.compile("<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=page_break([^\"]*)\".*?/?>([^<]*</[Dd][Ii][Vv]>)?",Pattern.DOTALL);
    
    /**
     * Display mode used when a work-item macro has no second parameter. In plain-text output it
     * also selects the id-only form.
     */
    private static final String WORKITEM_LINK_DISPLAY_SHORT = "short";
    
    /**
     * The TOC is rendered once before the loop, even when the text has no placeholder, and every
     * match gets the same markup. quoteReplacement makes "$" and "\" in the TOC literal, so they
     * are not read as group references.
     */
    public static String handleTOC (String rendered, final String target, IModule module, final String query, final String language, String userAgent) {
        Matcher m = PATTERN_FIND_TOC.matcher (rendered);
        final String toc = renderTOC (target, module, query, language, userAgent);
        StringBuffer sb = new StringBuffer ();
        while (m.find ()) {
            String quotedToc = Matcher.quoteReplacement (toc);
            m.appendReplacement (sb, quotedToc);
        }
        m.appendTail (sb);
        
        return sb.toString ();
    }
    
    public static String handlePageBreak (String rendered, final String target, String userAgent) {
        Matcher m = PATTERN_FIND_PAGE_BREAK.matcher (rendered);
        StringBuffer sb = new StringBuffer ();
        while (m.find ()) {
            // Group 1 is whatever follows "page_break" inside the id attribute. It is passed on so
            // the rebuilt container keeps the same id, e.g. a suffix ";uid=5" gives the id
            // "cydevia_wiki macro name=page_break;uid=5".
            String pb = renderPAGEBREAK(target,userAgent,m.group(1));
            // Quoted so that "$" or "\" in the generated markup is copied literally.
            String quotedToc = Matcher.quoteReplacement (pb);
            m.appendReplacement (sb, quotedToc);
        }
        m.appendTail (sb);
        
        return sb.toString ();
    }

    /**
     * For "pdf" only, a PDF table-of-contents tag is returned. Other targets get the heading list,
     * or the localized "no entries" text when no heading produced output. The list is wrapped in a
     * rich container whose id repeats the macro id, so the result keeps the placeholder's
     * identity.
     */
    private static String renderTOC(final String target, IModule module, final String query, final String language, String userAgent) {

        if("pdf".equals(target)) {
            return "<pd4ml:toc><br/>";
        } else {
            String bodyData;
            StringBuilder builder = new StringBuilder();
            renderTOCImpl (module, target, query, language, builder);
            bodyData = builder.toString();
            
            if ("".equals(bodyData)) {
                bodyData = Localization.getString("richtext.noTocEntriesFound");
            }

            return renderRichContainer(bodyData, target, "/cydevia/ria/images/control/toc.png", "cydevia_wiki macro name=toc" , userAgent);
        }
    }
    
    private static String renderPAGEBREAK(final String target, String userAgent ,String uid) {

        // Both PDF targets get the PDF page-break tag. Every other target, "wml" included, gets
        // the container.
        if("pdf".equals(target)||"comparepdf".equals(target)) {
            return "<pd4ml:page.break>";
        } else {
            // With an empty suffix the id is just "cydevia_wiki macro name=page_break".
            String id = String.format("cydevia_wiki macro name=page_break%s",uid);
            return renderPageBreakContainer(target, "/cydevia/ria/images/control/page_break.png", id, userAgent);
        }
    }
    
    
    
    /**
     * Builds the TOC by letting ModulePageParser walk the module's home page and call back into
     * the handler below. Only heading callbacks write output; the other callbacks only move
     * lastEnd or return true. Entries are appended to the caller's builder in document order.
     */
    private static void renderTOCImpl(IModule module, final String target, final String query, final String language, final StringBuilder builder) {
        ModulePageParser.IHandler handler = new ModulePageParser.IHandler() {

            // End offset of the last element seen by the handler, kept up to date by every
            // workItem and heading callback.
            private int lastEnd = 0;
            
            private void renderUnparsed (int start, int end) {
                
                lastEnd = end;
            }

            public boolean workItem(ModulePageParser.State state) {
                renderUnparsed (state.start, state.end);
    
                return true;
            }

            public boolean levelUp(int start, int headingNumber) {
                return true;
            }

            public boolean levelDown(int start, int headingNumber) {
                return true;
            }

            public boolean heading(ModulePageParser.State state) {
                renderUnparsed (state.start, state.end);
                
                // Headings with a number above 6 add no entry, but lastEnd has already been moved
                // past them.
                if (state.headingNumber > 6) {
                    return true;
                }

                IWorkItem workItem = module.getWorkItem(state.projectId, state.id);
                
                String itw = "";
                // Level 0 is bold and level 1 is italic; deeper levels are plain and only
                // indented.
                if (state.level==0) {
                    itw="font-weight:bold;";
                }
                if (state.level==1) {
                    itw="font-style:italic;";
                }
                
                // Indent grows by 20px per level, e.g. level 2 gives "padding-left:40px;".
                builder.append("<div style=\"padding-left:"+(state.level*20)+"px;"+itw+"\">");

                // No link is written for "preview", "compare" or "comparepdf". The first two are
                // matched exactly, while "comparepdf" is matched ignoring case. The same test at
                // the closing tag keeps the anchor balanced.
                if (!"preview".equals(target) && !"compare".equals(target) && !"comparepdf".equalsIgnoreCase(target)) {
                    
                    // When query is given, it is passed as the only "query" parameter of the link.
                    // A null query passes null params.
                    Map<String,String> params = null;
                    if (query!=null) {
                        params = new LinkedHashMap<String,String> ();
                        params.put("query", query);
                    }
                    String url = RenderingProvider.getInstance().getWorkItemDocumentLink(workItem, params);
                    // The URL goes into both href and name. When top.navigateFromFrame exists, the
                    // click handler stops the event, decodes the name and navigates the top frame
                    // itself. Otherwise the anchor opens the href in the top frame.
                    builder.append("<a target=\"_top\" href=\"/cydevia/"+url+"\" name=\""+url+"\" onclick=\"if (window.event && top.navigateFromFrame){window.event.cancelBubble=true; top.navigateFromFrame(decodeURI(this.name)); return false;}\">");
                }
                
                // An unresolvable work item still gets its div, and its link where links apply,
                // but no number or title.
                if (!workItem.isUnresolvable()) {
                    if (module.usesOutlineNumbering()) {
                        builder.append (String.valueOf(workItem.getOutlineNumber())+" ");
                    }
                    // The localized title is entity-encoded before it goes into the HTML.
                    builder.append(CharacterReference.encode(getLocalizedWITitle(workItem, language)));
                }
                if (!"preview".equals(target) && !"compare".equals(target) && !"comparepdf".equalsIgnoreCase(target)) {
                    builder.append("</a>");
                }
                builder.append("</div>");
                
                workItem.forget();
                return true;
            }
        };
                
        // The read-only context is open for the whole parse and is closed by try-with-resources
        // before any exception reaches the catch. Every Throwable is rethrown unchanged rather
        // than wrapped.
        try (InternalROTxContext context = new InternalROTxContext()) {
            ModulePageParser.getInstance().parsePage(handler, module.getHomePageContent(), true);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable itself is thrown. The
        // RuntimeException return type only lets callers write "throw rethrow(e)" so that the
        // compiler sees the branch end.
        throw (T) thrown;
    }
    
    /**
     * Returns null both for a null work item and for an unresolvable one, so callers cannot tell
     * these cases apart.
     */
    public static String getLocalizedWITitle(IWorkItem workItem, String language) {
        return (workItem != null && !workItem.isUnresolvable())?workItem.getLocalizedTitle(language):null;
    }
    
    public static Text getLocalizedWIDescription(IWorkItem workItem, String language) {
        return (workItem != null && !workItem.isUnresolvable())?workItem.getLocalizedDescription(language):null;
    }
    
    public static String getDefaultLanguageLabel(ITrackerProject project) {
        ILanguageDefinition lang = project.getLanguageDefinitionsProvider().getDefaultLanguageDefinition();
        // Falls back to the localized default-language text when no default language is defined or
        // it has no label.
        return (lang != null && lang.getLabel() != null)?lang.getLabel():Localization.getString("definition.defaultLanguage");
    }
    
    /**
     * A null user agent gives false.
     */
    public static boolean isIE7(String userAgent) {
        if (userAgent != null && userAgent.contains("MSIE 7.0")) {
            return true;
        }
        return false;
    }
    
    public static boolean isIE (String userAgent) {
        // Only the substrings for versions 6 to 9 count; any other agent, and null, gives false.
        if (userAgent != null && (userAgent.contains("MSIE 6.0")||userAgent.contains("MSIE 7.0")||userAgent.contains("MSIE 8.0")||userAgent.contains("MSIE 9.0"))) {
            return true;
        }
        return false;
    } 

    /**
     * The style depends on the target. For example, "compare" with a non-IE7 agent makes the outer
     * condition false, so it shares the html/preview style: relative left shift of -40px and a
     * dotted left border. "compare" under IE7 gets the same look through a negative margin. "pdf"
     * and "comparepdf" get tighter padding and no border. Any other target gets an empty style.
     * The id and content are inserted as given.
     */
    public static String renderRichContainer(String content, String target, String icon, String id , String userAgent) {
        StringBuilder builder = new StringBuilder();
        builder.append("<div id=\""+id+"\" style=\"");
        if (!"html".equalsIgnoreCase(target) && !"preview".equalsIgnoreCase(target) && (!"compare".equalsIgnoreCase(target) || isIE7(userAgent))) {
            if ("compare".equalsIgnoreCase(target) && isIE7(userAgent)) {
                builder.append("margin-top:1px;padding-top: 3px; padding-bottom: 4px; line-height: 1.7em;");
                builder.append("margin-left:-40px;border-left:6px dotted #dddddd;padding-left:34px;");
            } else if ("pdf".equalsIgnoreCase(target) || "comparepdf".equalsIgnoreCase(target)) {
                builder.append("padding-top: 1px; padding-bottom: 2px; line-height: 1.7em;");
                builder.append( "padding-left:0px;");
            }
        } else {
            builder.append("margin-top:1px;padding-top: 3px; padding-bottom: 4px; line-height: 1.7em;");
            builder.append("position:relative;left:-40px;border-left:6px dotted #dddddd;padding-left:34px;");
        }
        builder.append("\">");
        // The icon is left out only for the two PDF targets and is positioned absolutely into the
        // left margin.
        if (!"pdf".equalsIgnoreCase(target) && !"comparepdf".equalsIgnoreCase(target)) {
            builder.append("<img title=\""+Localization.getString("richtext.sidebar.contentInfo.tooltip.tableOfContents")+"\" id=\"cydevia_type_icon\" style=\"cursor:pointer;position:absolute;margin-left:-60px;\" contenteditable=\"false\" src=\"");
            builder.append(icon);
            builder.append("\">");
        }
        builder.append("<div>");
        builder.append(content);
        builder.append("</div>");
        builder.append("</div>");
        return builder.toString();
    }
    
    /**
     * Works like renderRichContainer, but with a fixed 20px height, a 34px offset, no border and
     * no content. Here the icon is left out only for "wml". The PDF targets never reach this
     * method from renderPAGEBREAK.
     */
    public static String renderPageBreakContainer(String target, String icon, String id , String userAgent) {
        StringBuilder builder = new StringBuilder();
        builder.append("<div id=\""+id+"\" style=\"");
        builder.append("margin-top:1px;padding-top: 3px; padding-bottom: 4px; line-height: 1.7em;height:20px;");
        if (!"html".equalsIgnoreCase(target) && !"preview".equalsIgnoreCase(target) && (!"compare".equalsIgnoreCase(target) || isIE7(userAgent))) {
            if ("compare".equalsIgnoreCase(target) && isIE7(userAgent)) {
                builder.append("margin-left:-34px;padding-left:34px;");
            } 
        } else {
            builder.append("position:relative;left:-34px;padding-left:34px;");
        }
        builder.append("\">");
        if (!"wml".equalsIgnoreCase(target)) {
            builder.append("<img title=\""+Localization.getString("richtext.sidebar.contentInfo.tooltip.pageBreak")+"\" id=\"cydevia_type_icon\" style=\"cursor:pointer;position:absolute;margin-left:-60px;\" contenteditable=\"false\" src=\"");
            builder.append(icon);
            builder.append("\">");
        }
        builder.append("</div>");
        return builder.toString();
    }
    
    /**
     * Each macro's parameters are split on "|". The first part is "project/workItemId" and the
     * optional second part has every "display=" removed. Example: "proj/WI-1|display=long" gives
     * project "proj", item "WI-1" and display "long". As plain text that becomes "WI-1 - <title>",
     * or just "WI-1" for display "short". Otherwise the provider renders the work item with
     * attributes that block editing and selection.
     */
    public static String handleWorkItemLinks(CharSequence html, boolean asPlainText) {
        Matcher m = PATTERN_FIND_LINK.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String macroString = m.group(1);
    
            String[] macroParams = macroString.split("\\|");
            String projectWorkItemId = macroParams[0];
    
            String display = WORKITEM_LINK_DISPLAY_SHORT;
            if (macroParams.length>=2) {
                display = macroParams[1];
                display = display.replaceAll("display=", "");
            }
    
            String[] parts = projectWorkItemId.split("/");
            String projectId = parts[0];
            String workItemId = parts[1];
    
            // The tracker service is looked up and the work item loaded once per match.
            ITrackerService trackerSrv = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
            IWorkItem wi = trackerSrv.getWorkItem (projectId, workItemId);
    
            String replacement;
            if (asPlainText) {
                if (WORKITEM_LINK_DISPLAY_SHORT.equals(display)) {
                    replacement = notNull(wi.getId());
                } else {
                    StringBuilder replacementBuilder = new StringBuilder();
                    replacementBuilder.append(notNull(wi.getId()));
                    replacementBuilder.append(" - ");
                    replacementBuilder.append(notNull(wi.getTitle()));
                    replacement = replacementBuilder.toString();
                }
            } else {
                replacement = RenderingProvider.getInstance().renderWorkItem(wi, display, "contentEditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\"");
            }
    
            // $1 re-inserts the macro parameters; the rendered part is taken literally
            m.appendReplacement(sb, "<span id=\"cydevia_wiki macro name=workitem;params=$1\" >" + Matcher.quoteReplacement(replacement) + "</span>");
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    private static String notNull (String string) {
        return string != null ? string : "";
    }
    
    private static String reencode (String attributeText) {
        // Decoding first and then encoding keeps existing entities from being escaped twice, e.g.
        // "&amp;" stays "&amp;" and does not become "&amp;amp;".
        return CharacterReference.encode(CharacterReference.decode(attributeText));
    }
    
    /**
     * Keeps per-link parse results in fields. parse resets projectId and space on every call and
     * always reassigns name and label, so one instance can be reused for every match of a page.
     */
    private static class WikiLinkParser {
        private final IModule module;
        private String projectId;
        private String space;
        private String name;
        private String label;
        
        public WikiLinkParser(IModule module) {
            this.module = module;
        }
        
        /**
         * Example: "proj/Space.My Page|Go" gives the href
         * "/cydevia/#/project/proj/wiki/Space/My%20Page" and the label "Go". A missing or empty
         * space drops the space segment.
         */
        public String getHyperlink(String subValue) {
            // parse fills the fields that the href below is built from, so it must run first.
            parse (subValue);
            
            String href;
            if (this.projectId != null && !"".equals(projectId)) {
                href = "/cydevia/#/project/" + this.projectId + "/wiki/" + ((this.space != null && !"".equals(this.space)) ? this.space + "/" : "")  + this.name; 
            } else {
                href = "/cydevia/#/wiki/" + ((this.space != null && !"".equals(this.space)) ? this.space + "/" : "")  + this.name;
            }
            
            
            return "<a class=\"descriptionLink\" href=\"" + reencode(href) + "\" target=\"_top\">" + reencode(label) + "</a>";
        }

        private void parse (String subValue) {
            // Both the project and the space start as the module's project id. Without a "." the
            // space therefore stays the project id. Example: in project "alpha", the value "Page"
            // gives "/cydevia/#/project/alpha/wiki/alpha/Page".
            this.space = module.getProject().getId();
            this.projectId = module.getProject().getId();
            // The project is cut at the first "/" before the space is looked for, so a "." in the
            // project part never sets the space.
            subValue = extractProjectId (subValue);
            subValue = extractSpace (subValue);
            
            // Text after the first "|" becomes the label. Without a "|", the page name doubles as
            // the label.
            int idx = subValue.indexOf("|");
            if (idx > -1) {
                name = subValue.substring(0, idx);
                label = subValue.substring(idx + 1);
            } else {
                name = subValue;
                label = subValue;
            }
            
            // Only spaces in the name are encoded, and only after the label was taken, so the
            // label keeps its spaces.
            name = name.replaceAll(" ", "%20"); 
        }
        
        private String extractSpace (String subValue) {
            // Splits at the first "." anywhere in the remainder, including one inside the label
            // part.
            if (subValue.contains(".")) {
                this.space = subValue.substring(0, subValue.indexOf("."));
                subValue = subValue.substring(subValue.indexOf(".") + 1);  
            }
            // "_default" clears the space, whether it was given explicitly or came from the
            // project id, so the href has no space segment.
            if ("_default".equals(this.space)) {
                this.space = null;
            }
            return subValue;
        }

        private String extractProjectId (String subValue) {
            if (subValue.contains("/")) {
                this.projectId = subValue.substring(0, subValue.indexOf("/"));
                subValue = subValue.substring(subValue.indexOf("/") + 1);
            }
            return subValue;
        }
    }
    
    /**
     * One parser is shared by all matches. The rebuilt span re-inserts the raw value through $1,
     * while the generated anchor is quoted so that it is copied literally.
     */
    public static String handleWikiLinks(CharSequence html, IModule module) {
        WikiLinkParser wikiLinkParser = new WikiLinkParser(module);
        StringBuffer sb = new StringBuffer();
        Matcher m = PATTERN_FIND_WIKI_LINK.matcher(html);
        while (m.find()) {
            String value = m.group(1); 
            String replacement = wikiLinkParser.getHyperlink(value);
            m.appendReplacement(sb, "<span id=\"WIKI_LINK:$1\" >" + Matcher.quoteReplacement(replacement) + "</span>");
        }
        m.appendTail(sb);
        
        return sb.toString();
    }
    
    /**
     * Example: folder "Specs" and module "Req" give "Specs/Req". With no folder, or with the
     * folder "_default", only "Req" is returned.
     */
    public static String getModuleNameWithSpace(ILocalId moduleId) {
        ILocalId folder = moduleId.getContainerId();
        String location = null;
        if (folder != null && !"_default".equals(folder.getObjectName())) {
            location = folder.getObjectName();
        }
        return (location != null) ? location + "/" + moduleId.getObjectName() : moduleId.getObjectName();
    }
    
    /**
     * Unlike getModuleNameWithSpace, this returns "_default" as it stands; null comes only from a
     * missing container.
     */
    public static String getModuleSpace(ILocalId moduleId) {
        ILocalId folder = moduleId.getContainerId();
        return (folder != null) ? folder.getObjectName() : null;
    }
    
    
    public static List<String[]> getContentParts (Text content) {
        // Rich text is converted to HTML first, so parts are always cut from HTML.
        return getContentParts (content.convertToHTML().getContent());
    }
    
    /**
     * Each body-level element becomes a pair of its id attribute and its source markup. When an
     * element has no end tag, is not an empty-element tag and does not end in "/>", a closing tag
     * is added. For example, an unclosed "<p>text" becomes "<p>text</p>".
     */
    public static List<String[]> getContentParts (String content) {
        List<String[]> contentParts = new ArrayList<String[]> ();

        List<Element> elements = getBodyChildren (content);
        for (Element e: elements) {
            String id = e.getAttributeValue("id");
            int start = e.getBegin();
            int end = e.getEnd();
            String part = content.substring(start, end);
            if (e.getEndTag() == null && !e.isEmptyElementTag() && !part.endsWith("/>")) {
                part += "</" + e.getName() + ">";
            }
            contentParts.add(new String[]{id, part});
        }

        
        return contentParts;
    }
    
    /**
     * Unlike getContentParts, this keeps the tag name and source offsets and adds no closing tag,
     * so each part is exactly content[start, end).
     */
    public static List<ModulePagePart> getContentPartsNew (String content, String projectId) {
        List<ModulePagePart> contentParts = new ArrayList<ModulePagePart> ();
        
        List<Element> elements = getBodyChildren (content);
        
        for (Element e: elements) {
            String id = e.getAttributeValue("id");
            int start = e.getBegin();
            int end = e.getEnd();
            String part = content.substring(start, end);
            contentParts.add(new ModulePagePart(id, e.getName(), part, projectId, start, end));
        }

        return contentParts;
    }
    
    /**
     * Strips an html wrapper and then a body wrapper, so callers get the elements inside the body.
     * If html has no body child, the html children are returned, e.g. just the head. The second if
     * also handles a document whose only top-level element is body.
     */
    public static List<Element> getBodyChildren(String content) {
        Source src = new Source(content);
        List<Element> elements = src.getChildElements();
        if (elements.size() == 1 && "html".equals(elements.get(0).getName())) {
            elements = elements.get(0).getChildElements ();
            for (Element e: elements) {
                if ("body".equals(e.getName())) {
                    return e.getChildElements();
                }
            }
        } if (elements.size() == 1 && "body".equals(elements.get(0).getName())) {
            elements = elements.get(0).getChildElements();
        }
        return elements;
    }
    
    public static boolean canCurrentUserReadModule(IModule module) {
        // Checks read access for the user currently known to the module's security service.
        return canUserReadModule(module, module.getDataSvc().getSecurityService().getCurrentUser());
    }

    public static boolean canUserReadModule(IModule module, String currentUser) {
        // Modules that are not old-style also need a license feature that allows document reading.
        // Old-style modules skip this check.
        if (!module.isOldStyleModule()
            && !LicenseSecurityManager.getLicenseManager().isFeatureAvailableForUser(FeatureEnum.DocumentReading, currentUser)) {
            // the user's license does not allow reading documents
            return false;
        }

        IPersistencePolicy policy = module.getDataSvc().getPersistencePolicy();
        IContextId contextId = module.getContextId();
        // The user needs both read access to work items in the module's context and read access to
        // the module itself.
        if (policy.canReadInstances(currentUser, "WorkItem", contextId) && policy.canReadInstance(currentUser, module))
            return true;

        return false;
    }

    private ModuleUtils (){
        //hide
    }
    
    /**
     * Layouter names are taken in the order of the module's rendering layouts, so a work item's
     * "layout" parameter is an index into that list. Example: layout "2" picks the third layouter.
     * A missing or non-numeric value picks the first. A work item with no project id is keyed with
     * the module's project. If an id appears more than once, the last occurrence wins.
     */
    public static Map<UniqueWorkItemId, String> getWorkItemLayouters(final IModule module) {
        List<String> layouters = new ArrayList <String> ();
        List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
        for (IModule.IRenderingLayoutStruct layout: layouts) {
            layouters.add(layout.getLayouter());
        }
        
        final Map<UniqueWorkItemId, String> result = new HashMap<UniqueWorkItemId, String> ();

        ModulePageParser.getInstance().parsePage(new ModulePageParser.IHandler() {

            public boolean workItem(ModulePageParser.State state) {
                String projectId = state.projectId != null ? state.projectId : module.getProjectId();
                UniqueWorkItemId uid = UniqueWorkItemId.fromIds(state.id, projectId);
                int layout = getLayout(state);
                result.put(uid, layouters.get(layout));
                
                return true;
            }
            
            private int getLayout(ModulePageParser.State state) {
                String layoutParam = state.params.get("layout");
                if (layoutParam != null) {
                    try {
                        return Integer.parseInt(layoutParam);
                    } catch (NumberFormatException e) {
                        //fall back to default layout
                        return 0;
                    }
                } else{
                    return 0;
                }
            }

            public boolean levelUp(int start, int headingNumber) {
                return true;
            }

            public boolean levelDown(int start, int headingNumber) {
                return true;
            }

            public boolean heading(ModulePageParser.State state) {
                return true;
            }
        }, module.getHomePageContent(), false);
        return result;
    }

    public interface DuplicateModuleAttachmentOutputSelector {

        /**
         * Selects to write the duplicated ids into the specified map.
         */
        void usingAttachmentIdMap(@NotNull Map<IAttachmentId, IAttachmentId> oldToNewIds);

        /**
         * Selects to provide a put action to write down the duplicated ids.
         * This allows custom functionality with the duplicated ids.
         *
         * @param putAction will be called with a map entry of
         *                  key - old id
         *                  value - new id
         */
        void usingCustomPutAction(@NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction);

    }

    /**
     * Duplicates an attachment in a module, creating another identical one in the specified work item.
     * The duplication is performed once one of the using{XXX} methods of the returned selector is called.
     *
     * @param destination new work item where the duplicated attachment will be added
     * @param module original module which contains the original attachment
     * @param attachment original attachment
     * @return object used for selecting how to handle duplicate attachment id. Pick a method starting with 'using'
     */
    @NotNull
    public static DuplicateModuleAttachmentOutputSelector duplicateModuleAttachment(
            @NotNull IWorkItem destination,
            @NotNull IModule module,
            @NotNull IModuleAttachment attachment
    ) {
        // Only the selector is created here. Each call of a using method runs its own duplication,
        // so calling twice creates two copies.
        return new DuplicateModuleAttachmentOutputSelectorImpl(destination, module, attachment);
    }

    private static class DuplicateModuleAttachmentOutputSelectorImpl implements DuplicateModuleAttachmentOutputSelector {

        @NotNull
        private IWorkItem destination;

        @NotNull
        private IModule module;

        @NotNull
        private IInternalAttachmentBase attachment;

        private DuplicateModuleAttachmentOutputSelectorImpl(@NotNull IWorkItem destination, @NotNull IModule module, @NotNull IModuleAttachment attachment) {
            this.destination = destination;
            this.module = module;
            // The attachment is cast at construction, so a type other than IInternalAttachmentBase
            // fails here rather than during duplication.
            this.attachment = (IInternalAttachmentBase) attachment;
        }

        @Override
        public void usingAttachmentIdMap(@NotNull Map<IAttachmentId, IAttachmentId> oldToNewIds) {
            // Adapts the map into a put action, so both using methods share one code path.
            duplicateModuleAttachmentImpl(e -> oldToNewIds.put(e.getKey(), e.getValue()));
        }

        @Override
        public void usingCustomPutAction(@NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {
            duplicateModuleAttachmentImpl(putAction);
        }

        /**
         * The source stream is opened here and closed in finally, even when duplication throws. A
         * failure to close is rethrown wrapped in RuntimeException.
         */
        private void duplicateModuleAttachmentImpl(@NotNull Consumer<Map.Entry<IAttachmentId, IAttachmentId>> putAction) {

            final InputStream attachmentInputStream = attachment.getDataStream();

            // create attachment
            try {
                duplicateImpl(putAction, attachmentInputStream);
            } finally {
                try {
                    attachmentInputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }


        }

        public void duplicateImpl(@NotNull Consumer<Map.Entry<IAttachmentId,IAttachmentId>> putAction, @NotNull InputStream attachmentInputStream) {
            try {
                // The whole attachment is read into memory, and a copy with the same file name and
                // title is created in the destination and saved. Only then is the old-to-new id
                // pair reported.
                final ByteArrayInputStream bais = new ByteArrayInputStream(StreamUtils.suckStream(attachmentInputStream, false));
                final IInternalAttachmentBase duplicate = (IInternalAttachmentBase)destination.createAttachment(attachment.getFileName(), attachment.getTitle(), bais);
                duplicate.save();
                putAction.accept(new AbstractMap.SimpleEntry<>(attachment.getAttachmentId(), duplicate.getAttachmentId()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // If the attachment id parses as a diagram image file name, the module's matching
            // diagram data attachment is copied too and reported as a second pair, after the
            // image's. The put action therefore receives one or two entries.
            DiagramFileName diagramFileName = DiagramFileName.fromImageFileName(attachment.getAttachmentId().getId());
            if (diagramFileName != null) {
                String diagramDataFileName = diagramFileName.getDataFileName();
                IInternalAttachmentBase diagramDataAttachment = (IInternalAttachmentBase)module.getAttachment(diagramDataFileName);
                if (diagramDataAttachment != null) {
                    InputStream dataAttachmentInputStream = diagramDataAttachment.getDataStream();

                    try {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(StreamUtils.suckStream(dataAttachmentInputStream, false));
                        final IInternalAttachmentBase duplicateDataAttachment = (IInternalAttachmentBase)destination.createAttachment(diagramDataAttachment.getFileName(), diagramDataAttachment.getTitle(), bais);
                        duplicateDataAttachment.save();
                        putAction.accept(new AbstractMap.SimpleEntry<>(diagramDataAttachment.getAttachmentId(), duplicateDataAttachment.getAttachmentId()));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }
}
