/*
 * Client-side plan that stores its fields in the inherited key/value map under the KEY_ constants
 * and may also wrap a SharedPlanItem. When that item is present and the builder supports the new
 * builder API, rendering goes through the item's HTML fragment methods. Otherwise it falls back to
 * label-based rendering, with URLs built from the object's URI. That URI encodes project, id and
 * an optional revision. Static helpers parse it by delegating to JSUIObject with the "Plan"
 * prototype, and getReference turns it into a PlanReference.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.ShouldBeRenderedInJComboBox;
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

public class JSPlan extends JSUIListObject implements ShouldBeRenderedInJComboBox, HasReference<PlanReference>
{
    public static final String KEY_ID = "id";
    public static final String KEY_PROJECT = "project";
    public static final String PROTO = "Plan";

    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";

    public static final String KEY_RECORDS = "records";

    public static final String KEY_PARENT = "parent";

    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_DUE_DATE = "dueDate";

    public static final String KEY_STATUS = "status";
    public static final String KEY_STARTED_ON = "startedOn";
    public static final String KEY_FINISHED_ON = "finishedOn";

    public static final String KEY_ALLOWED_TYPES = "allowedTypes";
    public static final String KEY_PRIORITIZATION_FIELD = "prioritizationField";
    public static final String KEY_CALCULATION_TYPE = "calculationType";

    public static final String KEY_ESTIMATION_FIELD = "estimationField";
    public static final String KEY_DEFAULT_ESTIMATE = "defaultEstimate";

    public static final String KEY_CAPACITY = "capacity";
    public static final String KEY_PREVIOUS_TIME_SPENT = "previousTimeSpent";

    public static final String KEY_IS_TEMPLATE = "isTemplate";
    public static final String KEY_TEMPLATE = "template";
    public static final String KEY_USE_REPORT_FROM_TEMPLATE = "useReportFromTemplate";

    public static final String KEY_SORT_ORDER = "sortOrder";
    public static final String KEY_COLOR = "color";

    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CREATED = "created";
    public static final String KEY_UPDATED = "updated";

    public static final String KEY_TOTAL_WORK = "_totalWork";
    public static final String KEY_DONE_WORK = "_doneWork";
    public static final String KEY_REMAINING_WORK = "_remainingWork";
    public static final String KEY_PROGRESS = "_progress";

    /**
     * Lists the four computed work and progress keys; the list is wrapped as unmodifiable so no
     * caller can change this shared constant.
     */
    public static final List<String> CALCULATED_FIELD_IDS = Collections.unmodifiableList(Arrays.asList(KEY_PROGRESS, KEY_TOTAL_WORK, KEY_REMAINING_WORK, KEY_DONE_WORK));

    public static final String KEY_PROJECT_SPAN = "projectSpan";

    /**
     * Cache of the rendering keys, shared by all instances and built on the first call to
     * getFieldIdsForRenderingStatic.
     */
    private static ArrayList renderingIds;

    /**
     * Optional shared model item; when it is non-null, it supplies the label and the rich
     * rendering paths.
     */
    private SharedPlanItem planItem;

    /**
     * Public flag that myClone copies but cloneForRendering does not.
     */
    public boolean isRichPagePlan;

    @Override
    public String getPrototypeName()
    {
        return PROTO;
    }

    private JSPlan()
    {
        this(null);
    }

    public JSPlan(@Nullable SharedPlanItem planItem)
    {
        this.planItem = planItem;
    }

    /**
     * The map-backed constructor leaves planItem null, so such instances render only through the
     * label fallback paths.
     */
    public JSPlan(String uri, Map values)
    {
        super(uri, values);
    }

    public Object myClone()
    {
        // The clone reuses the same SharedPlanItem reference and receives the map values through
        // copyValuesTo. isRichPagePlan is copied by hand because it is a field rather than a map
        // value.
        JSPlan result = new JSPlan(planItem);
        copyValuesTo(result);

        result.isRichPagePlan = isRichPagePlan;

        return result;
    }

    public String getId()
    {
        return (String)getValue(KEY_ID);
    }

    public void setId(String id)
    {
        setValue(KEY_ID, id);
    }

    public JSPlan getTemplate()
    {
        JSPlan result = (JSPlan)getValue(KEY_TEMPLATE);
        return result;
    }

    public boolean isTemplate()
    {
        Object value = getValue(KEY_IS_TEMPLATE);
        // A missing value counts as not a template. A stored value must be a Boolean, or the cast
        // fails.
        return value == null ? false : (Boolean)value;
    }

    public JSProject getProject()
    {
        return (JSProject)getValue(KEY_PROJECT);
    }

    public JSDate getStartDate()
    {
        // Dates may be stored either as JSDate or as java.util.Date; asDate converts both to
        // JSDate.
        return asDate(getValue(KEY_START_DATE));
    }

    public JSDate getDueDate()
    {
        return asDate(getValue(KEY_DUE_DATE));
    }

    public JSDate getFinishedOn()
    {
        return asDate(getValue(KEY_FINISHED_ON));
    }

    public JSDate getUpdated()
    {
        return JSPlan.asDate(getValue(KEY_UPDATED));
    }

    /**
     * Returns a JSDate unchanged and wraps a Date in a new JSDate. Null or any other type yields
     * null, so an unexpected value type reads as no date instead of throwing.
     */
    private static JSDate asDate(Object value)
    {
        if (value instanceof JSDate)
        {
            return (JSDate)value;
        }
        else if (value instanceof Date)
        {
            return new JSDate((Date)value);
        }
        return null;
    }

    public JSEnumOption getStatus()
    {
        return (JSEnumOption)getValue(KEY_STATUS);
    }

    @Override
    public String getIconUrl()
    {
        return "/cydevia/ria/images/topicIconsSmall/plans.png";
    }

    public EasyURL getUrlWithoutRevision()
    {
        // Needs the project value to be present, because its id is read directly from the
        // JSProject.
        return PortalService.getPortal().createPlanUrl(getProject().getId(), getId(), null);
    }

    @Override
    public String getLabel()
    {
        // Prefers the shared item's label. Otherwise the inherited helper builds one from the
        // stored name, the id and the prototype name.
        if (planItem != null)
        {
            return planItem.getLabel();
        }
        else
        {
            return getLabel((String)getValue(KEY_NAME), getId(), PROTO);
        }
    }

    @Override
    public String getTooltip()
    {
        return getLabel();
    }

    /**
     * Copies only the rendering values but keeps the shared item, so the copy takes the same
     * rendering path as the original.
     */
    public Object cloneForRendering()
    {
        JSPlan result = new JSPlan(planItem);
        copyForRendering(result);
        return result;
    }

    /**
     * withTooltip is not passed on; renderImpl settles the output by itself.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip)
    {
        renderImpl(builder, withLink);
    }

    @Override
    public void renderForJComboBox(IHTMLJsBuilder builder)
    {
        // Rich path: a no-wrap span with the item's clickable icon and text, linked through a link
        // made from the item's reference and the builder's context. Otherwise it falls back to
        // render without a link.
        if (planItem != null && builder.canUseNewBuilder())
        {
            HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
            PortalLink link = planItem.getReference().createLink(builder.getContext());
            HtmlTagBuilder span = fragmentBuilder.tag().span();
            span.attributes().style("white-space:nowrap");
            planItem.renderAsClickableIconAndText(span.append(), link);
            fragmentBuilder.finished();
        }
        else
        {
            render(builder, false, true);
        }
    }

    /**
     * With a shared item and a builder that supports the new API, this writes an HTML fragment,
     * either a link or a plain span. Otherwise it renders label and tooltip through
     * JSIconLabelTooltipRenderer, passing no icon URL.
     */
    private void renderImpl(IHTMLBuilder builder, boolean withLink)
    {
        if (planItem != null && builder.canUseNewBuilder())
        {
            HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
            if (withLink)
            {
                HtmlTagBuilder a = fragmentBuilder.tag().a();
                a.attributes().style("white-space:nowrap;");
                PortalLink link = planItem.getReference().createLink(fragmentBuilder.context());
                // target "_blank" makes the link open in a new browser window or tab.
                a.attributes().target("_blank").href(link);
                planItem.render((a).append());
            }
            else
            {
                HtmlTagBuilder span = fragmentBuilder.tag().span();
                span.attributes().style("white-space:nowrap;");
                planItem.render(span.append());
            }
            // Closes the fragment opened by appendFragment; both branches above reach this call.
            fragmentBuilder.finished();
        }
        else
        {
            String url = null;
            if (withLink)
            {
                // The fallback takes project and id from the URI rather than from stored values,
                // so it does not go through getProject().
                String projectId = getProjectIdFromSubteraURI(getUri());
                String id = getIDFromSubteraURI(getUri());
                url = PortalService.getPortal().createPlanUrl(projectId, id, null).toEncodedURL();
            }
            // Tooltip and label are the same text here, since getTooltip returns getLabel.
            JSIconLabelTooltipRenderer.render(builder, null, getLabel(), false, getTooltip(), getStyleForUnresolvable(), url, true);
        }
    }

    public void renderShort(IHTMLBuilder builder, boolean withLink)
    {
        if (planItem != null && builder.canUseNewBuilder())
        {
            PlanReference planReference = planItem.getReference();
            HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();

            HtmlTagBuilder span = fragmentBuilder.tag().span();
            // The click handler stops the event from bubbling to outer handlers, then calls
            // selectInPlanningSidebar with the plan's path. The path is escaped for use inside the
            // quoted attribute.
            String onClick = "event.cancelBubble = true; if (event.stopPropagation) {event.stopPropagation();} selectInPlanningSidebar('" + HTMLBuilder.escapeForAttribute2(planReference.toPath()) + "');return true;";
            span.attributes().onClick(onClick).className("cydevia-PlanInTable");
            planItem.render(span.append(), FontIcon.Size.Small, 20, false);

            fragmentBuilder.finished();
        }
        else
        {
            // Without a shared item or support for the new builder, the inherited short rendering
            // is used.
            super.renderShort(builder, withLink);
        }
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style)
    {
        // Style value 4 selects the short form; every other value renders in full. targetBlank is
        // not used.
        if (style == 4)
        {
            renderShort(builder, withLink);
        }
        else
        {
            renderImpl(builder, withLink);
        }
    }

    /**
     * Builds a portal link from the project and id parsed out of the URI; a revision in the URI is
     * not passed to the link.
     */
    public PortalLink getLink(UiContext uiContext)
    {
        String projectId = getProjectIdFromSubteraURI(getUri());
        String id = getIDFromSubteraURI(getUri());
        return uiContext.createPortalLink().project(projectId).plan(id);
    }

    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap)
    {
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap)
    {
    }

    public boolean isModified()
    {
        return false;
    }

    public List getFieldIdsForRendering()
    {
        return getFieldIdsForRenderingStatic();
    }

    /**
     * Returns a fresh copy each time, namely ["id", "project", "template"], so a caller can change
     * its list without touching the shared cache.
     */
    public static List getFieldIdsForRenderingStatic()
    {
        if (renderingIds == null)
        {
            renderingIds = new ArrayList();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_PROJECT);
            renderingIds.add(KEY_TEMPLATE);
        }
        return new ArrayList(renderingIds);
    }

    public void renderTableEnd(IHTMLBuilder builder)
    {
    }

    public void renderTableStart(IHTMLBuilder builder)
    {
    }

    public static String getIDFromSubteraURI(String uri)
    {
        return JSUIObject.getIDFromSubteraURI(uri, PROTO);
    }

    public static String getProjectIdFromSubteraURI(String uri)
    {
        return JSUIObject.getProjectIdFromSubteraURI(uri, PROTO);
    }

    public static String getSubteraURI(String project, String id)
    {
        return JSUIObject.getSubteraURI(project, id, PROTO);
    }

    /**
     * Example: base URI U with revision "42" becomes U + "%42"; a null revision leaves U
     * unchanged.
     */
    public static String getSubteraURI(String project, String id, String revision)
    {
        String result = getSubteraURI(project, id);
        if (revision != null)
        {
            result = result + "%" + revision;
        }
        return result;
    }

    @Nullable
    public SharedPlanItem getSharedItem()
    {
        return planItem;
    }

    @NotNull
    public static String getSubterraURI(@NotNull PlanReference reference)
    {
        // Passes on the reference's requested revision, so a reference without one maps to the
        // plain URI.
        return getSubteraURI(reference.projectId(), reference.id(), reference.requestedRevision());
    }

    @Nullable
    public static PlanReference getReferenceFromUri(@Nullable String uri)
    {
        if (uri == null)
        {
            return null;
        }
        // Project, id and revision are each parsed from the same URI; the last constructor
        // argument is passed as null.
        return new PlanReference(getProjectIdFromSubteraURI(uri), getIDFromSubteraURI(uri), getRevisionFromSubteraURI(uri), null);
    }

    @NotNull
    @Override
    public PlanReference getReference()
    {
        // getReferenceFromUri returns null only for a null URI, so this depends on the plan having
        // a URI.
        return ObjectUtils.notNull(getReferenceFromUri(getUri()));
    }
}
