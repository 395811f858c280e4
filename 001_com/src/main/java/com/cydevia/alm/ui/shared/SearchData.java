/*
 * Carries one search request and its results as public GWT-serializable fields. The request part
 * is the query, sort, scope and space, with project name and type alongside. There are paired
 * boolean flags for each of seven result kinds, followed by the result lists and maps. Equality
 * looks only at part of the request, so instances with different results for the same search
 * compare equal.
 */
package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.IJSAttachmentContainer;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSRichPage;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.Nullable;

public class SearchData implements IsSerializable {
    public IScope scope;
    public String spaceId;
    public String query;
    public String sort;
    public String projectName;

    /**
     * Two flags for each of seven result kinds, showMore... here and more... below; equals ignores
     * all of them.
     */
    public boolean showMoreModuleWorkItems;
    public boolean showMoreWikiPages;
    public boolean showMoreWorkItems;
    public boolean showMoreTestRuns;
    public boolean showMoreAttachments;
    public boolean showMoreRichPages;
    public boolean showMorePlans;

    public boolean moreModuleWorkItems;
    public boolean moreWikiPages;
    public boolean moreWorkItems;
    public boolean moreTestRuns;
    public boolean moreAttachments;
    public boolean moreRichPages;
    public boolean morePlans;
    public boolean everywhere;

    /**
     * LinkedHashMap keeps insertion order, so iteration yields entries in the order they were put
     * in.
     */
    public LinkedHashMap<String, ArrayList<JSWorkItem>> moduleWorkItems;
    public LinkedHashMap<String, WikiIndexDataNode> modules;
    public ArrayList<WikiIndexDataNode> wikiPages;
    public ArrayList<JSWorkItem> workItems;
    public ArrayList<JSTestRun> testRuns;
    public ArrayList<IJSAttachmentContainer> attachmentContainers;
    public ArrayList<JSRichPage> richPages;
    public ArrayList<JSPlan> plans;
    public int attachmentsCount;

    public String type;
    @Nullable
    public String spaceTitle;

    /**
     * @see Object#equals(Object)
     * 
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        SearchData sd = (SearchData) obj;
        // Compares scope, query, sort and spaceId through JSSharedUtil.areEqual. projectName,
        // type, spaceTitle, the flags and the results take no part.
        if (!JSSharedUtil.areEqual(scope, sd.scope)) {
            return false;
        }

        if (!JSSharedUtil.areEqual(query, sd.query)) {
            return false;
        }

        if (!JSSharedUtil.areEqual(sort, sd.sort)) {
            return false;
        }

        if (!JSSharedUtil.areEqual(spaceId, sd.spaceId)) {
            return false;
        }

        return true;
    }

    /**
     * Falls back to spaceId only when spaceTitle is null, so an empty title is still returned as
     * it is.
     */
    public String getSpaceTitleOrName() {
        if (spaceTitle != null) {
            return spaceTitle;
        }
        return spaceId;
    }

}
