/*
 * Client-side model of a monitored job. Field values live in the map held by the JSUIObject base
 * and are addressed by the KEY_ string constants. The render methods turn the id into a localized
 * label, title and tooltip, which JSIconLabelTooltipRenderer writes into an IHTMLBuilder. ALL_KEYS
 * sets which fields are offered for rendering, and getChildren exposes a list of nested jobs that
 * callers fill. Both clone methods start from the private no-argument constructor and copy values
 * in through base-class helpers.
 */
package com.cydevia.portal.monitor.internal.shared.jobs;

import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSJob extends JSUIObject {
    /**
     * Keys into the inherited value map. getId and setId use KEY_ID, and ALL_KEYS lists the keys
     * offered for rendering.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_CREATED_TIME = "createdTime";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_FINISH_TIME = "finishTime";
    public static final String KEY_COMPLETNESS = "completness";
    public static final String KEY_CURRENT_TASK_NAME = "currentTaskName";
    public static final String KEY_UNIT_NAME = "unitName";
    public static final String KEY_UNIT_SCOPE = "unitScope";
    public static final String KEY_DESCRIPTOR_NAME = "descriptorLabel";
    public static final String KEY_DESCRIPTOR_DESCRIPTION = "descriptorDescription";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_MESSAGE = "statusMessage";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_LOG = "log";
    public static final String KEY_CANCELABLE = "cancelable";
    public static final String KEY_NODE_ID = "nodeId";

    @Override
    public String getPrototypeName() {
        return "Job";
    }

    /**
     * Private, so within this class only the two clone methods use it. Other code must supply an
     * id and a value map through the public constructor.
     */
    private JSJob() {
        super();
    }

    public JSJob(String id, Map values) {
        super(id, values);
    }

    /**
     * Creates an empty job and lets the base class copy this job's values into it.
     */
    public Object myClone() {
        JSJob result = new JSJob();
        super.copyValuesTo(result);
        return result;
    }

    public Object cloneForRendering() {
        JSJob result = new JSJob();
        copyForRendering(result);
        return result;
    }

    public String getId() {
        return (String) this.getValue(KEY_ID);
    }

    public void setId(String id) {
        this.setValue(KEY_ID, id);
    }

    /**
     * Joins the label and the title with " - " and renders them with the tooltip. For id J1 the
     * text is the localized name label, colon and J1, then " - ", then the localized title label,
     * colon and J1.
     */
    public void renderIconIdTitle(IHTMLBuilder builder) {
        String label = getLabel();

        // getTitle builds its result by string concatenation, so it is never null and the title is
        // always appended.
        if (getTitle() != null) {
            label += " - " + getTitle();
        }
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), label, false, getTooltip(),
                getStyleForUnresolvable(), null, false, true, null);
    }

    /**
     * Same as renderIconIdTooltip except that null is passed in place of the tooltip.
     */
    public void renderIconId(IHTMLBuilder builder) {
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, null, getStyleForUnresolvable(), null, false, true, null);
    }

    public void renderIconIdTooltip(IHTMLBuilder builder) {
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), getStyleForUnresolvable(), null, false, true, null);
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * Prefixes the id with the localized name label and colon. It then passes that text, the bare
     * id and "Job" to the inherited three-argument getLabel and returns that result unchanged. A
     * null id appears in the prefix as the text null.
     */
    @Override
    public String getLabel() {
        String labelName = Localization.getString("definition.name");
        String nameColon = labelName + Localization.getString("definition.colon");
        String nameColonId = nameColon + this.getId();
        String label = this.getLabel(nameColonId, this.getId(), "Job");
        return label;
    }

    public String getTitle() {
        String titleName = Localization.getString("definition.title") + Localization.getString("definition.colon");
        return (titleName + this.getId());
    }

    /**
     * Same pattern as the label prefix but with the monitor tooltip key. For example, id J1 gives
     * the localized tooltip label, the colon, then J1.
     */
    public String getTooltip() {
        String labelName = Localization.getString("form.monitor.label.tooltip");
        String nameColon = labelName + Localization.getString("definition.colon");
        String nameColonId = nameColon + this.getId();
        return nameColonId;
    }

    /**
     * Both flags are ignored, so a job always renders as icon, id, title and tooltip.
     */
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        this.renderIconIdTitle(builder);
    }

    /**
     * Returns a fresh copy, so callers can reorder or trim it without changing the shared static
     * ALL_KEYS.
     */
    @Override
    public List getFieldIdsForRendering() {
        return new ArrayList(ALL_KEYS);
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    /**
     * Filled once by the static block below. It is a public mutable list, so changes made through
     * it show up in every later getFieldIdsForRendering call.
     */
    public static final List ALL_KEYS = new ArrayList();
    static {
        ALL_KEYS.add(KEY_ID);
        ALL_KEYS.add(KEY_CREATED_TIME);
        ALL_KEYS.add(KEY_START_TIME);
        ALL_KEYS.add(KEY_FINISH_TIME);
        ALL_KEYS.add(KEY_CURRENT_TASK_NAME);
        ALL_KEYS.add(KEY_UNIT_NAME);
        ALL_KEYS.add(KEY_UNIT_SCOPE);
        ALL_KEYS.add(KEY_DESCRIPTOR_NAME);
        ALL_KEYS.add(KEY_DESCRIPTOR_DESCRIPTION);
        ALL_KEYS.add(KEY_STATUS);
        ALL_KEYS.add(KEY_STATUS_MESSAGE);
        ALL_KEYS.add(KEY_DURATION);
        ALL_KEYS.add(KEY_LOG);
        ALL_KEYS.add(KEY_CANCELABLE);
        ALL_KEYS.add(KEY_NODE_ID);
    }
    
    public IScope scope;
    /**
     * getChildren hands out this live list, so jobs added through it become children of this job.
     */
    protected ArrayList<JSJob> children = new ArrayList<JSJob>();

    public List<JSJob> getChildren() {
        return children;
    }
    
    /**
     * Appends the id as the jobId query parameter of the job report path. For example, id 42
     * yields that path followed by ?jobId=42.
     */
    public static String getJobLogUrl(String jobId) {
        return "/cydevia/job-report?jobId=" + jobId;
    }
}
