/*
 * Client-side value object for a single build. Its data lives in the inherited key/value store
 * under the KEY_* names, and the methods here read that data back to form an id, a
 * "descriptor:calculation" title, a label, a tooltip and HTML written through an IHTMLBuilder. The
 * two nested classes are plain carriers: one for an error (type and message) and one for an
 * artifact (label and location path). They satisfy IJSUIValue with methods that return null or do
 * nothing. Table start and end output and the field list are left empty, and render draws only the
 * icon-and-label form.
 */
package com.cydevia.alm.builder.web.internal.shared;

import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSBuild extends JSUIObject {

    public final static String PROTO = "Build";

    /**
     * Carries one build error as a type and a message. The no-argument constructor leaves both
     * fields null, and none of its IJSUIValue methods produces a label or any HTML.
     */
    public static class BuildError implements IJSUIValue {
        public String type;
        public String message;

        public BuildError() {
        }

        public BuildError(String type, String message) {
            this.type = type;
            this.message = message;
        }

        @Override
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public String getTooltip() {
            return null;
        }

        @Override
        public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString) {
        }

        @Override
        public void renderShort(IHTMLBuilder htmlBuilder, boolean showLinkString) {
        }

        @Override
        public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString, int fontSize) {
        }

        @Override
        public void renderTableStart(IHTMLBuilder htmlBuilder) {
        }

        @Override
        public void renderTableHeaderRow(IHTMLBuilder htmlBuilder, List fields, boolean linkify) {
        }

        @Override
        public void renderTableDataRow(IHTMLBuilder htmlBuilder, List fields, boolean selected, boolean linkify) {
        }

        @Override
        public void renderTableEnd(IHTMLBuilder htmlBuilder) {
        }

        @Override
        public void ensureTableDebugId(@NotNull String tableDebugId) {

        }
    }

    /**
     * Carries one artifact as a label and a location path. Like BuildError, its getters return
     * null and its render methods write nothing, so the two public fields are its only content.
     */
    public static class BuildArtifact implements IJSUIValue {
        public String label;
        public String locationPath;

        public BuildArtifact() {
        }

        public BuildArtifact(String label, String locationPath) {
            this.label = label;
            this.locationPath = locationPath;
        }

        @Override
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public String getTooltip() {
            return null;
        }

        @Override
        public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString) {
        }

        @Override
        public void renderShort(IHTMLBuilder htmlBuilder, boolean showLinkString) {
        }

        @Override
        public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString, int fontSize) {
        }

        @Override
        public void renderTableStart(IHTMLBuilder htmlBuilder) {
        }

        @Override
        public void renderTableHeaderRow(IHTMLBuilder htmlBuilder, List fields, boolean linkify) {
        }

        @Override
        public void renderTableDataRow(IHTMLBuilder htmlBuilder, List fields, boolean selected, boolean linkify) {
        }

        @Override
        public void renderTableEnd(IHTMLBuilder htmlBuilder) {
        }

        @Override
        public void ensureTableDebugId(@NotNull String tableDebugId) {

        }
    }

    /**
     * Names of the entries in the inherited value map; getId, getTitle and the constructor read
     * and write build data only through these keys.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_BUILD_ARTIFACT = "buildArtifact";

    public static final String KEY_BUILD_DESCRIPTOR_NAME = "buildDescriptorName";
    public static final String KEY_CALCULATION_DESCRIPTOR_NAME = "calculationDescriptorName";
    public static final String KEY_BUILD_TAG = "buildTag";
    public static final String KEY_LOCAL_DEPLOYMENT_SPACE_NAME = "localDeploymentSpaceName";
    public static final String KEY_BUILD_STAMP = "buildStamp";
    public static final String KEY_BIR_LOCATION = "birLocation";

    public static final String KEY_CREATION_TIME = "creationTime";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_FINISH_TIME = "finishTime";

    public static final String KEY_BUILD_STATUS = "buildStatus";
    public static final String KEY_REPORT_LOCATION = "reportLocation";
    public static final String KEY_LOG_FILES = "logFiles";

    public static final String KEY_WARN_COUNT = "warnCount";
    public static final String KEY_FATAL_COUNT = "fatalCount";
    public static final String KEY_ERROR_COUNT = "errorCount";

    public static final String KEY_DEPLOYED_ARTIFACTS = "deployedArtifacts";
    public static final String KEY_ERROR_EVENTS = "errorEvents";

    public static final String KEY_FULL_STATUS = "fullStatus";
    public static final String KEY_DURATION = "duration";

    public JSBuild() {
    }

    public JSBuild(String proto, Map values) {
        super(proto, values);
        setValue(KEY_ID, proto);
    }

    /**
     * Builds a fresh instance with the no-argument constructor and has the superclass copy its
     * stored values into it, so the copy has the same key/value content.
     */
    @Override
    public Object myClone() {
        JSBuild newValue = new JSBuild();
        super.copyValuesTo(newValue);
        return newValue;
    }

    public String getId() {
        return (String)getValue(KEY_ID);
    }

    /**
     * Joins the build descriptor name and the calculation descriptor name with a colon; for
     * example, "release" and "nightly" give "release:nightly". By Java string concatenation, a
     * missing value appears as "null".
     */
    public String getTitle() {
        return (String)getValue(KEY_BUILD_DESCRIPTOR_NAME) + ':' + (String)getValue(KEY_CALCULATION_DESCRIPTOR_NAME);
    }

    /**
     * Writes a span styled by getStyleForUnresolvable, containing the type icon and the text "id -
     * title". For id "B-17" and the title above, the text reads "B-17 - release:nightly".
     */
    public void renderIconIdTitle(IHTMLBuilder htmlBuilder) {
        htmlBuilder.appendElementStart("span", "", getStyleForUnresolvable(), null);
        htmlBuilder.appendImage(getTypeIconUrl(), "", "vertical-align:middle", null);
        htmlBuilder.appendText(getId() + " - " + getTitle());
        htmlBuilder.appendElementEnd("span");
    }

    /**
     * Returns null here, so getIconUrl and both icon renderers get no icon URL unless a subclass
     * overrides this method.
     */
    protected String getTypeIconUrl() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return getTypeIconUrl();
    }

    /**
     * Hands the icon URL, label, tooltip and unresolvable style to the shared icon/label renderer.
     * The tooltip is the descriptor title, so hovering the label shows "descriptor:calculation".
     */
    public void renderIconId(IHTMLBuilder htmlBuilder) {
        JSIconLabelTooltipRenderer.render(htmlBuilder, getTypeIconUrl(), getLabel(), false, getTooltip(), getStyleForUnresolvable(), null, false, true, null);
    }

    /**
     * Delegates to the inherited three-argument getLabel, passing null first, then the build id,
     * then the localized "form.workitem.label.build" text.
     */
    @Override
    public String getLabel() {
        return getLabel(null, getId(), Localization.getString("form.workitem.label.build"));
    }

    @Override
    public String getTooltip() {
        return getTitle();
    }

    /**
     * Ignores showIcon and showLinkString and always draws the icon-and-label form.
     */
    @Override
    public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString) {
        renderIconId(htmlBuilder);
    }

    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public void renderTableStart(IHTMLBuilder htmlBuilder) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder htmlBuilder) {
    }

}
