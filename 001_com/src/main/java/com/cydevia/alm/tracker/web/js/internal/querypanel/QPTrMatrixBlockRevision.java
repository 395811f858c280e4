/*
 * Query block for revisions, rendered as one row of controls joined by localized words. The row
 * holds a repository combo, shown only when there is more than the default repository, an
 * own-revisions switch, a text filter, an author filter and a count. constructQuery joins the
 * parts of the first three controls and a repository clause with AND into a TrMatrixQuery flagged
 * as revisions, and takes the revision limit from the count control. getParameters and
 * setParameters map the same controls to and from the rev_* and repositoryName URL keys.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QPTrMatrixBlockRevision extends QPTrMatrixBlock {

    protected QPComponentRevByCydevia revByCydevia;
    protected QPComponentRevFilter filter;
    protected QPComponentRevAutor author;
    protected QPComponentRevCount count;
    
    /**
     * Starts empty; the constructor fills it from the repositories in the navigation context.
     */
    private JComboBox<String> repositoriesCombo = new JComboBox<String>(null, new ArrayList<JComboBox.Item<String>>(), 100, false, false);
    
    public QPTrMatrixBlockRevision() {
        registerChild(repositoriesCombo);
        List<? extends JComboBox.Item<String>> repositoriesItems = getRepositoriesItems();
        repositoriesCombo.setItems(repositoriesItems);
        
        revByCydevia = new QPComponentRevByCydevia(false);
        registerChild(revByCydevia);
        filter = new QPComponentRevFilter();
        registerChild(filter);
        author = new QPComponentRevAutor(false);
        registerChild(author);
        count = new QPComponentRevCount();
        registerChild(count);
    }

    /**
     * Each item shows the repository name and carries the repository id as data; a null name falls
     * back to the id, so id r2 with no name is listed as r2.
     */
    protected List<? extends JComboBox.Item<String>> getRepositoriesItems() {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (String repoId:getRepositories().keySet()) {
            String repoName = getRepositories().get(repoId);
            if (repoName == null) {
                repoName = repoId;
            }
            items.add(new JComboBox.ComboBoxItem<String>(repoName, repoId, 
                    null, null, repoId, null));
        }
        return items;
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, String> getRepositories() {
        Map<String, PortalSite.IContextData> contextData = NavigationControler.getInstance().getContextData();
        if (contextData != null && contextData.get("repositories") != null) {
            return ((ContextDataWrapper)contextData.get("repositories")).getRepositories();
        }
        return new LinkedHashMap<String, String>();
    }
    
    @Override
    public void render(IHTMLJsBuilder b) {
        renderBlockStart(b);
        // The combo is hidden when there are no repositories or the only one has id "default";
        // with two repositories it is shown.
        boolean isJustDefault = getRepositories().size() == 0
                || getRepositories().size() == 1 && "default".equals(getRepositories().keySet().iterator().next());
        if (!isJustDefault) {
            b.appendElementStart("td", AbstractQueryPanel.css().Cell(), null, null); //$NON-NLS-1$
            repositoriesCombo.render(b);
            b.appendElementEnd("td"); //$NON-NLS-1$
        }
        renderQPComponent(b, revByCydevia);
        renderTextCell(b, Localization.getString("form.query.and"));
        renderQPComponent(b, filter);
        renderTextCell(b, Localization.getString("form.query.in"));
        renderQPComponent(b, author);
        renderTextCell(b, Localization.getString("form.query.last"));
        renderQPComponent(b, count);
        
        renderBlockEnd(b);
    }

    @Override
    public TrMatrixQuery constructQuery(IScope scope) {
        TrMatrixQuery result = new TrMatrixQuery();

        result.revisions = true;

        List<String> parts = new ArrayList<String>();
        revByCydevia.addQueryParts(parts);
        filter.addQueryParts(parts);
        author.addQueryParts(parts);
        // The repository clause is always added; with parts A and B and repository id r2 the query
        // becomes A AND B AND repositoryName:"r2".
        parts.add("repositoryName:\"" + repositoriesCombo.getSelectedItemData() +"\"");
        
        result.query = JSSharedUtil.join(parts, " AND ");
        // The revision limit travels in its own field, separate from the query text.
        result.revisionsCount = count.getSelectedCount();

        result.scope = scope;
        
        return result;
    }
    
    @Override
    public void setUserId(String id) {
        author.setUserId(id);
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        // A null or empty map leaves all these locals null, so every control is given a null value
        // and select(null) is called on the combo.
        String revByCydeviaStr = null;
        String filterStr = null;
        String authorStr = null;
        String countStr = null;
        String repositoryName = null;
        
        if (parameters != null && parameters.size() > 0) {
            revByCydeviaStr = parameters.get("rev_by_cydevia");
            filterStr = parameters.get("rev_query");
            authorStr = parameters.get("rev_personal");
            countStr = parameters.get("rev_count");
            repositoryName = parameters.get("repositoryName");
        }
        revByCydevia.setURLHashParam(revByCydeviaStr);
        filter.setURLHashParam(filterStr);
        author.setURLHashParam(authorStr);
        count.setURLHashParam(countStr);
        repositoriesCombo.select(repositoryName);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        // Keys are left out while the switch holds no, the filter is empty or the author holds
        // created; setParameters then passes null for those missing keys.
        if (!"no".equals(revByCydevia.getURLHashParam())) {
            result.put("rev_by_cydevia", revByCydevia.getURLHashParam());
        }
        if (!"".equals(filter.getURLHashParam())) {
            result.put("rev_query", filter.getURLHashParam());
        }
        if (!"created".equals(author.getURLHashParam())) {
            result.put("rev_personal", author.getURLHashParam());
        }
        if (!"".equals("rev_count")) {
            result.put("rev_count", count.getURLHashParam());
        }
        // The repository is stored only when the combo has a value.
        if (repositoriesCombo.getValue() != null) {
            result.put("repositoryName", repositoriesCombo.getValue());
        }
        
        return result;
    }
}
