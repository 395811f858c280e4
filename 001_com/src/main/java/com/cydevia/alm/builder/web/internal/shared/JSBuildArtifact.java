/*
 * Client-side value object for a build artifact. It holds the artifact's coordinates, resources
 * and dependencies in the inherited key/value store under the string keys below. Its label falls
 * back to the inherited uri when no label value is set, and the tooltip repeats that label. It
 * renders in two ways: as an icon followed by the label text, or, through render, as a span that
 * shows the label and also carries it in a title attribute.
 */
package com.cydevia.alm.builder.web.internal.shared;

import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class JSBuildArtifact extends JSUIObject {

    public final static String PROTO = "BuildArtifact";

    public static final String GROUP_ID = "groupId";
    public static final String ARTIFACT_ID = "artifactId";
    public static final String REPOSITORY_TAG = "repositoryTag";
    public static final String TYPE = "type";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    public static final String CONTAINED_ARTIFACTS = "containedArtifacts";

    public static final String GROUP_ENTITY = "groupEntity";
    public static final String BASE_LOCATION = "baseLocation";
    public static final String RESOURCES = "resources";
    public static final String AGGREGATION_RESOURCES = "aggregationResources";
    public static final String BUILD_DEPENDENCIES = "buildDependencies";

    public static final String TYPE_SPECIFIC_DATA = "typeSpecificData";
    public static final String TYPE_SPECIFIC_DATA_KEY = "key";
    public static final String TYPE_SPECIFIC_DATA_VALUE = "value";

    /**
     * Keys in the order artifactId, groupId, label. The static block fills the list once, at class
     * initialisation.
     */
    public final static List RENDER_KEYS = new ArrayList();
    static {
        RENDER_KEYS.add(ARTIFACT_ID);
        RENDER_KEYS.add(GROUP_ID);
        RENDER_KEYS.add(LABEL);
    }

    public ArrayList<String> buildDescriptors;
    public LinkedHashSet<String> calculationDescriptors;

    public JSBuildArtifact() {
    }

    public JSBuildArtifact(String proto, Map values) {
        super(proto, values);
    }

    @Override
    public Object myClone() {
        JSBuildArtifact newValue = new JSBuildArtifact();
        super.copyValuesTo(newValue);
        return newValue;
    }

    protected String getTypeIconUrl() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return getTypeIconUrl();
    }

    /**
     * Prefers the stored label and otherwise returns the inherited uri. An artifact with no
     * "label" value is therefore named by its uri, and by null when that is null too.
     */
    @Override
    public String getLabel() {
        if (getValue(LABEL) != null) {
            return (String)getValue(LABEL);
        } else {
            return uri;
        }
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    public boolean isUIValue() {
        return true;
    }

    /**
     * Unlike renderIconId, this variant includes the type icon and has no title attribute.
     */
    public void renderIconIdTitle(IHTMLBuilder htmlBuilder) {
        htmlBuilder.appendElementStart("span", "", "", null);
        htmlBuilder.appendImage(getTypeIconUrl(), "", "vertical-align:middle", null);
        htmlBuilder.appendText(getLabel());
        htmlBuilder.appendElementEnd("span");
    }

    /**
     * String.valueOf turns a null label into the text "null" before escaping, so the replace calls
     * never run on null.
     */
    public void renderIconId(IHTMLBuilder htmlBuilder) {
        // the label goes into a raw attribute string, so it is escaped here
        String title = String.valueOf(getLabel()).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        htmlBuilder.appendElementStart("span", "", "", "title=\"" + title + "\"");
        htmlBuilder.appendText(getLabel());
        htmlBuilder.appendElementEnd("span");
    }

    /**
     * Both flags are ignored; every call writes the titled span from renderIconId.
     */
    @Override
    public void render(IHTMLBuilder htmlBuilder, boolean showIcon, boolean showLinkString) {
        renderIconId(htmlBuilder);
    }

    @Override
    public void renderTableStart(IHTMLBuilder htmlBuilder) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder htmlBuilder) {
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

}
