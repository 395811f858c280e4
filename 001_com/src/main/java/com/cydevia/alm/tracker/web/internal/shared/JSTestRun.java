/*
 * Client-side model of a test run, kept as a key/value map inherited from the workflow base class
 * and read through typed getters keyed by the KEY_ constants. Rendering goes through a private
 * render overload that either builds a decorated label with a portal link or falls back to the
 * icon-label renderer, and both show the "id - title" label. Static helpers map the
 * selectTestCasesBy option id to the fields it needs or shows, and isRequired uses the same
 * helpers. Further static helpers split or build URIs into project id, run id and revision, and
 * build a date-range query string.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JavaScript implementation of <code>TestRun</code> prototype.
 */
public class JSTestRun extends JSWorkflowObject implements HasReference<TestRunReference> {

    /**
     * Prototype name passed to every JSUIObject URI helper below and returned by getPrototypeName,
     * so URIs are parsed and built as TestRun URIs.
     */
    public static final String PROTO = "TestRun";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PROJECT = "project";
    public static final String KEY_CREATED = "created";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SUMMARY_DEFECT = "summaryDefect";
    public static final String KEY_IS_TEMPLATE = "isTemplate";
    public static final String KEY_TEMPLATE = "template";
    public static final String KEY_PROJECT_SPAN = "projectSpan";
    public static final String KEY_QUERY = "query";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FINISHED_ON = "finishedOn";
    public static final String KEY_UPDATED = "updated";
    public static final String KEY_RECORDS = "records";
    public static final String KEY_KEEP_IN_HISTORY = "keepInHistory";
    public static final String KEY_TEST_PARAMETERS = "testParameters";
    public static final String KEY_ID_PREFIX = "idPrefix";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_DOCUMENT = "document";
    public static final String KEY_SELECT_TEST_CASES_BY = "selectTestCasesBy";
    public static final String CURRENT_TEST_RUN_USER_DATA = "currentTestRun";
    public static final String KEY_USE_REPORT_FROM_TEMPLATE = "useReportFromTemplate";

    /**
     * Unmodifiable list, so callers cannot add or remove keys; it holds the test parameter and
     * attachment keys.
     */
    public static final List<String> EDITOR_PANEL_FIELDS = Collections.unmodifiableList(Arrays.asList(
            KEY_TEST_PARAMETERS,
            KEY_ATTACHMENTS
    ));
    /**
     * Lazily filled cache of the default rendering field ids, shared by all instances and only
     * handed out as copies.
     */
    private static ArrayList renderingIds;
    /**
     * Kept outside the value map, so copyValuesTo does not carry it and myClone sets it on the
     * clone by hand.
     */
    private boolean isRichPage;
    /**
     * Plain field outside the value map; myClone does not copy it.
     */
    public String updatedAgo;

    public JSTestRun() {
    }

    public JSTestRun(String uri_, Map map_) {
        super(uri_, map_);
    }

    @Override
    public Object myClone() {
        // The clone gets the map values through copyValuesTo, then the rich-page flag, which lives
        // in a field.
        JSTestRun clone = new JSTestRun();
        super.copyValuesTo(clone);
        clone.setRichPage(isRichPage());
        return clone;
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }

    public String getTitle() {
        return (String) getValue(KEY_TITLE);
    }

    public void setId(String id) {
        setValue(KEY_ID, id);
    }

    public JSEnumOption getStatus() {
        return ((JSEnumOption) (getValue(KEY_STATUS)));
    }

    public JSTestRun getTemplate() {
        return ((JSTestRun) (getValue(KEY_TEMPLATE)));
    }

    public boolean isTemplate() {
        Object value = getValue(KEY_IS_TEMPLATE);
        // A missing value counts as false; a stored value must be a Boolean for the cast to
        // succeed.
        return value == null ? false : (Boolean) value;
    }

    public JSProject getProject() {
        return ((JSProject) (getValue(KEY_PROJECT)));
    }

    public JSDate getFinishedOn() {
        // Accepts a JSDate as it is or wraps a java.util.Date; any other value, null included,
        // gives null.
        Object value = getValue(KEY_FINISHED_ON);
        if (value instanceof JSDate) {
            return (JSDate) value;
        }
        if (value instanceof Date) {
            return new JSDate((Date) value);
        }
        return null;
    }

    public JSDate getUpdated() {
        // Same conversion as getFinishedOn: JSDate kept, Date wrapped, anything else null.
        Object value = getValue(KEY_UPDATED);
        if (value instanceof JSDate) {
            return (JSDate) value;
        }
        if (value instanceof Date) {
            return new JSDate((Date) value);
        }
        return null;
    }

    public JSText getSummaryDefect() {
        return ((JSText) (getValue(KEY_SUMMARY_DEFECT)));
    }

    /**
     * Returns true when the query holds more than whitespace.
     */
    public boolean areTestCasesDefinedByQuery() {
        // Expects the query to be stored as a String; null or whitespace-only counts as not
        // defined by query.
        return !JSSharedUtil.isEmptyStringTrimmed((String) getValue(KEY_QUERY));
    }

