/*
 * Client-side model of a scheduled job. The typed setters write worker name, job name, scope and
 * cron expression into the inherited value map as StringWrapper objects, while the id goes through
 * setValue. Rendering builds a localized label, title and tooltip from the id and passes them to
 * JSIconLabelTooltipRenderer. ALL_KEYS decides which fields are offered for rendering, and
 * isModified reports false whatever has been set.
 */
package com.cydevia.portal.monitor.internal.shared.jobs;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSJobSchedule extends JSUIListObject {
    public static final String KEY_ID = "id";
    public static final String KEY_CRON_EXPR = "cronExpression";
    public static final String KEY_DISABLED = "disabled";
    public static final String KEY_NAME = "name";
    public static final String KEY_LABEL = "label";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_NODE = "node";
    
    /**
     * Writes straight into the values map, wrapping the text in a StringWrapper, rather than going
     * through setValue as setId does. The four typed setters below all use it.
     */
    private void setStringWrapperValue(String code, String value) {
        this.values.put(code, new JSUIObject.StringWrapper(value));
    }
    
    /**
     * The worker name is stored under KEY_NAME, while the job name below is stored under
     * KEY_LABEL.
     */
    public String getWorkerName() {
        return (String) this.getValue(KEY_NAME);
    }
    
    public void setWorkerName(String value) {
        this.setStringWrapperValue(KEY_NAME, value);
    }
    
    public String getJobName() {
        return (String) this.getValue(KEY_LABEL);
    }
    
    public void setJobName(String text) {
        this.setStringWrapperValue(KEY_LABEL, text);
    }
    
    public String getJobScope() {
        return (String) this.getValue(KEY_SCOPE);
    }
    
    public void setJobScope(String value) {
        this.setStringWrapperValue(KEY_SCOPE, value);
    }

    public String getJobCronExpression() {
        return (String) this.getValue(KEY_CRON_EXPR);
    }
    
    public void setJobCronExpression(String value) {
        this.setStringWrapperValue(KEY_CRON_EXPR, value);
    }
    
    @Override
    public String getPrototypeName() {
        return "JobSchedule";
    }

    /**
     * Public here, so schedules can also be created empty. The clone methods rely on it too.
     */
    public JSJobSchedule() {
        super();
    }

    public JSJobSchedule(String id, Map values) {
        super(id, values);
    }

    /**
     * Copies this schedule's values into a new empty schedule through the base-class helper.
     */
    public Object myClone() {
        JSJobSchedule result = new JSJobSchedule();
        super.copyValuesTo(result);
        return result;
    }

    public Object cloneForRendering() {
        JSJobSchedule result = new JSJobSchedule();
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
     * Renders the label, " - ", then the title, with the tooltip. For id S1 the text reads name
     * label, colon, S1, " - ", title label, colon, S1. getTitle concatenates strings and is never
     * null, so the check always passes.
     */
    public void renderIconIdTitle(IHTMLBuilder builder) {
        String label = getLabel();
        
        if(getTitle()!=null){
            label += " - " + getTitle();
        }
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), label, false, getTooltip(), getStyleForUnresolvable(), null, false, true, null);
    }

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
     * Builds the localized name prefix plus the id, then passes it with the bare id and "Job" to
     * the inherited three-argument getLabel.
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
        String titleName = Localization.getString("definition.title")  + Localization.getString("definition.colon");
        return (titleName + this.getId());
    }
    /**
     * Localized tooltip label, colon, then the id. A null id shows as the text null.
     */
    public String getTooltip() {
        String labelName = Localization.getString("form.monitor.label.tooltip");
        String nameColon = labelName + Localization.getString("definition.colon");
        String nameColonId = nameColon + this.getId();
        return nameColonId;
    }

    /**
     * Flags are ignored, so the output is always icon, id, title and tooltip.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        this.renderIconIdTitle(builder);
    }

    /**
     * Returns a new list each call, so edits by the caller leave ALL_KEYS untouched.
     */
    public List getFieldIdsForRendering() {
        return new ArrayList(ALL_KEYS);
    }

    public void renderTableEnd(IHTMLBuilder builder) {
    }

    public void renderTableStart(IHTMLBuilder builder) {
    }

    /**
     * Filled once by the static block. The order here is the order getFieldIdsForRendering
     * returns.
     */
    public static final List ALL_KEYS = new ArrayList();
    static {
        ALL_KEYS.add(KEY_ID);
        ALL_KEYS.add(KEY_NAME);
        ALL_KEYS.add(KEY_LABEL);
        ALL_KEYS.add(KEY_SCOPE);
        ALL_KEYS.add(KEY_CRON_EXPR);
        ALL_KEYS.add(KEY_DISABLED);
    }

    public IScope scope;
    /**
     * getChildren returns this live list, so additions made through it attach to this schedule.
     */
    protected ArrayList<JSJobSchedule> children = new ArrayList<JSJobSchedule>();

    public List<JSJobSchedule> getChildren() {
        return children;
    }

    /**
     * Always false, whatever values were set, so any check on this never sees a schedule as
     * changed.
     */
    @Override
    public boolean isModified() {
        return false;
    }
}
