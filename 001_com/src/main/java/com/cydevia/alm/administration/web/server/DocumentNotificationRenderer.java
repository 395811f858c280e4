/*
 * Turns document notification events into HTML email announcements. createAnnouncement reads the
 * event id to pick the affected document and, for comment events, the comment. It builds a subject
 * line from the event name, the document title and the author. It then hands off to one of four
 * page builders: comment, update or status change, move, or a generic page for create and delete.
 * The update path diffs the rendered home-page HTML of the before and after revisions. It trims
 * that diff to a configurable number of changed parts and appends comment and field-change
 * sections, which share one set of open and close helpers so the nested HTML tables stay balanced.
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
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.tracker.web.internal.server.NotificationRendererHelper;
import com.cydevia.alm.tracker.web.internal.server.layout.IServerLayoutClient;
import com.cydevia.alm.tracker.web.internal.server.layout.PanelSectionLayouter;
import com.cydevia.alm.tracker.web.internal.server.notifications.NotificationTitle;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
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

public class DocumentNotificationRenderer implements INotificationRenderer {
    /**
     * Shared by every rendering call; the project service is looked up once, when the class is
     * loaded, and reused for resolving event authors.
     */
    private static final Logger log = Logger.getLogger(DocumentNotificationRenderer.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(
            IProjectService.class);
    
    /**
     * Reads the cap on changed paragraphs shown in an update email from a system property, with 20
     * as the default. The parsed value is made positive, so "-5" gives 5, and a non-numeric value
     * such as "abc" leaves the default of 20.
     */
    private static int getMaxParts() {
        int max = 20;
        try {
            // Math.abs keeps a negative setting from disabling the cap in makeShorter's
            // comparison.
            max = Math.abs(Integer.parseInt(System.getProperty("com.cydevia.notifications.documents.update.maxparagraphs", String
                    .valueOf(max))));
        } catch (NumberFormatException e) {
            // Ignore
        }
        return max;
    }

    /**
     * The target user is ignored, so every recipient of the same event gets identical subject and
     * content.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception {
        return createAnnouncement(notifEvent);
    }

    /**
     * Returns null when there is nothing worth sending: a top-level comment with no parent, or an
     * update whose content diff and field diff are both empty. An exception is thrown for events
     * whose data is not object-based.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Processing event: " + notifEvent);
        }
        INotificationData nData = notifEvent.getNotificationData();
        if (!(nData instanceof IPObjectNotificationData)) {
            throw new Exception("Invalid notification event, ignoring: " + notifEvent);
        }
        IPObjectNotificationData data = (IPObjectNotificationData) nData;
        boolean isDeleted = false;
        IModule module = null;
        IModuleComment comment = null;
        // Starts as an empty list rather than null so the update and move renderers can call
        // isEmpty without a null check; only the final else branch can fill it.
        List<JSFieldDiff> jsFieldsDiff = new ArrayList<JSFieldDiff>();
        String id = notifEvent.getId();
        // Comment events carry the comment as the target, and the document is reached through it.
        // For removals and deletions the object only survives in the before-state, which is why
        // getBefore is used there and isDeleted is set.
        if ("document-commented".equals(id)) {
            comment = (IModuleComment) data.getTargetObject();
            module = comment.getModule();
        } else if ("document-comment-removed".equals(id)) {
            comment = (IModuleComment) data.getBefore();
            module = comment.getModule();
            isDeleted = true;
        } else if ("document-deleted".equals(id)) {
            module = (IModule) data.getBefore();
            isDeleted = true;
        } else {
            // All remaining events, including updates, status changes, moves and creation, treat
            // the target as the document and collect per-field differences from the recorded
            // change, if one exists.
            module = (IModule) data.getTargetObject();
            IChange change = data.getChange();
            if (change != null) {
                jsFieldsDiff = NotificationRendererHelper.getJSFieldsDiff(data, change.getDiffs());
            }
        }

        IUser author = projectService.getUser(notifEvent.getUserId());
        // Falls back to the localized "no user" label when the author cannot be found.
        // Unresolvable users show their raw object name instead of a display name.
        String byName = Localization.getString("definition.noUser");
        if (author != null) {
            if (author.isUnresolvable()) {
                byName = author.getLocalId().getObjectName();
            } else {
                byName = author.getName();
            }
        }
        // Example subject with the usual colon label: "Document Updated: Spec [by Jane]", or the
        // new status name in place of the event name for status changes.
        String subject = getEventName(notifEvent) + Localization.getString("definition.colon") + " "
            + module.getTitleOrName() + " [" + Localization.getString("notifications.by") + " " + byName + "]";
        IJSObjectTransformer transformer = (IJSObjectTransformer) module.adapt(IJSObjectTransformer.class);
        // The document is converted to its client-side model, with only the workflow signatures
        // field requested in the field list; the title, type, project and custom-field renderers
        // below read from this model.
        JSModule jsModule = (JSModule) transformer.transformToJS(null, false, Collections
                .singletonList("workflowSignatures"), null, false, true, null);
        JSUser jsAuthor = (JSUser) PObjectDataProvider.transformInstance(author, null, false, null, null, true, true, null);
        String content = null;
        if (comment != null) {
            IModuleComment parent = comment.getParentComment();
            if (parent == null) {
                // Only replies produce a comment notification: a comment without a parent yields
                // no announcement at all.
                return null;
            }
            JSComment jsParent = (JSComment) PObjectDataProvider.transformInstance(parent, null, false, null, null, true, true, null);
            JSComment jsComment = (JSComment) PObjectDataProvider.transformInstance(comment, null, false, null, null, true, true, null);
            content = renderModuleComment(jsModule, jsComment, jsParent, isDeleted);
        } else if ("document-updated".equals(notifEvent.getId()) || "document-status-changed".equals(notifEvent.getId())) {
            // One-element array used as an out-parameter so getDiff can report a count alongside
            // the returned HTML. A zero count is treated like an empty diff.
            int[] countRef = new int[1];
            IModule before = (IModule) data.getBefore();
            IModule after = (IModule) data.getAfter();
            // Both revisions are rendered through getModuleHtml, so the diff compares HTML
            // produced by the same renderer settings.
            String diff = HistoryRenderer.getDiff(getModuleHtml(before), getModuleHtml(after), countRef, false);
            // A blank or zero-count content diff is dropped to null. The email is still sent if
            // field values changed, and renderModuleUpdate then skips the content section.
            if (diff == null || diff.trim().length() == 0 || countRef[0] == 0) {
                diff = null;
                if (jsFieldsDiff.isEmpty()) {
                    return null; // no changes
                }
            }
            content = renderModuleUpdate(jsModule, diff, jsAuthor, (IModule) data.getBefore(), (IModule) data.getAfter(), jsFieldsDiff);
        } else if ("document-moved".equals(notifEvent.getId())) {
            content = renderModuleMove(jsModule, jsAuthor, jsFieldsDiff);
        } else {
            // Covers creation, deletion and any other event id; custom fields are listed only for
            // creation.
            content = renderModule(jsModule, isDeleted, true, "document-created".equals(notifEvent.getId()));
        }
        Announcement ann = new Announcement();
        ann.setSubject(subject);
        ann.setContentType("text/html; charset=utf-8");
        ann.setContent(content);
        return ann;
    }

    @NotNull
    private String getEventName(@NotNull INotificationEvent event) {
        // For status changes the subject shows the new status name, or its id when the name is
        // empty. If the after-state or its status is missing, the generic event name is used.
        if ("document-status-changed".equals(event.getId())) {
            IPObjectNotificationData data = (IPObjectNotificationData) event.getNotificationData();
            IModule after = (IModule) data.getAfter();
            IStatusOpt statusAfter = after != null ? after.getStatus() : null;
            if (statusAfter != null) {
                String changedStatusName = statusAfter.getName();
                return !ObjectUtils.emptyString(changedStatusName) ? changedStatusName : statusAfter.getId();
            }
        }
        return event.getName();
    }

    /**
     * Produces comparable HTML for one revision by rendering its home page content through a
     * read-only transaction with the COMPARE target. Missing content renders as an empty string,
     * so a document without a home page still diffs.
     */
    private String getModuleHtml(IModule module) {
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        ProxyDocument document = new ProxyDocument(module, transaction);
        DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, RichTextRenderTarget.COMPARE,
                DocumentRendererParameters.empty);
        String content = document.getHomePageContentHtml();
        return documentRenderer.render(content != null ? content : "");
    }

    /**
     * Shared page frame for create, delete and fallback events: title row, an optional
     * custom-fields cell and footer. Every call in this class passes renderStartEnd as true.
     */
    private static String renderModule(JSModule module, boolean isDeleted, boolean renderStartEnd, boolean isCreated) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        if (renderStartEnd) { // Start
            NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
        }
        // The "Start" and "End" markers pair each opened table, row or cell with the appendHTML
        // that closes it; the count of opens must match the closes or the email layout breaks.
        builder.appendTable("0", "0", null, "height:60%;width:100%;"); // Start
        builder.appendElementStart("tr", null, null, null); // Start
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:15px 0px 0px 15px;", null); // Start
        renderModuleTitle(module, builder, isDeleted);
        builder.appendHTML("</td></tr>"); // End
        builder.appendElementStart("tr", null, null, null); // Start
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        if(isCreated){
            renderCustomFields(module, builder);
        }
        
        builder.appendHTML("</td></tr><tr>"); // End
        builder.appendCellStart("2", null, "top", null, null, null); // Start
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>"); // End
        if (renderStartEnd) { // End
            NotificationRenderer.getInstance().renderPageEnd(builder, false);
        }
        return builder.toString();
    }

    /**
     * Renders a labelled panel listing the document's custom fields. Nothing is written when the
     * document has no custom field ids or the set is null.
     */
    private static void renderCustomFields(@NotNull JSModule module, @NotNull NotificationHTMLBuilder builder) {
        Set<String> customFieldIds = module.getCustomFieldIds();
        if (customFieldIds != null && customFieldIds.size() > 0) {
            NotificationRendererHelper.renderPanelStart(Localization.getString("definition.customFields"), builder);
            PanelSectionLayouter.renderFieldList(builder, customFieldIds, getServerLayoutClient(module));
            NotificationRendererHelper.renderPanelEnd(builder);
        }
    }
    
    /**
     * Adapts the client-side document model to the layout interface used by PanelSectionLayouter.
     * Values are read straight from the model and drawn by the generic renderer factory.
     */
    @NotNull
    private static IServerLayoutClient getServerLayoutClient(JSModule module) {
        return new IServerLayoutClient() {
            @Override
            public void renderField(IHTMLBuilder builder, String field, boolean collectionAsRows) {
                Object value = module.getValue(field);
                JSRendererFactory.getInstance().render(builder, value, true, false);
            }
            @Override
            public String getFieldLabel(String field) {
                return NotificationRendererHelper.getFieldLabel(module, field);
            }
            @Override
            public boolean isEmpty(String field) {
                Object value = module.getValue(field);
                if (value != null && (!(value instanceof Collection) || !((Collection) value).isEmpty())) {
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Builds the comment email: document title, then a comments panel showing the parent comment
     * with the new or removed reply indented beneath it.
     */
    private static String renderModuleComment(JSModule module, JSComment comment, JSComment parentComment, boolean isDeleted) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();

        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null); // Start
        builder.appendTable("0", "0", null, "height:60%;width:100%;"); // Start
        builder.appendElementStart("tr", null, null, null); // Start
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:15px 0px 0px 15px;", null); // Start
        renderModuleTitle(module, builder, false);
        builder.appendHTML("</td></tr>"); // End
        // This extra row and cell mirror the trailing spacer row used by the other page builders
        // and are closed by the following appendHTML.
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "width:100%;padding:10px;padding-top:0px");
        NotificationRenderer.getInstance().renderPanelStart(Localization.getString("notifications.comments"), builder);
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;background-color:#F3F3F3");
        renderCommentWParent(comment, parentComment, isDeleted, builder);
        builder.appendHTML("</table>");
        builder.appendHTML("</td></tr>");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td></tr><tr>"); // End
        builder.appendCellStart("2", null, "top", null, null, null); // Start
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>"); // End
        NotificationRenderer.getInstance().renderPageEnd(builder, false); // End

        return builder.toString();
    }

    /**
     * Indentation shows nesting: the parent sits at 25px on white, and the reply at 35px. The
     * reply is red when removed and green when added.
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
     * Each comment occupies one table row with a fixed-width bordered box. The left margin comes
     * from level, and the comment's own renderer writes its body inside.
     */
    private static void renderComment(JSComment comment, int level, String backColor, NotificationHTMLBuilder builder) {
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null,
                "height:23px;padding-right:4px;padding-left:4px;vertical-align:middle;background-color:#F3F3F3");
        builder.appendHTML("<div style=\"background-color:" + backColor
                + ";color:gray;border-color: #CCCCCC;border-style: solid;border-width: 1px 1px 1px 1px;"
                + "font-size: 12px;margin: 5px auto;margin-left:" + level + "px;padding: 4px 4px;width: 754px;line-height: 20px" + "\">");
        comment.renderForModule(builder);
        builder.appendHTML("</div>");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    /**
     * Returns the portal link hash for the document, which renderModuleUpdate reuses for the
     * compare link. For deleted documents no link is built and null is returned, since the target
     * page would not exist.
     */
    private static String renderModuleTitle(JSModule module, NotificationHTMLBuilder builder, boolean isDeleted) {
        NotificationTitle notificationTitle = new NotificationTitle();
        notificationTitle.setTitle(module.getTitleOrName());
        JSTypeOption type = module.getType();
        // Documents without a type fall back to a generic document icon and get no type label.
        String iconUrl = type != null ? type.getIconUrl() : "/cydevia/ria/images/details/document.png";
        notificationTitle.setIcon(iconUrl, type != null ? type.getLabel() : null);
        String spaceTitle = null;
        // The space title is looked up only when the model has a space id; otherwise the title
        // shows the project alone.
        if (module.spaceId != null) {
            spaceTitle = FolderUtils.getFolder(module.projectId, module.spaceId).getTitleOrName();
        }
        notificationTitle.setProjectAndSpace(module.projectName, spaceTitle);
        String hash = null;
        if (!isDeleted) {
            hash = PortalService.getPortal().createProjectWikiUrlHash(module.projectId, module.spaceId, module.name, null, null);
            notificationTitle.setLinkHash(hash);
        }
        notificationTitle.render(builder);
        return hash;
    }

    /**
     * Layout contract: renderSectionStart opens a "changed by" section, and exactly one of the
     * following steps closes it. Each step reports via its boolean whether that section is already
     * closed, so later sections know whether to open their own panel or write into the still-open
     * one.
     */
    private static String renderModuleUpdate(JSModule module, @Nullable String diff, JSUser jsAuthor, IModule docBefore, 
            IModule docAfter, @NotNull List<JSFieldDiff> jsFieldsDiff) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        // Loads the document editor stylesheet into the page head so the diff markup keeps its
        // document styling in mail clients.
        String aditionalStyle = GWTServlet.getCssFileContent("war/gwt/cydevia/dle_common.css");
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, aditionalStyle);
        builder.appendTable("0", "0", null, "height:60%;width:100%;"); // Start
        builder.appendElementStart("tr", null, null, null); // Start
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:15px 0px 0px 15px;", null); // Start
        String hash = renderModuleTitle(module, builder, false);
        builder.appendHTML("</td></tr>"); 
        String changeByTitle = Localization.getString("notifications.changedby") + " " + jsAuthor.getLabel();
        renderSectionStart(builder, changeByTitle, true);
        // Returns true only when a content diff was written, and in that case it has already
        // closed the "changed by" section.
        boolean endOfChangeSectionRendered = renderHomePageContentDiff(diff, docBefore, docAfter, builder, hash);
        endOfChangeSectionRendered = renderCommentsSection(docBefore, docAfter, builder, endOfChangeSectionRendered);
        renderChangedFieldsSection(jsFieldsDiff, builder, endOfChangeSectionRendered);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td></tr><tr>"); // End
        builder.appendCellStart("2", null, "top", null, null, null); // Start
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>"); // End
        NotificationRenderer.getInstance().renderPageEnd(builder, false);
        return builder.toString();
    }

    /**
     * A move has no content diff, so changed fields, such as the new location, are written
     * directly into the "changed by" section. Passing false makes renderChangedFieldsSection close
     * it.
     */
    private static String renderModuleMove(JSModule module, JSUser jsAuthor, @NotNull List<JSFieldDiff> jsFieldsDiff) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        String aditionalStyle = GWTServlet.getCssFileContent("war/gwt/cydevia/dle_common.css");
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, aditionalStyle);
        builder.appendTable("0", "0", null, "height:60%;width:100%;"); // Start
        builder.appendElementStart("tr", null, null, null); // Start
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:15px 0px 0px 15px;", null); // Start
        renderModuleTitle(module, builder, false);
        builder.appendHTML("</td></tr>"); 
        String changeByTitle = Localization.getString("notifications.changedby") + " " + jsAuthor.getLabel();
        renderSectionStart(builder, changeByTitle, true);
        renderChangedFieldsSection(jsFieldsDiff, builder, false);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td></tr><tr>"); // End
        builder.appendCellStart("2", null, "top", null, null, null); // Start
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td></tr></table>"); // End
        NotificationRenderer.getInstance().renderPageEnd(builder, false);
        return builder.toString();
    }
    
    /**
     * Writes the shortened diff inside a paper-styled box, then a row with the full-comparison
     * link. It closes the enclosing "changed by" section and returns true. With a null diff
     * nothing is written and false keeps the section open for later content.
     */
    private static boolean renderHomePageContentDiff(String diff, IModule docBefore, IModule docAfter, NotificationHTMLBuilder builder,
            String hash) {
        if (diff == null) {
            return false;
        }
        boolean[] moreRef = new boolean[1];
        // Limits the diff to the first getMaxParts changed parts; moreRef reports whether the
        // limit was hit so a notice can be shown.
        diff = makeShorter(diff, moreRef);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, Styles.TABLE_CELL_WRAP_STYLE + ";background-color:#F3F3F3");
        builder.appendHTML("<div class=\"cydevia-dle-document cydevia-dle-document-paper withResolvedComments\" "
                + "style=\"background-color:white;border-color: #CCCCCC;border-style: solid;border-width: 1px 2px 2px 1px;font-size: 10pt;"
                + "line-height: 1.5;margin: 25px auto;padding: 20px 40px;width: 754px;\">");
        builder.appendHTML(diff);
        builder.appendHTML("</div>"); 
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, Styles.TABLE_CELL_STYLE);
        if (moreRef[0]) {
            // The notice reuses getMaxParts, so it matches the limit that makeShorter just
            // applied.
            builder.appendText(Localization.getString("notifications.documents.onlyFirstShown", String.valueOf(getMaxParts())) + " ");
        }
        // Links to the portal compare view between the two revisions, for example
        // "#<hash>?view=compare&revision=10&revision2=12", opening in a new window.
        builder.appendHyperlinkStart("#" + hash + "?view=compare&revision=" + docBefore.getRevision() + "&revision2="
                + docAfter.getRevision(), "_blank", null, "text-decoration:underline;");
        builder.appendText(Localization.getString("notifications.documents.seeFullComparison"));
        builder.appendElementEnd("a");
        builder.appendHTML("</td></tr>");
        
        renderSectionEnd(builder, true);
        return true;
    }

    /**
     * When the "changed by" section is already closed, the field differences get their own panel,
     * opened and closed here. Otherwise they go into the open section. The final call closes the
     * "changed by" section only if it was still open, so it ends closed in both cases.
     */
    private static void renderChangedFieldsSection(@NotNull List<JSFieldDiff> jsFieldsDiff, @NotNull NotificationHTMLBuilder builder,
            boolean endOfChangeSectionRendered) {
        if (!jsFieldsDiff.isEmpty()) {
            renderSectionStart(builder, Localization.getString("notifications.changedFields"), endOfChangeSectionRendered);
            NotificationRendererHelper.renderCustomFieldsDiff(jsFieldsDiff.toArray(new JSFieldDiff[jsFieldsDiff.size()]), builder);
            renderSectionEnd(builder, endOfChangeSectionRendered);
        }
        renderSectionEnd(builder, !endOfChangeSectionRendered);
    }

    /**
     * Compares root comments by id without revision. If the sets are equal, nothing is written and
     * the incoming flag is returned unchanged. Otherwise the added and removed comments are
     * listed, and true is returned because any open "changed by" section has been closed.
     */
    private static boolean renderCommentsSection(IModule docBefore, IModule docAfter, NotificationHTMLBuilder builder,
            boolean endOfChangeSectionRendered) {
        Set<IModuleComment> commentsBefore = new LinkedHashSet<IModuleComment>(docBefore.getComments());
        Set<IModuleComment> commentsAfter = new LinkedHashSet<IModuleComment>(docAfter.getComments());
        // Only top-level comments are compared; replies are reported through the separate comment
        // event.
        leaveOnlyRoots(commentsBefore);
        leaveOnlyRoots(commentsAfter);
        Set<IObjectId> added = getIdsWORevision(commentsAfter);
        // Despite the name, this starts as every root comment id before the change; the removeAll
        // calls below narrow it to the ones that disappeared.
        Set<IObjectId> removed = getIdsWORevision(commentsBefore);
        if (!added.equals(removed)) {
            String sectionLabel = Localization.getString("notifications.comments");
            renderSectionStart(builder, sectionLabel, endOfChangeSectionRendered);
            // Set difference in both directions. With before {A,B} and after {B,C}, added becomes
            // {C} and removed becomes {A}; the copy keeps the original after-set so removed is
            // computed against it, not the already-reduced added. Added then holds {C,A} for
            // rendering.
            Set<IObjectId> addedII = new LinkedHashSet<IObjectId>(added);
            added.removeAll(removed);
            removed.removeAll(addedII);
            added.addAll(removed);
            // Orders the changed comments by where their markers appear in the new home page HTML,
            // or in the old one for removed comments.
            List<IObjectId> toRender = sort(added, 
                    docBefore.renderHomePageContent("html", null, null).getContent(),
                    docAfter.renderHomePageContent("html", null, null).getContent());
            IDataService ds = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
            for (IObjectId c : toRender) {
                boolean isDeleted = removed.contains(c);
                if (isDeleted) {
                    // A removed comment no longer exists at head, so its id is pinned to the
                    // before revision to load the historical instance.
                    c = ObjectId.getCrossContextObjectId(c.getContextId(), c.getLocalId().setRevision(docBefore.getRevision()));
                }
                JSComment comment = (JSComment) PObjectDataProvider.transformInstance(ds.getInstance(c), null, false, null, null, true,
                        true, null);
                renderComment(comment, 25, isDeleted ? "#fdc6c6" : "#ccffcc", builder);
            }
            renderSectionEnd(builder, endOfChangeSectionRendered);
            renderSectionEnd(builder, !endOfChangeSectionRendered);
            return true;
        }
        return endOfChangeSectionRendered;
    }
    
    /**
     * Closes a section opened by renderSectionStart: its table, its panel, and the enclosing cell
     * and row. Passing false makes it a no-op, which lets callers close conditionally with a
     * boolean.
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
     * Opens a full-width row and cell containing a titled panel and an inner table. Content added
     * afterwards must be table rows until renderSectionEnd is called.
     */
    private static void renderSectionStart(NotificationHTMLBuilder builder, String sectionLabel, boolean render) {
        if (!render) {
            return;
        }
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "width:100%;padding:10px;padding-top:0px");
        NotificationRenderer.getInstance().renderPanelStart(sectionLabel, builder);
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;");
    }

    /**
     * Removes every comment that has a parent, in place, through the iterator so the set is not
     * modified during iteration.
     */
    private static void leaveOnlyRoots(Set<IModuleComment> comments) {
        Iterator<IModuleComment> i = comments.iterator();
        while (i.hasNext()) {
            if (i.next().getParentComment() != null) {
                i.remove();
            }
        }
    }

    /**
     * Strips the revision from each id so the same comment in two document revisions compares
     * equal. The linked set keeps the document's comment order.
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
     * Orders comment ids by the position of their "cydevia-comment:<name>" marker in the home
     * page HTML, preferring the new content and falling back to the old one for removed comments.
     * Pairs where either marker is missing compare as equal, so ordering among unplaced ids is not
     * total and their relative order may depend on the sort.
     */
    private static List<IObjectId> sort(Set<IObjectId> comments, final String beforeHP, final String afterHP) {
        List<IObjectId> result = new ArrayList<IObjectId>(comments);
        Collections.sort(result, new Comparator<IObjectId>() {
            public int compare(IObjectId o1, IObjectId o2) {
                int ix1 = indexOf(o1);
                int ix2 = indexOf(o2);
                if (ix1 >= 0 && ix2 >= 0) {
                    return ix1 - ix2;
                }
                return 0;
            }

            // Searches the marker text for the comment's object name in the new HTML first, then
            // the old. -1 means the comment appears in neither.
            private int indexOf(IObjectId id) {
                String s = "cydevia-comment:" + id.getLocalId().getObjectName();
                int ix = afterHP.indexOf(s);
                if (ix < 0) { // Probably was deleted
                    ix = beforeHP.indexOf(s);
                }
                return ix;
            }
        });
        return result;
    }
    
    /**
     * Keeps only the content parts whose HTML contains "diff-", meaning changed parts, and drops
     * unchanged context. It stops once max changed parts are taken. The flag is set as soon as the
     * max-th part is appended, including when exactly max changed parts exist. With max 0 the
     * check still lets one part through, because n is already 1 when compared.
     */
    private static String makeShorter(String diff, boolean[] moreRef) {
        int max = getMaxParts();
        StringBuilder sb = new StringBuilder();
        List<String[]> parts = ModuleUtils.getContentParts(diff);
        int n = 0;
        for (int i = 0, s = parts.size(); i < s; i++) {
            String[] part = parts.get(i);
            // part[1] is read as the HTML of each part returned by getContentParts.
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
     * Strips the pointer cursor style and the onmousedown and oncontrolselect attributes from the
     * diff HTML, since the email content is display-only.
     */
    private static String filter(String html) {
        html = removeStyle(html, "cursor:pointer"); // removing pointer cursor
        html = removeAttribute(html, "oncontrolselect");
        html = removeAttribute(html, "onmousedown");
        return html;
    }

    private static String removeStyle(String html, String style) {
        return remove(html, style, ';');
    }

    /**
     * The attribute pattern includes the opening quote, so the terminator search finds the closing
     * quote. For example, onmousedown="x()" is removed in full.
     */
    private static String removeAttribute(String html, String attr) {
        return remove(html, attr + "=\"", '"');
    }

    /**
     * Repeatedly deletes each occurrence of what together with everything up to and including the
     * next termChar after it. For example, "a;cursor:pointer;b" with ";" as terminator becomes
     * "a;b". If no terminator follows an occurrence, the loop stops and leaves that occurrence and
     * any later ones untouched.
     */
    private static String remove(String html, String what, char termChar) {
        int ix;
        while ((ix = html.indexOf(what)) >= 0) {
            int ix2 = html.indexOf(termChar, ix + what.length());
            // The terminator search starts after the match, so ix2 is either -1 or past ix; this
            // test only separates found from not found.
            if (ix2 >= ix) {
                html = html.substring(0, ix) + html.substring(ix2 + 1);
            } else {
                break;
            }
        }
        return html;
    }
}
