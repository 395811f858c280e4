/*
 * Renders the change history of one persistent object as HTML table rows, one title row per
 * revision followed by one row per changed field with its label and its before/after content. For
 * each field diff, renderHistoryRevision picks a renderer from the value types, the object's
 * prototype name and the field id: a word-level HTML diff for rich text, record summaries for
 * plans and test runs, collapsible attachment lists, feature selections, signatures, or plain
 * before/after cells. Rich-text diffs go through three steps: both sides are stripped of
 * attributes that do not affect display, compared by HTMLCompare, and the compare output's diff
 * classes are rewritten as inline styles and tooltips while changes are counted. Each instance
 * holds the object whose history is shown, an optional revision to highlight, and a high-contrast
 * flag read once at construction; most helpers are static and can be used without an instance.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRecord;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.alm.ui.server.plans.PlanRenderer;
import com.cydevia.alm.ui.server.testing.TestRunRenderer;
import com.cydevia.alm.ui.server.tracker.HTMLCompare;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HistoryRenderer {

    /**
     * Area and operation names passed to TxLogger.began/ended around the compare and cleanup
     * steps, so each step is recorded as its own transaction.
     */
    private static final String TX_LOG_AREA = "htmlRendere";
    private static final String TX_LOG_COMPARE = "compare";
    private static final String TX_LOG_CLEAN_UP = "cleanUp";

    /**
     * Resolved once per renderer and used to load the object as it was at each rendered revision.
     */
    private final IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
    @NotNull
    private final IPObject instance;
    @Nullable
    private final String revisionToHighlight;
    /**
     * True only when customization data exists for the user and its "high_contrast" value is
     * exactly "yes"; it is read once, so a setting changed after construction is not seen by this
     * renderer.
     */
    private final boolean isHighContrast;

    public HistoryRenderer(@NotNull IPObject instance, @Nullable String revisionToHighlight) {
        this.instance = instance;
        this.revisionToHighlight = revisionToHighlight;
        // The null check on the user data comes first so the value lookup runs only when
        // customization data is present.
        isHighContrast = UICustomizationDataProvider.getUserData() != null && "yes".equals(UICustomizationDataProvider.getUserDataValue("high_contrast"));
    }

    /**
     * Expects change.getDiffs() and iChange.getDiffs() to describe the same fields in the same
     * order: they are read by one shared index, so the IFieldDiff array must be at least as long
     * as the JSFieldDiff array. Each shown field becomes a tr with a label cell and either one
     * two-column cell or one or two value cells, matching the three-column title row.
     */
    public void renderHistoryRevision(@NotNull IHTMLBuilder builder, @NotNull IJSChange change, @NotNull IChange iChange) {
        appendTitleRow(builder, change);
        boolean changesFound = false;
        JSFieldDiff[] diffs = change.getDiffs();
        IFieldDiff[] iDiffs = iChange.getDiffs();
        // The object is loaded as it existed at this change's revision, so prototype checks and
        // the casts to IPlan or ITestRun below apply to that version.
        IPObject revisionInstance = dataService.getVersionedInstance(instance.getObjectId(), iChange.getRevision());
        // An unresolvable revision gets a single notice cell and no field rows, and the "no
        // changes" row is not written either.
        if (revisionInstance.isUnresolvable()) {
            appendUnresolvableItem(builder);
        } else if (diffs != null && iDiffs != null) {
            for (int i = 0, length = diffs.length; i < length; i++) {
                JSFieldDiff fieldDiff = diffs[i];
                IFieldDiff iDiff = iDiffs[i];
                if (fieldDiff != null) {
                    String prototype = revisionInstance.getPrototype().getName();
                    String fieldId = fieldDiff.getId();
                    // A test run's homePageContent change is always listed, even if both sides
                    // render empty, and is shown as a fixed message instead of a content
                    // comparison.
                    boolean testRunHomePageContentDiff = "TestRun".equals(prototype) && "homePageContent".equals(fieldId);
                    // A field is skipped when both of its sides render to empty HTML, so a change
                    // that displays nothing does not produce an empty row.
                    if (!isEmptyDiff(revisionInstance, fieldDiff) || testRunHomePageContentDiff) {
                        changesFound = true;
                        builder.appendElementStart("tr", null, null, null);
                        builder.appendElementStart("td", null, Styles.FIELD_NAME_STYLE, null);
                        builder.appendText(fieldDiff.getLabel());
                        builder.appendElementEnd("td");
                        // The outer test repeats every predicate of the inner chain so the shared
                        // two-column cell is opened only when one branch will fill it. The order
                        // of the inner chain sets precedence: a test run homePageContent diff wins
                        // over everything, and a diff that passes both the text and signature
                        // tests is shown as a text diff.
                        if (canUseTextDiff(fieldDiff) || isPlainItemsDiff(revisionInstance, fieldDiff) || isTestrunRecordsDiff(revisionInstance, fieldDiff) || canUseSignatureDiff(fieldDiff) || testRunHomePageContentDiff) {
                            builder.appendCellStart("2", null, null, null, null, Styles.FIELD_DATA_STYLE);
                            if (testRunHomePageContentDiff) {
                                appendTestRunHomePageDiff(builder);
                            } else if (canUseTextDiff(fieldDiff)) {
                                appendTextDiffCellContent(builder, fieldDiff, isHighContrast);
                            } else if (isPlainItemsDiff(revisionInstance, fieldDiff)) {
                                appendPlanItems(builder, iDiff, (IPlan) revisionInstance);
                            } else if (isTestrunRecordsDiff(revisionInstance, fieldDiff)) {
                                appendTestRecords(builder, fieldDiff, iDiff, (ITestRun) revisionInstance, change.getRevision());
                            } else if (canUseSignatureDiff(fieldDiff)) {
                                appendSignatureDiffCellContent(builder, fieldDiff);
                            }
                            builder.appendElementEnd("td");
                        } else if ("TestRun".equals(prototype) && "attachments".equals(fieldId)) {
                            // Test run attachments get their own two cells, where long lists are
                            // collapsed behind a link.
                            appendTestRunAttachments(revisionInstance, builder, change, fieldDiff);
                        } else if (isFeatureSelectionField(fieldDiff)) {
                            appendFeatureSelectionChanges(builder, fieldDiff);
                        } else {
                            // Fallback for every other field: the removed or before value in one
                            // cell and the added or after value in the next.
                            appendNormallDiffCells(revisionInstance, builder, fieldDiff);
                        }
                        builder.appendElementEnd("tr");
                    }
                }
            }
            // Reached only when every diff was null or rendered empty on both sides; the message
            // spans all three columns.
            if (!changesFound) {
                builder.appendElementStart("tr", null, null, null);
                builder.appendCellStart("3", null, null, null, null, Styles.FIELD_DATA_STYLE);
                builder.appendHTML("<i>");
                builder.appendText(Localization.getString("form.message.history.noChanges"));
                builder.appendHTML("</i>");
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
            }
        }
    }

    /**
     * Writes only a localized italic notice; the changed home page content itself is never
     * compared or shown.
     */
    public static void appendTestRunHomePageDiff(@NotNull IHTMLBuilder builder) {
        builder.appendHTML("<i>");
        builder.appendText(Localization.getString("core.testing.history.homePageChanged"));
        builder.appendHTML("</i>");
    }

    /**
     * True only when the object's prototype is "Plan" and the field id is "records"; the caller
     * relies on this before casting the revision instance to IPlan.
     */
    private static boolean isPlainItemsDiff(@NotNull IPObject instance, @NotNull JSFieldDiff fieldDiff) {
        if ("Plan".equals(instance.getPrototype().getName()) && "records".equals(fieldDiff.getId())) {
            return true;
        }
        return false;
    }

    /**
     * Same test for prototype "TestRun" and field id "records"; a true result lets the caller cast
     * the revision instance to ITestRun.
     */
    private static boolean isTestrunRecordsDiff(@NotNull IPObject instance, @NotNull JSFieldDiff fieldDiff) {
        if ("TestRun".equals(instance.getPrototype().getName()) && "records".equals(fieldDiff.getId())) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one of the before/after values is a JSFeatureSelection, and false when
     * both are null or both are some other type.
     */
    public static boolean isFeatureSelectionField(@NotNull JSFieldDiff fieldDiff) {
        Object before = fieldDiff.getBefore();
        Object after = fieldDiff.getAfter();
        if ((before == null || !(before instanceof JSFeatureSelection)) &&
                (after == null || !(after instanceof JSFeatureSelection)) ) {
            return false;
        }
        return true;
    }

    /**
     * Renders both sides into throwaway builders with the same renderFieldDiff used for display,
     * so "empty" means "would display nothing", not "values are null". Each checked field is
     * therefore rendered twice here and again when it is shown.
     */
    private static boolean isEmptyDiff(IPObject instance, JSFieldDiff fieldDiff) {
        IHTMLBuilder builderBefore = new HTMLBuilder();
        IHTMLBuilder builderAfter = new HTMLBuilder();
        renderFieldDiff(builderBefore, fieldDiff, true, instance);
        renderFieldDiff(builderAfter, fieldDiff, false, instance);
        if (ObjectUtils.emptyString(builderBefore.toString()) && ObjectUtils.emptyString(builderAfter.toString())) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one added record has no result, which is how a change is treated as
     * planning test cases rather than executing them. A null diff, a null added collection or an
     * added collection whose records all have results gives false.
     */
    public static boolean isTestCasePlanning(IFieldDiff diff) {
        if (diff == null) {
            return false;
        }
        Collection<ITestRecord> testRecords = diff.getAdded();
        if (testRecords == null) {
            return false;
        }
        for (ITestRecord testRecord : testRecords) {
            IEnumOption result = testRecord.getResult();
            if (result == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cell spans one column and is written only when a renderer is returned, that is, when at
     * least one side is non-null; otherwise the row keeps only its label cell.
     */
    public static void appendFeatureSelectionChanges(@NotNull IHTMLBuilder builder, @NotNull JSFieldDiff fieldDiff) {
        FeatureSelectionHistoryRenderer fsRenderer = getFeatureSelectionRenderer(fieldDiff);
        if (fsRenderer != null) {
            builder.appendCellStart("1", null, null, null, null, Styles.FIELD_DATA_STYLE);
            fsRenderer.renderFeatureSelectionHistory(builder);
            builder.appendElementEnd("td");
        }
    }

    /**
     * Returns null only when both sides are null; one null side is passed on to the renderer as
     * is. Both values are cast to JSFeatureSelection.
     */
    @Nullable
    public static FeatureSelectionHistoryRenderer getFeatureSelectionRenderer(@NotNull JSFieldDiff fieldDiff) {
        JSFeatureSelection before = (JSFeatureSelection) fieldDiff.getBefore();
        JSFeatureSelection after = (JSFeatureSelection) fieldDiff.getAfter();
        if (before == null && after == null) {
            return null;
        } else {
            return new FeatureSelectionHistoryRenderer(before, after);
        }
    }

    /**
     * Summarizes plan record changes through an activity-type PlanRenderer: added records first,
     * then removed ones, with a line break only when both are present. If nothing was added or
     * removed, the cell stays empty.
     */
    private static void appendPlanItems(IHTMLBuilder builder, IFieldDiff iDiff, IPlan plan) {
        IRenderer renderer;
        renderer = new PlanRenderer(PlanRenderer.Type.ACTIVITY, plan, builder);
        boolean wasAddedSomething = iDiff.getAdded() != null && !iDiff.getAdded().isEmpty();
        boolean wasRemovedSomething = iDiff.getRemoved() != null && !iDiff.getRemoved().isEmpty();
        if (wasAddedSomething) {
            renderer.renderAddedRecordsSummary(iDiff.getAdded());
        }
        if (wasRemovedSomething) {
            if (wasAddedSomething) {
                builder.appendHTML("<br/>");
            }
            renderer.renderRemovedRecordsSummary(iDiff.getRemoved());
        }
    }

    /**
     * Planning changes, where some added record has no result, are summarized by TestRunRenderer;
     * changes whose added records all carry results go to renderAddedTestRecord, which writes
     * result links and creates no renderer. The total summary is appended only if a renderer was
     * created. Example: three executed records added and none removed gives only the result links
     * and no total.
     */
    private static void appendTestRecords(IHTMLBuilder builder, JSFieldDiff fieldDiff, IFieldDiff iDiff, ITestRun testRun, String revision) {
        TestRunRenderer renderer = null;
        Collection<ITestRecord> added = iDiff.getAdded();
        if (isTestCasePlanning(iDiff)) {
            renderer = new TestRunRenderer(testRun, builder);
            // When exactly one paused record is recognized, the method returns after the total
            // summary, so any removed records in the same change are not listed.
            if (renderer.renderIfOnlyOnePausedRecord(added)) {
                builder.appendHTML("<br/>");
                renderer.renderTotalRecordsSummary(true);
                return;
            }
            renderer.renderPlannedRecordsSummary(iDiff.getAdded());
        } else if (added != null && !added.isEmpty()) {
            renderAddedTestRecord(builder, fieldDiff, testRun, revision);
        }
        if (iDiff.getRemoved() != null && !iDiff.getRemoved().isEmpty()) {
            // The line break goes before the removed summary only when a planning summary was
            // already written; otherwise the renderer is created here.
            if (renderer == null) {
                renderer = new TestRunRenderer(testRun, builder);
            } else {
                builder.appendHTML("<br/>");
            }
            renderer.renderRemovedRecordsSummary(iDiff.getRemoved());
        }
        if (renderer != null) {
            builder.appendHTML("<br/>");
            renderer.renderTotalRecordsSummary(true);
        }
    }

    /**
     * Writes the removed (before) and added (after) attachments in two top-aligned cells. A side
     * with more than maxAttachments items is hidden behind a count link. Example: 5 removed
     * attachments are collapsed, while 4 are listed inline.
     */
    private static void appendTestRunAttachments(@NotNull IPObject instance, @NotNull IHTMLBuilder builder, @NotNull IJSChange change, @NotNull JSFieldDiff fieldDiff) {
        builder.appendElementStart("td", null, Styles.FIELD_DATA_STYLE + "vertical-align: top;", null);
        Collection removed = fieldDiff.getRemoved();
        int maxAttachments = 4;
        if (removed != null && removed.size() > maxAttachments) {
            appendAttachmentsDisplayBlock(instance, builder, change, fieldDiff, true);
        } else {
            renderFieldDiff(builder, fieldDiff, true, instance);
        }
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, Styles.FIELD_DATA_STYLE + "vertical-align: top;", null);
        Collection added = fieldDiff.getAdded();
        if (added != null && added.size() > maxAttachments) {
            appendAttachmentsDisplayBlock(instance, builder, change, fieldDiff, false);
        } else {
            renderFieldDiff(builder, fieldDiff, false, instance);
        }
        builder.appendElementEnd("td");
    }

    /**
     * Writes a link that shows the hidden div and then removes itself, followed by that div
     * holding the full list. The callers have already checked that the chosen collection is
     * non-null.
     */
    private static void appendAttachmentsDisplayBlock(@NotNull IPObject instance, @NotNull IHTMLBuilder builder, @NotNull IJSChange change, @NotNull JSFieldDiff fieldDiff, boolean before) {
        // The id combines field id, revision and side, so each revision's before and after blocks
        // have distinct ids on a page that lists many revisions.
        String attachmentsDivId = fieldDiff.getId() + change.getRevision() + (before ? "before" : "after");
        builder.appendElementStart("a", null, "outline:none", "href=\"#\" onclick=\"javascript:document.getElementById('" + attachmentsDivId + "').style.display='block'; this.parentNode.removeChild(this);return false;\"");
        Collection changed = before ? fieldDiff.getRemoved() : fieldDiff.getAdded();
        builder.appendHTML(Localization.getString("core.testing.changedAttachments", changed.size() + ""));
        builder.appendElementEnd("a");
        builder.appendElementStart("div", null, "display:none", "id=\"" + attachmentsDivId + "\"");
        renderFieldDiff(builder, fieldDiff, before, instance);
        builder.appendElementEnd("div");
    }

    /**
     * Groups the added JSTestRecord elements by result and writes one link per result to the test
     * run's records filtered by that result at this revision. Every element is cast to
     * JSTestRecord, and records without a result are left out. The LinkedHashMap keeps the order
     * in which results first appear, and links are separated by line breaks with none after the
     * last.
     */
    private static void renderAddedTestRecord(IHTMLBuilder builder, JSFieldDiff fieldDiff, ITestRun testRun, String revision) {
        Collection added = fieldDiff.getAdded();
        if (added == null) {
            return;
        }
        Map<JSEnumOption, List<JSTestRecord>> testRecords = new LinkedHashMap<JSEnumOption, List<JSTestRecord>>();
        for (Object object : added) {
            JSTestRecord record = (JSTestRecord) object;
            JSEnumOption result = record.result;
            if (result != null) {
                List<JSTestRecord> list = testRecords.get(result);
                if (list == null) {
                    list = new ArrayList<JSTestRecord>();
                    testRecords.put(result, list);
                }
                list.add(record);
            }
        }
        for (Iterator<JSEnumOption> resultIterator = testRecords.keySet().iterator(); resultIterator.hasNext();) {
            JSEnumOption resultOption = resultIterator.next();
            EasyURL testRunUrl = PortalService.getPortal().createTestRunRecordsUrl(testRun.getProject().getId(), testRun.getId(), resultOption.getId(), revision);
            int count = testRecords.get(resultOption).size();
            builder.appendHyperlinkStart(testRunUrl.toEncodedURL(), null, null, null);
            // A group of one uses the singular message; larger groups pass the count as text, e.g.
            // "3".
            if (count == 1) {
                builder.appendText(Localization.getString("core.testing.recordsInfoSingle", resultOption.getLabel()));
            } else {
                builder.appendText(Localization.getString("core.testing.recordsInfo", count + "", resultOption.getLabel()));
            }
            builder.appendElementEnd("a");
            if (resultIterator.hasNext()) {
                builder.appendHTML("<br>");
            }
        }
    }

    /**
     * True when both sides are JSText, or one is JSText and the other null. False when both are
     * null, or when either side is a non-null value of another type, e.g. a JSText before and a
     * plain string after.
     */
    public static boolean canUseTextDiff(JSFieldDiff diff) {
        boolean beforeIsJSText;
        boolean afterIsJSText;

        if (diff == null || (diff.getBefore() == null && diff.getAfter() == null)) {
            return false;
        }
        beforeIsJSText = diff.getBefore() instanceof JSText;
        afterIsJSText = diff.getAfter() instanceof JSText;
        if ((beforeIsJSText && afterIsJSText) || (beforeIsJSText && diff.getAfter() == null) || (diff.getBefore() == null && afterIsJSText)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new SignaturesHistoryRenderer on each call and asks it whether it handles this
     * diff; the renderer holds no state between calls.
     */
    public static boolean canUseSignatureDiff(@NotNull JSFieldDiff diff) {
        return new SignaturesHistoryRenderer().canBeUsed(diff);
    }

    public static void appendSignatureDiffCellContent(@NotNull IHTMLBuilder builder, @NotNull JSFieldDiff diff) {
        new SignaturesHistoryRenderer().appendDiffCellContent(builder, diff);
    }

    /**
     * Renders each side with the factory's plain (false, false) mode into one builder that is
     * cleared between the two renders. It then appends the styled diff and discards the change
     * count held in the fresh one-element array.
     */
    public static void appendTextDiffCellContent(IHTMLBuilder builder, JSFieldDiff fieldDiff, boolean isHighContrast) {
        HTMLBuilder renderBuilder = new HTMLBuilder();
        JSRendererFactory.getInstance().render(renderBuilder, fieldDiff.getBefore(), false, false);
        String beforeHTML = renderBuilder.toString();
        renderBuilder.clear();
        JSRendererFactory.getInstance().render(renderBuilder, fieldDiff.getAfter(), false, false);
        String afterHTML = renderBuilder.toString();
        builder.appendHTML(getDiff(beforeHTML, afterHTML, new int[1], isHighContrast));
    }

    /**
     * countRef must have at least one element; its first slot is incremented once for each
     * highlighted span or image in the result, on top of any value it already holds.
     */
    public static String getDiff(@NotNull String beforeHTML, @NotNull String afterHTML, int[] countRef, boolean isHighContrast) {
        return getDiffFromCleanedHtml(removeUnnecessaryContent(beforeHTML), removeUnnecessaryContent(afterHTML), countRef, isHighContrast);
    }

    /**
     * Expects inputs already passed through removeUnnecessaryContent. The finally block closes the
     * TxLogger transaction even when the compare or the style conversion throws.
     */
    public static String getDiffFromCleanedHtml(@NotNull String beforeHTML, @NotNull String afterHTML, int[] countRef, boolean isHighContrast) {
        TxLogger.began(TX_LOG_AREA, TX_LOG_COMPARE);
        try {
            HTMLCompare compare = new HTMLCompare();
            String compareResult = compare.compare(beforeHTML, afterHTML);
            // Only this exact UTF-8 declaration is stripped; output beginning with any other
            // declaration is passed on unchanged.
            if (compareResult != null && compareResult.startsWith(XML_PREFIX)) {
                compareResult = compareResult.substring(XML_PREFIX.length());
            }
            return convertClassesToStyles(compareResult, countRef, isHighContrast);
        } finally {
            TxLogger.ended(TX_LOG_AREA, TX_LOG_COMPARE);
        }
    }

    //remove all content, that is not rendered at all.
    @NotNull
    public static String removeUnnecessaryContent(@NotNull String html) {
        // Parses the HTML into a DOM through the attribute-stripping handler, then writes only the
        // body content back to HTML. Ids, titles, names and event attributes that differ between
        // revisions therefore do not show up as changes.
        TxLogger.began(TX_LOG_AREA, TX_LOG_CLEAN_UP);
        try {
            HTMLHelper.BasicSecureHTMLHandler handler = createSecureHtmlHandler();
            Document doc = HTMLHelper.makeSecureHTMLAsDom(html, handler);
            Text text = HTMLHelper.writeBodyContentToText(doc);
            return text.convertToHTML().getContent();
        } finally {
            TxLogger.ended(TX_LOG_AREA, TX_LOG_CLEAN_UP);
        }

    }

    /**
     * The handler edits each element's attributes and then hands the node to the embedded secure
     * handler's own processing.
     */
    @NotNull
    private static HTMLHelper.BasicSecureHTMLHandler createSecureHtmlHandler() {
        HTMLHelper.BasicSecureHTMLHandler handler = new HTMLHelper.EmbeddedSecureHTMLHandler() {
            @Override
            public Node makeSecureNode(Node node) {
                // Only element nodes are changed; text and other nodes go straight to the base
                // handler.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element)node;
                    if ("img".equalsIgnoreCase(elem.getNodeName())) {
                        // An img with no attributes at all gets an empty src attribute before
                        // further processing.
                        if (!elem.hasAttributes()) {
                            elem.setAttribute("src", "");
                        }
                        // An image keeps its title only when its id starts with the
                        // "cydevia-comment:" prefix. This test must run before the id is removed a
                        // few lines down. A missing id reads as an empty string, so the check does
                        // not fail on images without one.
                        if (!elem.getAttribute("id").startsWith("cydevia-comment:")) {
                            elem.removeAttribute("title");
                        }
                    } else {
                        elem.removeAttribute("title");
                    }
                    elem.removeAttribute("id");
                    elem.removeAttribute("contenteditable");
                    elem.removeAttribute("name");
                    removeWorkItemInternalExternalClasses(elem);
                    removeEventHandlingAttributes(elem);
                }
                return super.makeSecureNode(node);
            }

            private void removeWorkItemInternalExternalClasses(@NotNull Element elem) {
                String className = elem.getAttribute("class");
                if (className == null) {
                    return;
                }
            }

            //remove all onX event handling attributes
            private void removeEventHandlingAttributes(@NotNull Element elem) {
                Set<String> attributesForDelete = new HashSet<String>();
                NamedNodeMap attributes = elem.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node item = attributes.item(i);
                    String nodeName = item.getNodeName();
                    if (nodeName != null && nodeName.startsWith("on")) {
                        attributesForDelete.add(nodeName);
                    }
                }
                for (String attribute : attributesForDelete) {
                    elem.removeAttribute(attribute);
                }
            }
        };
        return handler;
    }

    /**
     * Parses the compare output, walks it from the document root and turns HTMLCompare's class
     * markers into inline styles with localized tooltips, counting each marked span or image in
     * countRef[0]. The result is the body content as an HTML string.
     */
    private static String convertClassesToStyles(String compareResult, int[] countRef, boolean isHighContrast) {
        HTMLHelper.BasicSecureHTMLHandler handler = new HTMLHelper.BasicSecureHTMLHandler() {
            // create style
            private final String styleAdded = isHighContrast ? "background-color:#ccffcc;border:2px solid green;padding: 2px;display:inline-block;" : "background-color:#ccffcc;";
            // In high-contrast mode each change kind gets its own border line style (solid green,
            // dashed red, dotted purple) plus padding, so the kinds differ by more than color.
            // Otherwise only a background color, or a colored border for images, is used.
            private final String styleAddedImg = isHighContrast ? "background-color:#ccffcc;border:2px solid green;padding: 2px;display:inline-block;" : "border:2px solid #ccffcc;";
            private final String styleRemoved = isHighContrast ? "background-color:#fdc6c6;border:2px dashed red;padding: 2px;display:inline-block;" : "background-color:#fdc6c6;";
            private final String styleRemovedImg = isHighContrast ? "background-color:#fdc6c6;border:2px dashed red;padding: 2px;display:inline-block;" : "border:2px solid #fdc6c6;";
            private final String styleChanged = isHighContrast ? "background-color:#c6c6fd;border:2px dotted purple;padding: 2px;display:inline-block;" : "background-color:#c6c6fd;";

            @Override
            public Node makeSecureNode(Node node) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element)node;
                    // Spans are matched regardless of tag case, but the class must equal one
                    // marker exactly; a span with several classes is left unstyled and uncounted.
                    if ("span".equalsIgnoreCase(elem.getTagName())) {
                        //replace class for span with a corresponding style attribute
                        String clazz = elem.getAttribute("class");
                        if ("diff-html-added".equals(clazz)) {
                            // In high-contrast mode a marked span whose first child is a br loses
                            // its style attribute instead of getting a bordered box and tooltip,
                            // yet it is still counted. Example: an added line break counts as one
                            // change without a box.
                            if (isBrElementAndHighContrast(isHighContrast, elem.getFirstChild())) {
                                elem.removeAttribute("style");
                            } else {
                                addStyle(elem, styleAdded);
                                elem.setAttribute("title", Localization.getString("form.message.history.tooltip.added"));
                            }
                            countRef[0]++;
                        } else if ("diff-html-removed".equals(clazz)) {
                            if (isBrElementAndHighContrast(isHighContrast, elem.getFirstChild())) {
                                elem.removeAttribute("style");
                            } else {
                                addStyle(elem, styleRemoved);
                                elem.setAttribute("title", Localization.getString("form.message.history.tooltip.removed"));
                            }
                            countRef[0]++;
                        } else if ("diff-html-changed".equals(clazz)) {
                            if (isBrElementAndHighContrast(isHighContrast, elem.getFirstChild())) {
                                elem.removeAttribute("style");
                            } else {
                                addStyle(elem, styleChanged);
                                elem.setAttribute("title", Localization.getString("form.message.history.tooltip.changed"));
                            }
                            countRef[0]++;
                        }
                    } else if ("img".equalsIgnoreCase(elem.getTagName())) {
                        //add special style for img tag
                        String changeType = elem.getAttribute("changetype");
                        // The parent of the image is cast to Element and gets its background
                        // replaced by setAttribute, not extended; images without a recognized
                        // changetype are neither styled nor counted.
                        Element parent = (Element)elem.getParentNode();
                        if ("diff-added-image".equals(changeType)) {
                            parent.setAttribute("style", "background-color:#ccffcc;");
                            addStyle(elem, styleAddedImg);
                            countRef[0]++;
                        } else if ("diff-removed-image".equals(changeType)) {
                            parent.setAttribute("style", "background-color:#fdc6c6;");
                            addStyle(elem, styleRemovedImg);
                            countRef[0]++;
                        }
                    }
                }
                // Children are processed after their parent, so an image's setAttribute on its
                // parent replaces any style that parent span received from addStyle a step
                // earlier.
                processNodeChildren(node);
                return node;
            }

            // True only in high-contrast mode when the first child is a br element, compared
            // without regard to case.
            private boolean isBrElementAndHighContrast(boolean isHighContrast, @Nullable Node firstChild) {
                if (firstChild != null && "br".equalsIgnoreCase(firstChild.getNodeName()) && isHighContrast) {
                    return true;
                }
                return false;
            }

            // Appends to any existing inline style, inserting a semicolon if the existing text
            // lacks one; a blank style is replaced. Example: "color:red" plus
            // "background-color:#ccffcc;" gives "color:red;background-color:#ccffcc;".
            private void addStyle(Element elem, String addStyle) {
                String style = elem.getAttribute("style");
                if (style == null || style.trim().isEmpty()) {
                    style = "";
                } else if (!style.trim().endsWith(";")) {
                    style += ";";
                }
                style += addStyle;
                elem.setAttribute("style", style);
            }
        };
        // The handler is run once on the document node, and its own recursion through
        // processNodeChildren reaches every element below it.
        Document doc = HTMLHelper.parseHTMLAsDOM(compareResult);
        handler.makeSecureNode(doc);
        Text text = HTMLHelper.writeBodyContentToText(doc);

        return text.convertToHTML().getContent();
    }

    /**
     * Two equally styled cells: the removed or before side first, then the added or after side.
     */
    public static void appendNormallDiffCells(IPObject instance, IHTMLBuilder builder, JSFieldDiff fieldDiff) {
        builder.appendElementStart("td", null, Styles.FIELD_DATA_STYLE, null);
        renderFieldDiff(builder, fieldDiff, true, instance);
        builder.appendElementEnd("td");

        builder.appendElementStart("td", null, Styles.FIELD_DATA_STYLE, null);
        renderFieldDiff(builder, fieldDiff, false, instance);
        builder.appendElementEnd("td");
    }

    public static void appendUnresolvableItem(IHTMLBuilder builder) {
        // The colspan of 3 makes the notice span the label, before and after columns of the table.
        builder.appendElementStart("td", null, Styles.FIELD_DATA_STYLE, "colspan=\"3\"");

        builder.appendElementStart("span", null, "display: block; font-style: italic; text-align: center;", null);
        builder.appendText(Localization.getString("form.message.history.unresolvableItem"));
        builder.appendElementEnd("span");

        builder.appendElementEnd("td");
    }

    /**
     * The title row is highlighted only for the revision equal to revisionToHighlight. Whenever a
     * highlight revision is set at all, revision links open in a new window. The two branches
     * differ only in the creation flag passed to renderTitle.
     */
    public void appendTitleRow(@NotNull IHTMLBuilder builder, @NotNull IJSChange change) {
        boolean highlight = revisionToHighlight != null && revisionToHighlight.equals(change.getRevision());
        boolean targetBlank = revisionToHighlight != null;

        builder.appendElementStart("tr", null, null, null);
        String style = highlight ? Styles.TITLE_HIGHLIGHTED_DATA_STYLE : Styles.TITLE_DATA_STYLE;
        if (change.isCreation()) {
            builder.appendCellStart("3", null, null, null, null, style);
            renderTitle(builder, change, true, instance, highlight, targetBlank);
            builder.appendElementEnd("td");
        } else {
            builder.appendCellStart("3", null, null, null, null, style);
            renderTitle(builder, change, false, instance, highlight, targetBlank);
            builder.appendElementEnd("td");
        }
        builder.appendElementEnd("tr");
    }

    /**
     * Author, date and revision are built in separate builders so they can be passed as finished
     * HTML into a localized template. A creation uses the single "commited" template with three
     * arguments; any other change is assembled from localized "label: value" pairs joined by the
     * localized comma-space.
     */
    private static void renderTitle(IHTMLBuilder builder, IJSChange change, boolean creation, IPObject instance, boolean highlight, boolean targetBlank) {
        IHTMLBuilder author = builder.createNewBuilder();

        author.appendElementStart("span", null, "font-weight:bold", null);
        change.getUser().render(author, false, true);
        author.appendElementEnd("span");

        IHTMLBuilder date = builder.createNewBuilder();

        date.appendElementStart("span", null, "font-weight:bold", null);
        date.appendText(ServerUiContext.getInstance().localization().formatDateAndTime(change.getTime()));
        date.appendElementEnd("span");

        IHTMLBuilder revision = builder.createNewBuilder();
        boolean link = false;

        // Only test runs, work items and plans get a revision link: test runs through a URL with a
        // revision parameter, the other two through a hash URL under the portal path.
        if (instance instanceof ITestRun || instance instanceof IWorkItem || instance instanceof IPlan) {
            link = true;
            String projectId = instance.getContextId().getContextName();
            String objectId = instance.getLocalId().getObjectName();
            String url;
            if (instance instanceof ITestRun) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("revision", change.getRevision());
                url = PortalService.getPortal().createTestRunUrl2(projectId, objectId, params).toEncodedURL();
            } else {
                String urlHash = null;
                if (instance instanceof IWorkItem) {
                    urlHash = PortalService.getPortal().createWorkItemUrlHash(projectId, objectId, change.getRevision());
                } else if (instance instanceof IPlan) {
                    urlHash = PortalService.getPortal().createPlanUrlHash(projectId, objectId, change.getRevision());
                }
                url = "/cydevia/#" + urlHash;
            }
            revision.appendHyperlinkStart(url, targetBlank ? "_blank" : null, null, "color:#369;");
        }
        revision.appendElementStart("span", null, "font-weight:bold", null);
        revision.appendText(change.getRevision());
        revision.appendElementEnd("span");
        if (link) {
            // The anchor is closed with raw HTML because it was opened only when link is true, so
            // the plain-text revision of other objects gets no closing tag.
            revision.appendHTML("</a>");
        }
        if (creation) {
            builder.appendHTML(Localization.getString("form.message.history.commited", author.toString(), date.toString(), revision.toString()));
        } else {
            String label = Localization.getString("definition.author") + Localization.getString("definition.colon") + " " + author.toString();
            label += Localization.getString("definition.commaSpace") + Localization.getString("definition.date") + Localization.getString("definition.colon") + " " + date.toString();
            label += Localization.getString("definition.commaSpace") + Localization.getString("definition.revision") + Localization.getString("definition.colon") + " " + revision.toString();
            builder.appendHTML(label);
        }
    }

    /**
     * Filtering happens only for work items and a known user. For any other container, or a null
     * user id, the given list is returned as is.
     */
    @NotNull
    private static List<JSComment> getCommentsVisiblePerView(@Nullable String userId, @NotNull List<JSComment> comments, @Nullable IPObject container) {
        if (container instanceof IWorkItem && userId != null) {
            IWorkItem containerWorkItem = (IWorkItem) container;
            List<JSComment> result = new ArrayList<JSComment>();
            for (JSComment comment : comments) {
                if (isVisiblePerView(comment, userId, containerWorkItem)) {
                    result.add(comment);
                }
            }
            return result;
        } else {
            return comments;
        }
    }

    /**
     * A comment is visible when its root comment has no visibleTo entries, or when those entries
     * contain "hat:" plus the id of any hat the user has in the work item's context. Example:
     * visibleTo {"hat:qa"} and a user holding hat "qa" gives true.
     */
    private static boolean isVisiblePerView(@NotNull JSComment comment, @NotNull String userId, @NotNull IWorkItem containerWorkItem) {
        if (comment.getRootComment().getVisibleTo() == null || comment.getRootComment().getVisibleTo().size() == 0) {
            return true; //there's no value, so comment is visible to any hat
        }
        for (JSHat definedHat : HatService.getHatsAvailableToUser(containerWorkItem.getContextId(), userId)) {
            if (comment.getRootComment().getVisibleTo().contains("hat:" + definedHat.getId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * For collection fields the before side shows the removed elements and the after side the
     * added ones; for other fields it shows the before or after value, and a null value writes
     * nothing.
     */
    public static void renderFieldDiff(IHTMLBuilder builder, JSFieldDiff field, boolean before, IPObject instance) {
        if (field.isCollection()) {
            Collection collection = null;
            if (before) {
                collection = field.getRemoved();
            } else {
                collection = field.getAdded();
            }
            if (collection != null) {
                // Comments form one table: start and header are taken from the first visible
                // comment and the end from the last. If the filtered list is empty, nothing is
                // written.
                if ("comments".equals(field.getId())) {
                    boolean start = true;
                    ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
                    List<JSComment> comments = getCommentsVisiblePerView(securityService.getCurrentUser(), new ArrayList<JSComment>(collection), instance);
                    Iterator iter = comments.iterator();
                    while (iter.hasNext()) {
                        JSComment comment = (JSComment)iter.next();
                        if (start) {
                            comment.renderTableStart(builder);
                            comment.renderTableHeaderRow(builder, null, false);
                            start = false;
                        }
                        // Without a current user, getCommentsVisiblePerView returns every comment,
                        // but no data rows are written, so the table holds only its header.
                        if (securityService.getCurrentUser() != null) {
                            IContextId contextId = instance.getContextId();
                            // Objects without a context get the globally defined hats; otherwise
                            // all hats defined for the object's context are passed to the row
                            // renderer.
                            comment.renderTableDataRow(builder, contextId == null ? HatService.getDefinedHats() : HatService.getAllDefinedHats(contextId), null, true);
                        }
                        if (!iter.hasNext()) {
                            comment.renderTableEnd(builder);
                        }
                    }
                } else {
                    boolean first = true;
                    Iterator iter = collection.iterator();
                    while (iter.hasNext()) {
                        // Elements are separated by a line break written before every element
                        // except the first.
                        if (!first) {
                            builder.appendHTML("<BR/>");
                        } else {
                            first = false;
                        }
                        Object element = iter.next();
                        JSRendererFactory.getInstance().render(builder, element, true, true);
                        // append revision message for a JSRevision object
                        if (element instanceof JSRevision) {
                            JSRendererFactory.getInstance().render(builder, " - " + ((JSRevision)element).getMessage(), false, true);
                        }
                        if (element instanceof JSAttachment && ((JSAttachment)element).getTitle() != null) {
                            JSRendererFactory.getInstance().render(builder, " - " + ((JSAttachment)element).getTitle(), false, true);
                        }
                    }
                }
            }
        } else {
            Object fieldData = null;
            if (before) {
                fieldData = field.getBefore();
            } else {
                fieldData = field.getAfter();
            }
            if (fieldData != null) {
                JSRendererFactory.getInstance().render(builder, fieldData, true, true);
            }
        }
    }

    /**
     * Stripped from the start of HTMLCompare output in getDiffFromCleanedHtml before style
     * conversion.
     */
    private static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

}
