/*
 * Shows a scope selector for the query panel whose entries depend on the IScope last passed to
 * setScope. A document or module path offers a document or module entry, then project and
 * repository. A project id offers project and repository. Otherwise the choice is project group
 * and repository, or repository alone. Each entry carries a URL hash value ("all", "project" or
 * "repository_all") and a data tag. setURLHashParam maps incoming hash values onto those values,
 * and getSelectedScope turns the selected tag back into an IScope. Entries are built only in
 * setScope.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.ComponentComboBox;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPComponentBubbleScope extends HTMLJsContainerWidget {
    /**
     * The data tags of the entries; the is…Selected checks and getSelectedScope compare the
     * selected item's data against them, not against its hash value.
     */
    private static final String MODULE = "module";
    private static final String DOCUMENT = "document";
    static final String PROJECT = "project";
    private static final String GROUP = "group";
    static final String REPOSITORY = "repository";

    private ComponentComboBox<String> combo = new ComponentComboBox<String>("BubbleScopeCombo", null, 120, false, false);
    /**
     * Context given to setScope; the private getters below report a null scope, or a null or empty
     * id, group path or DS path, as null, so callers only test for null.
     */
    private IScope scope;

    public QPComponentBubbleScope(@NotNull JComboBox.Listener listener) {
        this.combo.addListener(listener);
        registerChild(this.combo);
    }

    protected String getProjectId() {
        return (this.scope == null || this.scope.getProjectId() == null || this.scope.getProjectId().length() == 0) ? null
                : this.scope.getProjectId();
    }

    private void updateCombo() {
        this.combo.setItems(getItems());
    }

    @Override
    public Element getJDOM() {
        return this.combo.getJDOM();
    }

    /**
     * Every project_* value selects the hash value "project" and every repository_* value selects
     * "repository_all"; null, blank or unknown values select "all". For example
     * "repository_created" selects the repository entry only when a project or group is in scope,
     * because in pure repository scope that entry's value is "all".
     */
    public void setURLHashParam(@Nullable String value) {
        if (value == null || StringUtils.isEmptyTrimmed(value)) {
            combo.selectByValue("all");
        } else {
            if (isProjectScopeParam(value)) {
                // The project entry has the value "project" only when a DS path is set; otherwise
                // its value is "all" and this value matches no entry.
                combo.selectByValue(PROJECT);
            } else if (isRepositoryScopeParam(value)) {
                combo.selectByValue("repository_all");
            } else {
                combo.selectByValue("all");
            }
        }
    }

    public String getURLHashParam() {
        JComboBox.ComboBoxItem<String> selectedItem = this.combo.getSelectedItem();
        return selectedItem != null ? selectedItem.getValue() : null;
    }

    private boolean isProjectScopeParam(@NotNull String value) {
        // True when value equals any of the five project values: the ternary inverts the chain of
        // "not equal" tests.
        return !PROJECT.equals(value) && !"project_assigned".equals(value)
                && !"project_created".equals(value)
                && !"project_awaiting_approval".equals(value)
                && !"project_unassigned".equals(value) ? false : true;
    }

    private boolean isRepositoryScopeParam(@NotNull String value) {
        return !"repository_all".equals(value)
                && !"repository_assigned".equals(value)
                && !"repository_created".equals(value)
                && !"repository_awaiting_approval".equals(value)
                && !"repository_unassigned".equals(value) ? false : true;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.combo.render(builder);
    }

    /**
     * Builds entries from innermost to outermost scope. For example, a scope with project id "P"
     * and no DS path gives [in project (value "all"), in repository (value "repository_all")]. A
     * DS path gives three entries, with the document or module entry first.
     */
    protected List<JComboBox.Item<String>> getItems() {
        List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>();

        if (!isModulesDsPath() && !isLiveDocsDsPath()) {
            if (getProjectId() != null) {
                addProject(items);
                addRepoLevel(items);
            } else {
                // The project id is null here, so isRepositoryScope reduces to "no group path" (or
                // no scope at all); that case gets the repository entry alone.
                if (!isRepositoryScope()) {
                    addProjectGroupLevel(items);
                    addRepoLevel(items);
                } else {
                    addRepoLevel(items);
                }
            }
        } else {
            // The modules test runs first, so a path the portal reports as both a modules path and
            // a live docs path gets the module or document entry.
            if (isModulesDsPath()) {
                if (isDocumentDsPath()) {
                    addModule(items, Localization.getString("definition.document"), DOCUMENT);
                } else {
                    addModule(items, Localization.getString("definition.module"), MODULE);
                }
            } else if (isLiveDocsDsPath()) {
                addLiveDoc(items);
            }
            // Project and repository follow the document entry whether or not the scope has a
            // project id.
            addProject(items);
            addRepoLevel(items);
        }

        return items;
    }

    private void addModule(@NotNull List<JComboBox.Item<String>> items, String label, String id) {
        // The hash value is "all" and the data tag is the given id, so the innermost entry stands
        // for the unrestricted query while getSelectedScope can still tell module from document.
        items.add(new JComboBox.ComboBoxItem<String>(inLabel(label), "all", null, null, id, null));
    }

    private void addLiveDoc(@NotNull List<JComboBox.Item<String>> items) {
        addModule(items, Localization.getString("definition.document"), DOCUMENT);
    }

    @NotNull
    private String inLabel(@NotNull String label) {
        return Localization.getString("form.query.inWhere", new Object[] { label });
    }

    private void addProject(@NotNull List<JComboBox.Item<String>> items) {
        // With a DS path, the first entry already uses "all", so the project entry takes "project"
        // instead; without one, the project entry is first and takes "all".
        boolean scopeUnderProject = getDSPath() != null;
        items.add(new JComboBox.ComboBoxItem<String>(inLabel(Localization.getString("definition.project")), scopeUnderProject ? PROJECT : "all", null, null,
                PROJECT, null));
    }

    private boolean isRepositoryScope() {
        // By operator precedence this reads: scope is null, or both group path and project id are
        // absent.
        return this.scope == null || getProjectGroupPath() == null && getProjectId() == null ? true : false;
    }

    private String getProjectGroupPath() {
        return (this.scope == null || this.scope.getProjectGroupPath() == null || this.scope.getProjectGroupPath().length() == 0) ? null
                : this.scope.getProjectGroupPath();
    }

    private void addProjectGroupLevel(@NotNull List<JComboBox.Item<String>> items) {
        items.add(new JComboBox.ComboBoxItem<String>(inLabel(Localization.getString("form.query.projectGroup")), "all", null, null, GROUP, null));
    }

    private void addRepoLevel(@NotNull List<JComboBox.Item<String>> items) {
        // In repository scope the repository entry is the only one and takes "all"; otherwise it
        // is the outermost of several and takes "repository_all".
        items.add(new JComboBox.ComboBoxItem<String>(inLabel(Localization.getString("definition.repository")), isRepositoryScope() ? "all" : "repository_all", null,
                null, REPOSITORY, null));
    }

    /**
     * Checks run in order: a selected module or document entry with a DS path returns the stored
     * scope itself; a selected project entry returns a new ProjectScope; a group path returns its
     * ProjectGroupScope unless the repository entry is selected. For example, group "/g" with the
     * repository entry selected falls through to a ProjectGroupScope with an empty path.
     */
    public IScope getSelectedScope() {
        if (getDSPath() != null && (isModuleSelected() || isLiveDocSelected())) {
            return this.scope;
        } else if (getProjectId() != null && isProjectSelected()) {
            return new ProjectScope(getProjectId());
        } else if (getProjectGroupPath() != null && (this.combo.getSelectedItem() == null
                || !REPOSITORY.equals(this.combo.getSelectedItem().getData()))) {
            return new ProjectGroupScope(getProjectGroupPath());
        } else {
            return new ProjectGroupScope("");
        }
    }

    private boolean isLiveDocsDsPath() {
        return getDSPath() == null ? false : PortalService.getPortal().isLiveDocsPath(getDSPath());
    }

    private String getDSPath() {
        return (this.scope == null || this.scope.getDSPath() == null || this.scope.getDSPath().length() == 0) ? null
                : this.scope.getDSPath();
    }

    private boolean isModulesDsPath() {
        return getDSPath() == null ? false : PortalService.getPortal().isModulesPath(getDSPath());

    }

    private boolean isDocumentDsPath() {
        // A document, rather than a module, needs both a modules path and the portal's
        // isNewModuleScope check on the full scope.
        return isModulesDsPath() && PortalService.getPortal().isNewModuleScope(this.scope) ? true : false;
    }

    private boolean isProjectSelected() {
        if (this.combo.getSelectedItem() == null) {
            return false;
        }
        return PROJECT.equals(this.combo.getSelectedItem().getData());
    }

    private boolean isLiveDocSelected() {
        if (this.combo.getSelectedItem() == null) {
            return false;
        }
        return DOCUMENT.equals(this.combo.getSelectedItem().getData());
    }

    private boolean isModuleSelected() {
        if (this.combo.getSelectedItem() == null) {
            return false;
        }
        return MODULE.equals(this.combo.getSelectedItem().getData());
    }

    protected String getComboValue() {
        return this.combo.getValue();
    }

    /**
     * Replaces the scope and rebuilds every entry, so the entry set always reflects the latest
     * scope.
     */
    public void setScope(IScope newScope) {
        this.scope = newScope;
        updateCombo();
    }

    @Override
    public void setVisible(boolean visible) {
        this.combo.setVisible(visible);
    }
}
