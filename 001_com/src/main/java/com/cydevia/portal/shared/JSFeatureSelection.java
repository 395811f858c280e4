/*
 * Holds the linked work items of a feature selection, keyed by linked work item URI with one link
 * type each, plus the project, definition project, variant and revision it belongs to. Included
 * and excluded sets are computed on demand by scanning the link map for an exact type string. As a
 * UI value it renders a heading text when it sits on a variant item and a localized notice
 * otherwise; label, icon, tooltip and table rendering are empty.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Value of the 'Feature Selection' UI section of a work item, holding the linked work items
 * and their link types.
 * 
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSFeatureSelection implements IJSUIValue {
 
    /**
     * Maps linked work item URI to link type; a URI added twice keeps only the last type.
     */
    private Map<String, String> links = new HashMap<String, String>();
    
    @Nullable
    private String projectId;
    @Nullable
    private String definitionProject;
    @Nullable
    private String variantId;
    
    @Nullable
    private String revisionNumber;

    /**
     * Chooses what render writes; the no-argument constructor leaves it false, so such an instance
     * shows the notice.
     */
    private boolean isOnVariantItem;

    public JSFeatureSelection() {
    }
    
    public JSFeatureSelection(@NotNull final String projectId, @Nullable final String definitionProject, @NotNull final String variantId, final boolean isOnVariantItem) {
        super();
        this.projectId = projectId;
        this.definitionProject = definitionProject;
        this.variantId = variantId;
        this.isOnVariantItem = isOnVariantItem;
    }

    public void addLink(@NotNull final String linkedWiURI, @NotNull final String linkType) {
        this.links.put(linkedWiURI, linkType);
    }
    
    @NotNull
    public Map<String, String> getLinks() {
        // Returns the live map, so changes made by the caller affect later included and excluded
        // results.
        return links;
    }
    
    @Override
    public void render(final IHTMLBuilder builder, final boolean withLink, final boolean withTooltip) {
        if (isOnVariantItem) {
            builder.appendText("Feature Selection");
        } else {
            builder.appendElementStart("div", null, "padding-top:10px", null);
            builder.appendText(Localization.getString("variants.featureSelection.cannotBeUsed"));
            builder.appendElementEnd("div");
        }
    }
    
    @NotNull
    public Set<String> getIncludedLinks() {
        return getTypeLinks("included");
    }
    
    @NotNull
    public Set<String> getExcludedLinks() {
        return getTypeLinks("excluded");
    }
    
    @NotNull
    private Set<String> getTypeLinks(@NotNull String typeId) {
        // Builds a new set on each call by checking every entry; link types other than the
        // requested one are left out, and the match is case-sensitive.
        final Set<String> result = new HashSet<String>();
        for (String key : links.keySet()) {
            if (links.get(key).equals(typeId)) {
                result.add(key);
            }
        }
        return result;
    }
    
    @Nullable
    public String getProjectId() {
        return projectId;
    }
    
    @Nullable
    public String getDefinitionProject() {
        return definitionProject;
    }
    
    public String getVariantId() {
        return variantId;
    }
    
    public String getIconUrl() {
        return null;
    }
    
    public String getTooltip() {
        return null;
    }
    
    public String getLabel() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        // Style and targetBlank are ignored; the output is the same as the three-argument render.
        render(builder, withLink, true);
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }
    
    @NotNull
    public static String getSectionIconUrl() {
        return "/cydevia/ria/images/fields/featuresBig.png";
    }
 
    @Override
    public void ensureTableDebugId(@NotNull final String debugId) {
        // no table currently
    }

    /**
     * Filled only through the setter; no constructor sets it.
     */
    @Nullable
    public String getRevisionNumber() {
        return revisionNumber;
    }
    
    public void setRevisionNumber(@Nullable String revisionNumber) {
        this.revisionNumber = revisionNumber;
    }
}
