/*
 * Renders an HTML table comparing two feature selections, each a map from a work item URI to
 * "included" or "excluded". Entries present with the same value in both selections are dropped
 * first, so only changes are shown. The table has a row for the after selection, a row for the
 * before selection and a total row. A count links to a tracker table query listing those work
 * items by id, and a single item is shown as its own link with its type icon.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeatureSelectionHistoryRenderer {

    /**
     * Either selection may be null; it then counts as an empty map of links.
     */
    private final JSFeatureSelection before;
    private final JSFeatureSelection after;

    /**
     * Looked up once from the platform when the renderer is built, and used to load work items
     * shown one at a time.
     */
    @NotNull
    private final IDataService dataService;

    public FeatureSelectionHistoryRenderer(@Nullable JSFeatureSelection before, @Nullable JSFeatureSelection after) {
        this.before = before;
        this.after = after;
        dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    public void renderFeatureSelectionHistory(@NotNull IHTMLBuilder builder) {
        Map<String, String> beforeLinks = new HashMap<String, String>();
        Map<String, String> afterLinks = new HashMap<String, String>();
        if (before != null) {
            beforeLinks = before.getLinks();
        }
        if (after != null) {
            afterLinks = after.getLinks();
        }

        // Runs before any row is rendered, so the rows and the total only count the differing
        // entries; it removes entries through the key sets of the maps that getLinks returned.
        removeCommon(beforeLinks, afterLinks);

        builder.appendElementStart("table", null, null, null);

        renderFeatureSelectionHistoryLine(builder, afterLinks, Localization.getString("variants.selected.label")); //$NON-NLS-1$
        renderFeatureSelectionHistoryLine(builder, beforeLinks, Localization.getString("variants.unselected.label")); //$NON-NLS-1$
        renderTotalPart(builder, afterLinks.keySet(), beforeLinks.keySet());
        builder.appendElementEnd("table");
    }

    /**
     * The two key sets are concatenated into a list without removing duplicates; the count shown
     * is the list size.
     */
    private void renderTotalPart(IHTMLBuilder builder, Set<String> beforeLinks, Set<String> afterLinks) {
        List<String> allLinks = new ArrayList<String>(beforeLinks);
        allLinks.addAll(afterLinks);
        startNewTableElement(builder);
        builder.appendText(Localization.getString("definition.total")); //$NON-NLS-1$
        builder.appendElementEnd("td");
        startNewTableElement(builder);
        renderFeatureSelectionTotal(builder, allLinks, Localization.getString("variants.features.label")); //$NON-NLS-1$                

        builder.appendElementEnd("td");
    }

    private void renderFeatureSelectionHistoryLine(@NotNull IHTMLBuilder builder, @NotNull Map<String, String> links, @NotNull String selectedLabel) {
        List<String> excluded = new ArrayList<String>();
        List<String> included = new ArrayList<String>();
        // Values other than "included" and "excluded" are ignored in both the count and the
        // summary.
        for (String key : links.keySet()) {
            if ("included".equals(links.get(key))) {
                included.add(key);
            }
            else if ("excluded".equals(links.get(key))) {
                excluded.add(key);
            }
        }
        List<String> allLinks = new ArrayList<String>(included);
        allLinks.addAll(excluded);
        builder.appendElementStart("tr", null, null, null);
        renderSelectedFeaturesPart(builder, selectedLabel, allLinks);
        // The summary is written into the count cell that renderSelectedFeaturesPart left open, so
        // that cell is closed here only when it is non-empty. For example, {A:included,
        // B:included, C:excluded} gives "3 features (2 included, C-link excluded)".
        if (!allLinks.isEmpty()) {
            builder.appendText(" ("); //$NON-NLS-1$
            // The ", " separator is added only when excluded items follow, so with no exclusions
            // the text ends without a trailing comma.
            renderFeatureSelectionSummary(builder, included, Localization.getString("variants.included.label") + (excluded.size() > 0 ? ", " : "")); //$NON-NLS-1$ //$NON-NLS-2$                            
            renderFeatureSelectionSummary(builder, excluded, Localization.getString("variants.excluded.label")); //$NON-NLS-1$                            
            builder.appendText(")"); //$NON-NLS-1$
            builder.appendElementEnd("td");
        }
        builder.appendElementEnd("tr");
    }

    private void renderSelectedFeaturesPart(@NotNull IHTMLBuilder builder, @NotNull String selectedLabel, @NotNull List<String> allLinks) {
        startNewTableElement(builder);
        builder.appendText(selectedLabel);
        builder.appendElementEnd("td");
        startNewTableElement(builder);
        if (!allLinks.isEmpty()) {
            // the open cell is closed by the caller after the summary
            renderFeatureSelectionTotal(builder, allLinks, Localization.getString("variants.features.label")); //$NON-NLS-1$                
        } else {
            builder.appendText("0 " + Localization.getString("variants.features.label")); //$NON-NLS-1$
            builder.appendElementEnd("td");
        }
    }

    // Removes the links that both maps contain with the same value.
    private void removeCommon(@NotNull Map<String, String> before, @NotNull Map<String, String> after) {
        // Keys in both maps whose values differ are kept in both maps. For example, before
        // {A:included, B:included} and after {A:included, B:excluded} leaves only B in each map.
        Set<String> common = new HashSet<String>(before.keySet());
        common.retainAll(after.keySet());
        Set<String> diffValue = new HashSet<String>();
        for (String key : common) {
            if (!before.get(key).equals(after.get(key))) {
                diffValue.add(key);
            }
        }
        common.removeAll(diffValue);
        before.keySet().removeAll(common);
        after.keySet().removeAll(common);
    }

    private void renderFeatureSelectionSummary(@NotNull IHTMLBuilder builder, @NotNull List<String> collected, @NotNull String message) {
        // An empty list renders nothing, one item renders as a direct link to that work item, and
        // more than one renders as a linked count.
        if (collected.size() == 1) {
            String uri = collected.get(0);
            renderSingleItem(builder, uri, message);
        } else if (collected.size() > 1) {
            renderFeatureSelectionTotal(builder, collected, message);
        }
    }

    private void renderSingleItem(@NotNull IHTMLBuilder builder, String featureURI, @NotNull String message) {
        IWorkItem feature = dataService.getInstance(SubterraURI.fromString(featureURI));
        String iconURL = null;
        ITypeOpt featureType;
        // The icon is only shown when the work item has a type whose "iconURL" property is set.
        if ((featureType = feature.getType()) != null) {
            iconURL = (String) featureType.getProperty("iconURL"); //$NON-NLS-1$
        }
        // The link is a hash into the portal for the work item's project and id, and it opens in a
        // new window.
        String link = "#" + PortalService.getPortal().createWorkItemUrlHash(JSWorkItem.getProjectIdFromSubteraURI(featureURI), feature.getId(), null);
        builder.appendHyperlinkStart(link, "_blank", null, null);
        if (iconURL != null) {
            builder.appendImage(iconURL, null, "vertical-align:text-bottom; border:none;", null); //$NON-NLS-1$
        }
        builder.appendText(feature.getId() + " - " + feature.getTitle()); //$NON-NLS-1$

        builder.appendElementEnd("a");
        builder.appendText(" " + message); //$NON-NLS-1$
    }

    private void renderFeatureSelectionTotal(@NotNull IHTMLBuilder builder, @NotNull List<String> collected, @NotNull String message) {
        if (!collected.isEmpty()) {
            // The tracker table link uses the project of the first URI only, and the query is
            // built from a set, so any repeated URI appears once in the query.
            String projectId = JSWorkItem.getProjectIdFromSubteraURI(collected.get(0));
            EasyURL link = PortalService.getPortal().createTrackerTableUrl(projectId, null, getQuery(new HashSet<String>(collected)), null, null);
            builder.appendHyperlinkStart(link, "_blank", null, null, null);
            builder.appendText(String.valueOf(collected.size()));
            builder.appendElementEnd("a");
            builder.appendText(message);
        }
    }

    @Nullable
    private String getQuery(@Nullable Set<String> uris) {
        // Returns null for no URIs; otherwise returns space-separated terms, for example two work
        // items give id:"X1" id:"X2", in the set's iteration order.
        if (uris == null || uris.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String uri : uris) {
            if (builder.length() != 0) {
                builder.append(" ");
            }
            String id = (JSWorkItem.getRevisionObjectIDFromSubterraURI(uri)).getId();
            builder.append("id:\"" + id + "\"");
        }
        return builder.toString();
    }

    private void startNewTableElement(@NotNull IHTMLBuilder builder) {
        // Every cell this renderer opens goes through here, so all cells share the same right
        // padding.
        builder.appendElementStart("td", null, "padding-right:10px", null);
    }
}