    @Override
    public String getIconUrl() {
        return "/cydevia/ria/images/details/testruns.png";
    }

    @SuppressWarnings("deprecation")
    public EasyURL getUrlWithoutRevision() {
        // Reads the project id from the project object, so the project value must be set; render
        // and getLink parse it from the URI instead.
        final String testRunProjectId = getProject().getId();
        final String testRunId = getId();
        return PortalService.getPortal().createTestRunUrl(testRunProjectId, testRunId, null);
    }

    @Override
    public String getLabel() {
        // Starts from the id and appends " - title" only when a title is set, e.g. id "TR-1" and
        // title "Smoke" give "TR-1 - Smoke".
        String label = getId();
        if (getTitle() != null) {
            label += " - " + getTitle();
        }

        return label;
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    @Override
    public Object cloneForRendering() {
        JSTestRun result = new JSTestRun();
        copyForRendering(result);
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void render(IHTMLBuilder builder_, boolean createLink_, boolean createTooltip_) {
        // The three-argument render always opens the link in a new window.
        render(builder_, createLink_, true, createTooltip_);
    }

    private void render(IHTMLBuilder builder_, boolean createLink_, boolean targetNewWindow, boolean createTooltip_) {
        // New-builder path: the link comes from getLink with the builder's context, the tooltip is
        // optional, and finished() must follow the label text to close the decorated label.
        if (builder_.canUseNewBuilder()) {
            final PortalLink link = createLink_ ? getLink(builder_.getContext()) : null;
            HtmlDecoratedLabelBuilder labelBuilder = builder_.appendDecoratedLabel();
            if (createTooltip_) {
                labelBuilder.tooltip(getTooltip());
            }
            labelBuilder.link(link, targetNewWindow).append().text(getLabel());
            labelBuilder.finished();
        } else {
            String link = null;
            if (createLink_) {
                // Old-builder path: project id and run id are parsed from the URI and turned into
                // an encoded URL string for the icon-label renderer.
                final String testRunProjectId = getProjectIdFromSubteraURI(getUri());
                final String testRunId = getIDFromSubteraURI(getUri());
                link = PortalService.getPortal().createTestRunUrl(testRunProjectId, testRunId, null).toEncodedURL();
            }
            // No icon is passed, and the tooltip is the label itself when requested.
            JSIconLabelTooltipRenderer.render(builder_, null, getLabel(), false, createTooltip_ ? getTooltip() : null, getStyleForUnresolvable(), link, true);
        }
    }

    @Override
    public void render(IHTMLBuilder builder_, boolean createLink_, boolean targetNewWindow_, int style_) {
        // The style argument is ignored and a tooltip is always created.
        render(builder_, createLink_, targetNewWindow_, true);
    }

    public PortalLink getLink(UiContext uiContext) {
        // Both ids come from the URI, not from the stored id value.
        final String testRunProjectId = getProjectIdFromSubteraURI(getUri());
        final String testRunId = getIDFromSubteraURI(getUri());
        return uiContext.createPortalLink().project(testRunProjectId).testRun(testRunId);
    }

    /**
     * Table rendering methods here produce no output.
     */
    @Override
    public void renderTableDataRow(IHTMLBuilder builder_, List fieldIds_, boolean shortenedList_, boolean hideTooltip_) {
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder_, List fieldIds_, boolean shortenedList_) {
    }

    @Override
    public boolean isModified() {
        // Always reports unmodified.
        return false;
    }

    /**
     * Linear scan that calls id.equals(key), so a null key matches nothing and returns false
     * instead of throwing.
     */
    private static boolean selectOptIs(String key, String... ids) {
        for (String id : ids) {
            if (id.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "dynamicQueryResult" appears in both needsQuery and needsProjectSpan, so that option needs a
     * query and a project span.
     */
    public static boolean needsDocument(@Nullable String key) {
        return selectOptIs(key, "staticLiveDoc", "dynamicLiveDoc");
    }

    public static boolean needsQuery(@Nullable String key) {
        return selectOptIs(key, "staticQueryResult", "dynamicQueryResult");
    }

    public static boolean needsProjectSpan(@Nullable String key) {
        return selectOptIs(key, "manualSelection", "dynamicQueryResult");
    }

    public static boolean isShowDocumentField(@Nullable String key) {
        return needsDocument(key);
    }

    /**
     * The query field is also shown for the two live-doc options, though isRequired makes it
     * required only for the query options.
     */
    public static boolean isShowQueryField(@Nullable String key) {
        return needsQuery(key) || needsDocument(key);
    }

    public static boolean isShowProjectSpanField(@Nullable String key) {
        return needsProjectSpan(key);
    }

    public boolean isShowDocumentField() {
        // When no option is selected the key is null, so each of the three isShow methods returns
        // false.
        String key = getSelectTestCasesBy() != null ? getSelectTestCasesBy().getId() : null;
        return isShowDocumentField(key);
    }

    public boolean isShowQueryField() {
        String key = getSelectTestCasesBy() != null ? getSelectTestCasesBy().getId() : null;
        return isShowQueryField(key);
    }

    public boolean isShowProjectSpanField() {
        String key = getSelectTestCasesBy() != null ? getSelectTestCasesBy().getId() : null;
        return isShowProjectSpanField(key);
    }

    public JSEnumOption getSelectTestCasesBy() {
        return ((JSEnumOption) (getValue(KEY_SELECT_TEST_CASES_BY)));
    }

    public boolean isRichPage() {
        return isRichPage;
    }

    public void setRichPage(boolean isPage) {
        isRichPage = isPage;
    }

    @Override
    public boolean isRequired(String key) {
        // Only the document and query keys depend on the selected option; every other key is
        // decided by the base class.
        String selectedOption = getSelectTestCasesBy() != null ? getSelectTestCasesBy().getId() : null;
        if (KEY_DOCUMENT.equals(key)) {
            return needsDocument(selectedOption);
        } else if (KEY_QUERY.equals(key)) {
            return needsQuery(selectedOption);
        }
        return super.isRequired(key);
    }

    @Override
    public List getFieldIdsForRendering() {
        return getFieldIdsForRenderingStatic();
    }

    /**
     * Fills the cache once with id, title and template, then returns a new copy each time so
     * callers can change their list without touching the cache.
     */
    public static List getFieldIdsForRenderingStatic() {
        if (renderingIds == null) {
            renderingIds = new ArrayList();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_TITLE);
            renderingIds.add(KEY_TEMPLATE);
        }
        return new ArrayList(renderingIds);
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder_) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder_) {
    }

    public static String getIDFromSubteraURI(String uri) {
        return JSUIObject.getIDFromSubteraURI(uri, PROTO);
    }

    public static String getProjectIdFromSubteraURI(String uri) {
        return JSUIObject.getProjectIdFromSubteraURI(uri, PROTO);
    }

    public static String getSubteraURI(String projectId_, String id_) {
        return JSUIObject.getSubteraURI(projectId_, id_, PROTO);
    }

    /**
     * A non-null revision is appended after "%", e.g. revision "42" gives the base URI followed by
     * "%42".
     */
    public static String getSubteraURI(String projectId_, String id_, String revision) {
        String result = getSubteraURI(projectId_, id_);
        if (revision != null) {
            result += "%" + revision;
        }
        return result;
    }

    @Nullable
    public static TestRunReference getReferenceFromUri(@Nullable final String uri) {
        // A null URI gives null; otherwise project id, run id and revision are all parsed from the
        // URI, and the fourth argument is null.
        if (uri == null) {
            return null;
        }
        return new TestRunReference(getProjectIdFromSubteraURI(uri), getIDFromSubteraURI(uri), getRevisionFromSubteraURI(uri), null);
    }

    @NotNull
    public static String queryExecutedIn(int days) {
        // For days = 7 the result is "(finishedOn:[$today-7d$ TO $today$]OR (created:[$today-7d$
        // TO $today$] AND NOT HAS_VALUE:finishedOn))": runs finished in the window, or created in
        // it and not yet finished.
        String query = "finishedOn:[$today-" + days + "d$ TO $today$]";
        query += "OR (created:[$today-" + days + "d$ TO $today$] AND NOT HAS_VALUE:finishedOn)";
        return "(" + query + ")";
    }

    @NotNull
    public static String getFieldIcon(@NotNull String fieldId_) {
        // Switch on a String needs a non-null id; any unknown field id falls back to the generic
        // icon.
        switch (fieldId_) {
            case KEY_TEST_PARAMETERS:
                return "/cydevia/ria/images/fields/testRunParameters.png";
            case KEY_COMMENTS:
                return "/cydevia/ria/images/fields/comments.png";
            case KEY_ATTACHMENTS:
                return "/cydevia/ria/images/fields/attachments.png";
            default:
                return "/cydevia/ria/images/fields/generic.png";
        }
    }

    @Override
    @NotNull
    public TestRunReference getReference() {
        // Takes the project from the URI but the id from the stored id value and sets no revision,
        // unlike getReferenceFromUri.
        return new TestRunReference(getProjectIdFromSubteraURI(getUri()), getId());
    }

    @NotNull
    @Override
    protected JSWorkflowObject createInstance() {
        return new JSTestRun();
    }

    @NotNull
    public List<JSAttachment> getAttachments() {
        @SuppressWarnings("unchecked")
        List<JSAttachment> list = (List<JSAttachment>) getValue(KEY_ATTACHMENTS);
        // A missing list is created and stored in the map, so later adds to the returned list are
        // kept in the map.
        if (list == null) {
            list = new ArrayList<>();
            setValue(KEY_ATTACHMENTS, list);
        }
        return list;
    }

    public void addAttachment(@NotNull JSAttachment attachment) {
        @SuppressWarnings("unchecked")
        List<JSAttachment> list = (List<JSAttachment>) getValue(KEY_ATTACHMENTS);
        // Creates the list when missing and writes it back each time, so the map always holds the
        // list that received the attachment.
        if (list == null) {
            list = new ArrayList<JSAttachment>();
        }
        list.add(attachment);
        setValue(KEY_ATTACHMENTS, list);
    }
}
