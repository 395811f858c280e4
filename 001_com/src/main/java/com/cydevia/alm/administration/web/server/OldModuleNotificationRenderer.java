/*
 * Builds an HTML e-mail announcement for a document (module) notification event. The subject names
 * the event, the document and the acting user. createAnnouncement reads the event id to find the
 * document and its comment and to decide whether it was deleted. It then picks one of four bodies:
 * a comment thread, an update digest, a before/after diff for a move, or a plain card with the
 * document title and header. Every body is assembled in a NotificationHTMLBuilder using page
 * start, panel, footer and page end pieces from the NotificationRenderer singleton. The update
 * digest caps its content diff at a paragraph count read from a system property.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.FolderUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.tracker.web.internal.server.NotificationRendererHelper;
import com.cydevia.alm.tracker.web.internal.server.layout.IServerLayoutClient;
import com.cydevia.alm.tracker.web.internal.server.layout.PanelSectionLayouter;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.server.renderers.PreviewBox;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OldModuleNotificationRenderer implements INotificationRenderer {
    private static final Logger log = Logger.getLogger(OldModuleNotificationRenderer.class);
    /**
     * Resolved once when the class is initialized and shared by all instances; it is used only to
     * look up the event's author.
     */
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    /**
     * Read on every call, so a changed system property takes effect without a restart. A
     * non-numeric value falls back to 20, and a negative one is made positive, so "-5" gives 5.
     * Integer.MIN_VALUE stays negative because Math.abs overflows for it. A result of 0 or below
     * still lets makeShorter keep one part, since its counter reaches 1 before the comparison.
     */
    private static int getMaxParts() {
        int max = 20;

        try {
            max = Math.abs(Integer.parseInt(System.getProperty("com.cydevia.notifications.documents.update.maxparagraphs", String.valueOf(max))));
        } catch (NumberFormatException e) {
        }

        return max;
    }

    /**
     * The target user is ignored, so every recipient gets the same announcement.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception {
        return this.createAnnouncement(notifEvent);
    }

    /**
     * Returns null when there is nothing to send: for a reply whose comment has no parent, or for
     * an update with neither a content diff nor field diffs. Throws when the event does not carry
     * persistent-object data.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("Processing event: ").append(notifEvent).toString());
        }
        INotificationData nData = notifEvent.getNotificationData();

        // Only IPObjectNotificationData provides the target, before and after objects that the
        // branches below cast to modules and comments.
        if (!(nData instanceof IPObjectNotificationData)) {
            throw new Exception((new StringBuilder()).append("Invaid notification event, ignoring: ").append(notifEvent).toString());
        }
        IPObjectNotificationData data = (IPObjectNotificationData) nData;

        boolean isDeleted = false;
        IModule module = null;
        IModuleComment comment = null;

        // Starts empty so that renderModuleUpdate and the emptiness check never see null. It is
        // filled only in the final branch, when the event carries a change.
        List<JSFieldDiff> jsFieldsDiff = new ArrayList<>();

        String id = notifEvent.getId();
        // For a new comment the target is the comment itself, and the document is reached through
        // it.
        if ("document-commented".equals(id)) {
            comment = (IModuleComment) data.getTargetObject();
            module = comment.getModule();
        } else if ("document-comment-removed".equals(id)) {
            // A removed comment is taken from the before state, because the target no longer holds
            // it; isDeleted later colours it red.
            comment = (IModuleComment) data.getBefore();
            module = comment.getModule();
            isDeleted = true;
        } else if ("module-deleted".equals(id) || "document-deleted".equals(id)) {
            // A deleted document is read from its before snapshot. isDeleted suppresses the title
            // link, since the document can no longer be opened.
            module = (IModule) data.getBefore();
            isDeleted = true;
        } else {
            // Every other id (created, updated, moved and the rest) treats the target as the
            // module. A target of another type fails the cast with ClassCastException.
            module = (IModule) data.getTargetObject();
            IChange change = data.getChange();

            if (change != null) {
                jsFieldsDiff = NotificationRendererHelper.getJSFieldsDiff(data, change.getDiffs());
            }
        }

        // An author that cannot be found keeps the localized "no user" label. An unresolvable user
        // is shown by the object name of its local id instead of a display name.
        IUser author = projectService.getUser(notifEvent.getUserId());
        String byName = Localization.getString("definition.noUser");
        if (author != null) {
            byName = author.isUnresolvable() ? (String) author.getLocalId().getObjectName() : author.getName();
        }
        String subject = (new StringBuilder()).append(notifEvent.getName()).append(Localization.getString("definition.colon")).append(" ").append(module.getTitleOrName())
                .append(" [").append(Localization.getString("notifications.by")).append(
                        " ").append(byName).append("]").toString();
        IJSObjectTransformer transformer = (IJSObjectTransformer) module.adapt(IJSObjectTransformer.class);
        JSModule jsModule = (JSModule) transformer.transformToJS(null, false, null,
                null, false, true, null);
        JSUser jsAuthor = (JSUser) PObjectDataProvider.transformInstance(author, null, false, null,
                null, true, true, null);
        String content = null;
        // The comment branch is checked first, so comment events never reach the id tests below.
        if (comment != null) {
            IModuleComment parent = comment.getParentComment();
            // Top-level comments (no parent) produce no announcement; only replies are rendered,
            // shown under their parent.
            if (parent == null) {
                return null;
            }
            JSComment jsParent = (JSComment) PObjectDataProvider.transformInstance(parent, null, false, null,
                    null, true, true, null);
            JSComment jsComment = (JSComment) PObjectDataProvider.transformInstance(comment, null, false, null,
                    null, true, true, null);
            content = renderModuleComment(jsModule, jsComment, jsParent, isDeleted);
        } else if ("document-updated".equals(notifEvent.getId()) && !module.isOldStyleModule()) {
            // One-element array used as an out parameter; getDiff stores a count in it, and zero
            // is treated below as "no change found".
            int[] countRef = new int[1];
            IModule before = (IModule) data.getBefore();
            IModule after = (IModule) data.getAfter();
            String diff = HistoryRenderer.getDiff(getModuleHtml(before), getModuleHtml(after), countRef, false);

            // An empty, blank or zero-count diff is dropped to null. The content section is then
            // skipped, and if no field diffs exist either, no announcement is sent.
            if (diff == null || diff.trim().length() == 0 || countRef[0] == 0) {
                diff = null;
                if (jsFieldsDiff.isEmpty()) {
                    return null;
                }
            }
            content = renderModuleUpdate(jsModule, diff, jsAuthor,
                    (IModule) data.getBefore(), (IModule) data.getAfter(), jsFieldsDiff);
        } else if ("document-moved".equals(notifEvent.getId())) {
            // Both versions are rendered without page start and end, so the diff compares only the
            // document bodies. The result is wrapped in one page frame below. The before version
            // is converted through ModulesDataProvider rather than the adapter used for the after
            // version.
            String contentAfter = renderModule(jsModule, isDeleted, false, false);
            String contentBefore = renderModule(ModulesDataProvider.transformModule((IModule) data.getBefore()), isDeleted, false, false);
            NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
            NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
            builder.appendHTML(HistoryRenderer.getDiff(contentBefore, contentAfter, new int[1], false));
            NotificationRenderer.getInstance().renderPageEnd(builder, false);
            content = builder.toString();
        } else {
            // Creation events also list the custom fields. Other events, including deletions, show
            // only the title, header and footer.
            content = renderModule(jsModule, isDeleted, true, "document-created".equals(notifEvent.getId()));
        }
        Announcement ann = new Announcement();
        ann.setSubject(subject);
        ann.setContentType("text/html; charset=utf-8");
        ann.setContent(content);
        return ann;
    }

    /**
     * Renders the document home page for comparison inside a fresh read-only transaction. A
     * missing home page is rendered from an empty string, so getDiff receives the renderer's
     * output for empty content.
     */
    private String getModuleHtml(IModule module) {
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        ProxyDocument document = new ProxyDocument(module, transaction);
        DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, RichTextRenderTarget.COMPARE, DocumentRendererParameters.empty);

        String content = document.getHomePageContentHtml();
        return documentRenderer.render(content != null ? content : "");
    }

    /**
     * Layout: one outer table with a title and header row, a body row that holds the custom fields
     * only when isCreated is set, and a footer row. renderStartEnd is false when the result is
     * embedded in the move diff, which supplies its own page frame.
     */
    private static String renderModule(JSModule module, boolean isDeleted, boolean renderStartEnd, boolean isCreated) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        if (renderStartEnd) {
            NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
        }
        // Elements opened through the builder are closed by literal HTML strings further down. The
        // open and close order must stay matched when rows are added or removed.
        builder.appendTable("0", "0", null, "height:60%;width:100%;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        renderModuleTitle(module, builder, isDeleted);
        renderModuleHeader(module, builder);
        builder.appendHTML("</td></tr>");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");

        if (isCreated) {
            renderCustomFields(module, builder);
        }

        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>");
        if (renderStartEnd) {
            NotificationRenderer.getInstance().renderPageEnd(builder, false);
        }
        return builder.toString();
    }

    /**
     * Draws nothing when the module has no custom field ids, whether the set is null or empty;
     * otherwise draws a titled panel listing each field.
     */
    private static void renderCustomFields(@NotNull JSModule module, @NotNull NotificationHTMLBuilder builder) {
        Set customFieldIds = module.getCustomFieldIds();
        if (customFieldIds != null && customFieldIds.size() > 0) {
            NotificationRendererHelper.renderPanelStart(Localization.getString("definition.customFields"), builder);
            PanelSectionLayouter.renderFieldList(builder, customFieldIds, getServerLayoutClient(module));
            NotificationRendererHelper.renderPanelEnd(builder);
        }
    }

    @NotNull
    private static IServerLayoutClient getServerLayoutClient(JSModule module) {
        return new IServerLayoutClient() {
            public void renderField(IHTMLBuilder builder, String field, boolean collectionAsRows) {
                Object value = module.getValue(field);
                JSRendererFactory.getInstance().render(builder, value, true, false);
            }

            public String getFieldLabel(String field) {
                return NotificationRendererHelper.getFieldLabel(module, field);
            }

            // Only null and empty collections count as empty; any other value, including an empty
            // string, is rendered.
            public boolean isEmpty(String field) {
                Object value = module.getValue(field);
                return value == null || value instanceof Collection && ((Collection) value).isEmpty();
            }
        };
    }

    /**
     * Uses the same frame as renderModule but always includes page start and end. The title is
     * always linked, because false is passed for isDeleted even when a comment was removed. The
     * comments panel holds the parent and then the reply.
     */
    private static String renderModuleComment(JSModule module, JSComment comment, JSComment parentComment, boolean isDeleted) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
        builder.appendTable("0", "0", null, "height:60%;width:100%;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        renderModuleTitle(module, builder, false);
        renderModuleHeader(module, builder);
        builder.appendHTML("</td></tr>");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "width:100%;padding:10px;padding-top:0px");
        NotificationRenderer.getInstance().renderPanelStart(Localization.getString("notifications.comments"), builder);
        // Grey inner table whose rows are the comment boxes; it is closed by the literal
        // "</table>" two steps later.
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;background-color:#F3F3F3");
        renderCommentWParent(comment, parentComment, isDeleted, builder);
        builder.appendHTML("</table>");
        builder.appendHTML("</td></tr>");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>");
        NotificationRenderer.getInstance().renderPageEnd(builder, false);
        return builder.toString();
    }

    /**
     * Indentation shows nesting: the parent is drawn at 25px on white, and the reply at 35px. The
     * reply is green (#ccffcc) when added and red (#fdc6c6) when removed. Either comment may be
     * null and is then skipped, and the reply keeps the 10px step only when a parent was drawn.
     */
    private static void renderCommentWParent(JSComment comment, JSComment parentComment, boolean isDeleted, NotificationHTMLBuilder builder) {
        int level = 25;
        if (parentComment != null) {
            renderComment(parentComment, level, "white", builder);
            level += 10;
        }
        if (comment != null) {
            renderComment(comment, level, isDeleted ? "#fdc6c6" : "#ccffcc", builder);
        }
    }

    /**
     * Draws one table row containing a bordered box 754px wide, indented by level pixels, whose
     * body is written by the comment's own renderForModule.
     */
    private static void renderComment(JSComment comment, int level, String backColor, NotificationHTMLBuilder builder) {
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, "height:23px;padding-right:4px;padding-left:4px;vertical-align:middle;background-color:#F3F3F3");
        builder.appendHTML((new StringBuilder()).append(
                "<div style=\"background-color:").append(backColor).append(
                ";color:gray;border-color: #CCCCCC;border-style: solid;border-width: 1px 1px 1px 1px;font-size: 12px;margin: 5px auto;margin-left:").
                append(level).
                append(
                        "px;padding: 4px 4px;width: 754px;line-height: 20px\">")
                .toString());
        comment.renderForModule(builder);
        builder.appendHTML("</div>");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    /**
     * Fills a PreviewBox with label/value widgets. Old-style modules show only the first allowed
     * work item type and the link role. Other documents show the name (only when a title exists,
     * since the heading otherwise already shows the name), project, space, author and link role.
     * They also show derived-from and branched-from titles when those ids are set.
     */
    private static void renderModuleHeader(JSModule module, NotificationHTMLBuilder builder) {
        builder.appendElementStart("div", null, null, null);
        builder.appendTable("0", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, "background:transparent url('/cydevia/ria/images/backgrounds/preview_table_node.png') repeat-x;");
        PreviewBox box = new PreviewBox();
        box.showBackground(false);
        if (module.oldStyleModule) {
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.workItemType"), CollectionsUtil.getFirst(module.allowedTypes)));
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.linkRole"), module.linkRole));
        } else {
            if (module.title != null) {
                box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("field.Module.moduleName.label"), module.name));
            }
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.project"), module.projectName));
            String spaceTitle = null;
            // The space title is looked up through FolderUtils on every render; with no space id
            // the widget receives null.
            if (module.spaceId != null) {
                spaceTitle = FolderUtils.getFolder(module.projectId, module.spaceId).getTitleOrName();
            }
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.space"), spaceTitle));
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.author"), module.author));
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.linkRole"), module.linkRole));
            if (module.derivedFromModuleId != null) {
                box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.derivedFrom"), module.derivedFromModuleTitle));
            }
            if (module.branchedFromModuleId != null) {
                box.addWidget(new NotificationRenderer.NotificationHeaderObject(Localization.getString("notifications.documents.branchedFrom"), module.branchedFromModuleTitle));
            }
        }
        box.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    /**
     * Returns the portal URL hash so that renderModuleUpdate can build the compare link from it.
     * When isDeleted is set, no link is written and null is returned. Old-style modules and wiki
     * documents use different hash builders.
     */
    private static String renderModuleTitle(JSModule module, NotificationHTMLBuilder builder, boolean isDeleted) {
        String hash = null;
        if (!isDeleted) {
            hash = module.oldStyleModule ? PortalService.getPortal().createModuleUrlHash(module.projectId, module.name,
                    null) : PortalService.getPortal().createProjectWikiUrlHash(module.projectId, module.spaceId,
                    module.name, null, null);
            builder.appendHyperlinkStart((new StringBuilder()).append("#").append(hash).toString(), "_blank", null, null);
        }
        builder.appendElementStart("span", null, "font-size:20px;font-weight:bold", null);
        builder.appendText(module.getTitleOrName());
        builder.appendElementEnd("span");
        if (!isDeleted) {
            builder.appendElementEnd("a");
        }
        return hash;
    }

    private static String renderModuleUpdate(JSModule module, @Nullable String diff, JSUser jsAuthor,
                                             IModule docBefore, IModule docAfter, @NotNull List<JSFieldDiff> jsFieldsDiff) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        // The document stylesheet is added to the page head so that the classes in the rendered
        // diff markup keep their look in the mail.
        String aditionalStyle = GWTServlet.getCssFileContent("war/gwt/cydevia/dle_common.css");
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, aditionalStyle);
        builder.appendTable("0", "0", null, "height:60%;width:100%;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        String hash = renderModuleTitle(module, builder, false);
        renderModuleHeader(module, builder);
        builder.appendHTML("</td></tr>");
        String changeByTitle = (new StringBuilder()).append(Localization.getString("notifications.changedby")).append(" ").append(jsAuthor.getLabel()).
                toString();
        // The "changed by" section is opened here and closed on every path exactly once, by
        // whichever later step first emits content. With a content diff, renderHomePageContentDiff
        // closes it. Without one, a comments change closes it. Otherwise
        // renderChangedFieldsSection closes it through its final call. The boolean passed along
        // records whether it is already closed, so later sections open their own panels.
        renderSectionStart(builder, changeByTitle, true);
        boolean endOfChangeSectionRendered = renderHomePageContentDiff(diff, docBefore, docAfter, builder, hash);
        endOfChangeSectionRendered = renderCommentsSection(docBefore, docAfter, builder, endOfChangeSectionRendered);
        renderChangedFieldsSection(jsFieldsDiff, builder, endOfChangeSectionRendered);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>");

        NotificationRenderer.getInstance().renderPageEnd(builder, false);

        return builder.toString();
    }

    /**
     * Returns false and writes nothing when there is no diff. Otherwise it writes the shortened
     * diff in a paper-styled box, then a row with the optional "only first N shown" note and a
     * link to the compare view. Returning true closes the "changed by" section.
     */
    private static boolean renderHomePageContentDiff(String diff, IModule docBefore, IModule docAfter, NotificationHTMLBuilder builder, String hash) {
        if (diff == null) {
            return false;
        }
        boolean[] moreRef = new boolean[1];
        diff = makeShorter(diff, moreRef);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, (new StringBuilder()).append(Styles.TABLE_CELL_WRAP_STYLE).append(";").
                append("background-color:#F3F3F3").
                toString());
        builder.appendHTML("<div class=\"cydevia-dle-document cydevia-dle-document-paper withResolvedComments\" style=\"background-color:white;border-color: #CCCCCC;border-style: solid;border-width: 1px 2px 2px 1px;font-size: 10pt;line-height: 1.5;margin: 25px auto;padding: 20px 40px;width: 754px;\">");
        builder.appendHTML(diff);
        builder.appendHTML("</div>");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, Styles.TABLE_CELL_STYLE);
        // getMaxParts is read again here. The number shown matches the cap applied by makeShorter
        // only while the property stays the same.
        if (moreRef[0]) {
            builder.appendText((new StringBuilder()).append(Localization.getString("notifications.documents.onlyFirstShown", String.valueOf(getMaxParts()))).
                    append(" ").toString());
        }
        // Example: hash "h", before revision 10 and after revision 12 give
        // "#h?view=compare&revision=10&revision2=12".
        builder.appendHyperlinkStart((new StringBuilder()).append("#").append(hash).append("?view=compare&revision=").append(docBefore.getRevision())
                .append(
                        "&revision2=").append(docAfter.getRevision()).toString(), "_blank", null, "text-decoration:underline;");
        builder.appendText(Localization.getString("notifications.documents.seeFullComparison"));
        builder.appendElementEnd("a");
        builder.appendHTML("</td></tr>");
        renderSectionEnd(builder, true);
        return true;
    }

    /**
     * With field diffs, they get their own panel only when the "changed by" section was already
     * closed; otherwise they are drawn inside it. The last call closes that section when nothing
     * earlier did.
     */
    private static void renderChangedFieldsSection(@NotNull List<JSFieldDiff> jsFieldsDiff, @NotNull NotificationHTMLBuilder builder, boolean
            endOfChangeSectionRendered) {
        if (!jsFieldsDiff.isEmpty()) {
            renderSectionStart(builder, Localization.getString("notifications.changedFields"), endOfChangeSectionRendered);
            NotificationRendererHelper.renderCustomFieldsDiff(jsFieldsDiff.toArray(new JSFieldDiff[jsFieldsDiff.size()]), builder);
            renderSectionEnd(builder, endOfChangeSectionRendered);
        }
        renderSectionEnd(builder, !endOfChangeSectionRendered);
    }

    /**
     * Compares only root comments, by id without revision. Replies are ignored, and an edited
     * comment whose id differs only by revision counts as unchanged. Returns true once it has
     * closed the "changed by" section or drawn its own panel; otherwise it passes the flag
     * through.
     */
    private static boolean renderCommentsSection(IModule docBefore, IModule docAfter, NotificationHTMLBuilder builder, boolean endOfChangeSectionRendered) {
        Set<IModuleComment> commentsBefore = new LinkedHashSet<IModuleComment>(docBefore.getComments());
        Set<IModuleComment> commentsAfter = new LinkedHashSet<IModuleComment>(docAfter.getComments());
        leaveOnlyRoots(commentsBefore);
        leaveOnlyRoots(commentsAfter);

        Set<IObjectId> added = getIdsWORevision(commentsAfter);
        Set<IObjectId> removed = getIdsWORevision(commentsBefore);

        // Set equality ignores order, so reordering comments in the page is not reported.
        if (!added.equals(removed)) {
            String sectionLabel = Localization.getString("notifications.comments");
            renderSectionStart(builder, sectionLabel, endOfChangeSectionRendered);
            // Computes the symmetric difference. Example: before {A,B} and after {B,C} leave added
            // {C} and removed {A}, which are merged into {C,A} for rendering. The copy is needed
            // because added is changed before removed is reduced.
            Set<IObjectId> addedII = new LinkedHashSet<IObjectId>(added);
            added.removeAll(removed);
            removed.removeAll(addedII);
            added.addAll(removed);

            List<IObjectId> toRender = sort(added, docBefore.renderHomePageContent("html", null, null).getContent(),
                    docAfter.renderHomePageContent("html", null, null).getContent());

            IDataService ds = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
            for (IObjectId c : toRender) {
                boolean isDeleted = removed.contains(c);
                if (isDeleted) {
                    // A removed comment no longer exists at the head, so its id is given the
                    // before revision in order to load that historical instance.
                    c = ObjectId.getCrossContextObjectId(c.getContextId(), c.getLocalId().setRevision(docBefore.getRevision()));
                }
                JSComment comment = (JSComment) PObjectDataProvider.transformInstance(ds.getInstance(c), null,
                        false, null, null, true, true, null);
                // All changed comments are drawn at the top indentation (25px) without their
                // context: green for added, red for removed.
                renderComment(comment, 25, isDeleted ? "#fdc6c6" : "#ccffcc", builder);
            }

            renderSectionEnd(builder, endOfChangeSectionRendered);
            // Exactly one of these two calls writes: the first closes this section's own panel,
            // and the second closes the still-open "changed by" section that the comments were
            // drawn into.
            renderSectionEnd(builder, !endOfChangeSectionRendered);
            return true;
        }
        return endOfChangeSectionRendered;
    }

    /**
     * Closes, in reverse order, what renderSectionStart opens: the inner table, the panel, then
     * the cell and row. Does nothing when render is false.
     */
    private static void renderSectionEnd(NotificationHTMLBuilder builder, boolean render) {
        if (!render) {
            return;
        }
        builder.appendElementEnd("table");
        NotificationRenderer.getInstance().renderPanelEnd(builder);
        builder.appendHTML("</td></tr>");
    }

    /**
     * Opens a full-width row and cell, a titled panel and a grey inner table. Does nothing when
     * render is false, so callers can pass their "section already open" state directly.
     */
    private static void renderSectionStart(NotificationHTMLBuilder builder, String sectionLabel, boolean render) {
        if (!render) {
            return;
        }
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "width:100%;padding:10px;padding-top:0px");
        NotificationRenderer.getInstance().renderPanelStart(sectionLabel, builder);
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;background-color:#F3F3F3");
    }

    /**
     * Removes replies in place through the iterator; the caller's set must therefore be
     * modifiable.
     */
    private static void leaveOnlyRoots(Set<IModuleComment> comments) {
        for (Iterator<IModuleComment> i = comments.iterator(); i.hasNext(); ) {
            if (i.next().getParentComment() != null) {
                i.remove();
            }
        }
    }

    /**
     * Dropping the revision makes the same comment from the before and after documents compare
     * equal. The LinkedHashSet keeps the input order.
     */
    private static Set<IObjectId> getIdsWORevision(Set<IModuleComment> comments) {
        Set<IObjectId> result = new LinkedHashSet<IObjectId>(comments.size());
        for (IModuleComment c : comments) {
            IObjectId id = c.getObjectId();
            result.add(ObjectId.getCrossContextObjectId(id.getContextId(), id.getLocalId().removeRevision()));
        }
        return result;
    }

    /**
     * Orders comments by where their "cydevia-comment:" marker appears in the new home page, or
     * in the old one if the marker is absent there. Pairs in which either comment is not found
     * compare as equal, so this is not a strict total order.
     */
    private static List<IObjectId> sort(Set<IObjectId> comments, String beforeHP, String afterHP) {
        List<IObjectId> result = new ArrayList<IObjectId>(comments);
        Collections.sort(result, new Comparator<IObjectId>() {

            public int compare(IObjectId o1, IObjectId o2) {
                int ix1 = indexOf(o1);
                int ix2 = indexOf(o2);
                if (ix1 >= 0 && ix2 >= 0) {
                    // Both indexes are non-negative here, so the subtraction cannot overflow.
                    return ix1 - ix2;
                }
                return 0;
            }

            // The after page is searched first, because a comment that still exists has its
            // current position there. Removed comments are found only in the before page.
            private int indexOf(IObjectId id) {
                String s = (new StringBuilder()).append("cydevia-comment:").append(id.getLocalId().getObjectName()).toString();
                int ix = afterHP.indexOf(s);
                if (ix < 0) {
                    ix = beforeHP.indexOf(s);
                }
                return ix;
            }
        });
        return result;
    }

    /**
     * Keeps only the content parts whose HTML (the second element of each part) contains "diff-",
     * concatenated in order, up to the cap. Example: with a cap of 20 and 30 changed parts, the
     * first 20 are kept and moreRef[0] becomes true. Unchanged parts are dropped, not counted.
     */
    private static String makeShorter(String diff, boolean[] moreRef) {
        int max = getMaxParts();
        StringBuilder sb = new StringBuilder();
        List<String[]> parts = ModuleUtils.getContentParts(diff);
        int n = 0;
        int s = parts.size();
        for (int i = 0; i < s; i++) {
            String[] part = parts.get(i);
            if (part[1].indexOf("diff-") >= 0) {
                sb.append(filter(part[1]));
                if (++n >= max) {
                    moreRef[0] = true;
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Strips "cursor:pointer" style declarations and the oncontrolselect and onmousedown
     * attributes from the diff HTML before it is placed in the mail.
     */
    private static String filter(String html) {
        html = removeStyle(html, "cursor:pointer");
        html = removeAttribute(html, "oncontrolselect");
        html = removeAttribute(html, "onmousedown");
        return html;
    }

    private static String removeStyle(String html, String style) {
        return remove(html, style, ';');
    }

    private static String removeAttribute(String html, String attr) {
        // The match includes the opening quote and ends at the closing quote. For example, `
        // onmousedown="f()" ` loses the attribute and leaves both surrounding spaces.
        return remove(html, (new StringBuilder()).append(attr).append("=\"").toString(), '\"');
    }

    /**
     * Removes every occurrence of what, together with the text up to and including the next
     * termChar. Each pass searches again from the start, and the string shrinks each time, so the
     * loop ends. Example: `cursor:pointer;color:red` with ';' gives `color:red`.
     */
    private static String remove(String html, String what, char termChar) {
        int ix;
        while ((ix = html.indexOf(what)) >= 0) {
            int ix2 = html.indexOf(termChar, ix + what.length());
            if (ix2 >= ix) {
                html = (new StringBuilder()).append(html.substring(0, ix)).append(html.substring(ix2 + 1)).toString();
            } else {
                // no terminating character left, nothing more can be removed
                break;
            }
        }
        return html;
    }


}
