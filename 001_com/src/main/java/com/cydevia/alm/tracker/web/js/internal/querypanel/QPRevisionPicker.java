/*
 * Query panel for choosing revisions that shows three components in one row, separated by "and"
 * and "in" labels, followed by a search button. constructQuery asks each component in turn for its
 * query parts, appends a repository clause and joins everything with " AND ". The all flag is
 * passed to the revision-by and author components; setUserId and setRepoId store values that later
 * queries use.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QPRevisionPicker extends AbstractQueryPanel {

    protected QPComponentRevByCydevia revByCydevia;
    protected QPComponentRevFilter filter;
    protected QPComponentRevAutor author;

    private String repoId;

    public QPRevisionPicker(final boolean all) {
        // Each component is registered as a child so it becomes part of this panel's widget tree.
        super(false);

        revByCydevia = new QPComponentRevByCydevia(all);
        registerChild(revByCydevia);

        filter = new QPComponentRevFilter();
        registerChild(filter);

        author = new QPComponentRevAutor(all);
        registerChild(author);
    }

    @Override
    protected String getHelpContextId() {
        return "revision_picker";
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, null);
        renderWISearchComponents(builder);
        renderContainerEnd(builder);
    }

    protected void renderWISearchComponents(IHTMLJsBuilder builder) {
        renderQPComponent(builder, revByCydevia);
        renderTextCell(builder, Localization.getString("form.query.and"));
        renderQPComponent(builder, filter);
        renderTextCell(builder, Localization.getString("form.query.in"));
        renderQPComponent(builder, author);
        renderSearchButton(builder);
        renderFreeCell(builder);
    }

    public String constructQuery() {
        List<String> parts = new ArrayList<String>();

        revByCydevia.addQueryParts(parts);
        filter.addQueryParts(parts);
        author.addQueryParts(parts);
        // With repoId "r1" the clause is repositoryName:"r1"; with no repository set it is
        // repositoryName:default. If the components add nothing, the query is that clause alone.
        if (repoId != null) {
            parts.add("repositoryName:\"" + repoId + "\"");
        } else {
            parts.add("repositoryName:default");
        }

        return JSSharedUtil.join(parts, " AND ");
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns null rather than an empty map.
        return null;
    }

    public void setUserId(String id) {
        author.setUserId(id);
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

}
