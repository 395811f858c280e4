/*
 * Supplies the shared logic for picking a target project and, in document mode, a target space,
 * and for checking that a new document or module name is free there. A subclass first builds the
 * project and space rows. It then calls loadProjectsAndSpaces, which loads the projects, fills and
 * selects the project combo, loads that project's spaces and reports true or false through the
 * callback. Later project changes write the new id into the shared parameters object and, in
 * document mode, reload the spaces combo while discarding stale replies. loadAndValidateModules
 * must run only after spaces are loaded; it alerts and fails when a module with the target name
 * already exists.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.ITargetProjectAndSpace;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSSpace;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseDocumentDelegate {

    protected HTMLRPCAwareContainer rpcAwareContainer;

    /**
     * Shared target holder: project selections are written back here, so the owner of this object
     * sees the current choice.
     */
    private ITargetProjectAndSpace parameters;

    protected LazyProjects lazyProjects;
    /**
     * True selects document wording and enables the spaces combo; false means modules, with no
     * space handling.
     */
    protected boolean documentMode;

    /**
     * Project combo. Available after {@link #createProjectRow(HTMLComposite, com.cydevia.reina.web.shared.layouts.GridLayout.Data, int)}.
     */
    private JComboBox<String> projectCombo;

    protected interface CssBundle extends ClientBundle {
        @Source("ReuseModuleDetailsDelegate.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String LabelStyleClass();

        String LabelStyleNoHeight();

        String LabelStyle();

        String RevButton();

        String TextOnThePage();

        String VerticalMiddle();

        String Errors();

        String ErrorsMessage();
    }

    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public BaseDocumentDelegate(@NotNull HTMLRPCAwareContainer rpcAwareContainer, @NotNull ITargetProjectAndSpace parameters, @NotNull LazyProjects lazyProjects, boolean documentMode) {
        super();
        this.rpcAwareContainer = rpcAwareContainer;
        this.parameters = parameters;
        this.lazyProjects = lazyProjects;
        this.documentMode = documentMode;
    }

    /**
     * True only when the project combo exists and has at least one item; the loading placeholder
     * also counts as an item.
     */
    public boolean canCreateDocuments() {
        if (projectCombo != null && !projectCombo.getItems().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Picks the entity word by mode and inserts it into the "cannot create" message, then escapes
     * the result as HTML.
     */
    public String createErrorContent() {
        String entityType;
        if (documentMode) {
            entityType = Localization.getString("definition.document");
        } else {
            entityType = Localization.getString("definition.module");
        }
        return HTMLBuilder.escapeWithFormatting2(Localization.getString("security.cannotCreate", entityType));
    }

    protected void setTargetProjectId(@Nullable String projectId) {
        parameters.setTargetProjectId(projectId);
    }

    @Nullable
    protected String getTargetProjectId() {
        return parameters.getTargetProjectId();
    }

    /**
     * Chains two loads: projects first, then the spaces of whatever project became the target
     * after the combo was filled and selected.
     */
    protected void loadProjectsAndSpaces(final AsyncCallback<Boolean> callback) {
        lazyProjects.loadFromServer(new RPCSimpleCallback<List<JSProject>>(callback) {
            @Override
            public void handleSuccess(List<JSProject> loadedProjects) {
                setLoadedProjects(loadedProjects);
                loadProjectSpaces(callback);
            }
        });
    }

    /**
     * Requires createProjectRow to have run first, because registering the listener uses the
     * project combo without a null check.
     */
    protected void setLoadedProjects(@Nullable List<JSProject> projects) {
        fillProjectCombo(projects);
        setProjectComboSelection();
        registerProjectComboListener();
    }

    /**
     * With no target project, the user is alerted and the callback gets false instead of an error.
     */
    private void loadProjectSpaces(@NotNull final AsyncCallback<Boolean> callback) {
        final String targetProjectId = getTargetProjectId();
        if (targetProjectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(targetProjectId, documentMode);
            lazyProjectSpaces.loadFromServer(new RPCSimpleCallback<List<JSSpace>>(callback) {
                @Override
                public void handleSuccess(List<JSSpace> loadedSpaces) {
                    setLoadedSpaces(loadedSpaces);
                    callback.onSuccess(true);
                }
            });
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocuments.message.targetProjectNull"));
            callback.onSuccess(false);
        }
    }

    /**
     * In module mode, loaded spaces are ignored and no spaces combo is filled.
     */
    protected void setLoadedSpaces(@Nullable List<JSSpace> spaces) {
        if (documentMode) {
            fillSpacesCombo(spaces);
            setSpacesComboSelection();
        }
    }

    protected void createProjectRow(@NotNull HTMLComposite topContainer, @Nullable GridLayout.Data labelStyleLayoutData, int width) {
        projectCombo = new JComboBox<String>("", null, width, false, false);
        String text = new StringBuilder().append(Localization.getString("definition.project"))
                .append(Localization.getString("definition.colon"))
                .toString();
        topContainer.addChild(new HTMLTextWidget(text), labelStyleLayoutData);
        topContainer.addChild(projectCombo, null);
    }

    /**
     * A null list shows a single "loading" item with no data. A non-null list keeps only non-null
     * projects that allow creating work items and documents, so an empty or fully filtered list
     * leaves the combo empty. Item data is the project id, which is what select and
     * getSelectedItemData work with.
     */
    private void fillProjectCombo(@Nullable List<JSProject> projects) {
        if (projectCombo == null) {
            return;
        }

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();

        if (projects != null) {
            for (JSProject project : projects) {
                if (project != null && project.canCreateWiAndDoc()) {
                    items.add(new JComboBox.ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), null, project.getId(), null));
                }
            }
        } else {
            String text = Localization.getString("definition.loadingBig");
            items.add(new JComboBox.ComboBoxItem<String>(text, null, null, null, null, null));
        }

        projectCombo.setItems(items);
    }

    /**
     * Tries the stored target id first. If it is null or not in the combo, the first item is
     * selected and its id becomes the new target; for example, target "X" with items [A, B]
     * selects A and stores A's id. The loading placeholder has null data, so selecting it leaves
     * the target unchanged.
     */
    private void setProjectComboSelection() {
        if (projectCombo != null) {
            boolean selected = false;
            if (getTargetProjectId() != null) {
                selected = projectCombo.select(getTargetProjectId());
            }
            if (!selected && projectCombo.getItems().size() > 0) {
                projectCombo.select(0);
                if (getSelectedProjectId() != null) {
                    setTargetProjectId(getSelectedProjectId());
                }
            }
        }
    }

    @Nullable
    public String getSelectedProjectId() {
        if (projectCombo != null) {
            return projectCombo.getSelectedItemData();
        }
        return null;
    }

    private void registerProjectComboListener() {
        projectCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                projectSelectionChanged();
            }

            @Override
            public void openChanged() {
            }
        });
    }

    /**
     * Writes the new selection to the shared parameters before reloading spaces, because
     * updateSpacesCombo reads the target from there.
     */
    protected void projectSelectionChanged() {
        setTargetProjectId(getSelectedProjectId());
        if (documentMode) {
            updateSpacesCombo();
        }
    }

    /**
     * Exists only after createSpaceRow; until then, filling and selection calls on it do nothing.
     */
    private JComboBox<String> spacesCombo;

    protected void createSpaceRow(@NotNull HTMLComposite topContainer, @Nullable GridLayout.Data labelStyleLayoutData, int width) {
        spacesCombo = new JComboBox<String>("spaces", null, width, false, false);
        String text = new StringBuilder().append(Localization.getString("definition.space"))
                .append(Localization.getString("definition.colon"))
                .toString();
        topContainer.addChild(new HTMLTextWidget(text), labelStyleLayoutData);
        topContainer.addChild(spacesCombo, null);
    }

    protected void fillSpacesCombo(@Nullable List<JSSpace> spaces) {
        fillSpacesCombo(spacesCombo, spaces);
    }

    /**
     * Works like the project combo: null shows a loading item, and each non-null space becomes an
     * item whose data is its path.
     */
    protected void fillSpacesCombo(@Nullable JComboBox<String> spacesCombo, @Nullable List<JSSpace> spaces) {
        if (spacesCombo == null) {
            return;
        }

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();

        if (spaces != null) {
            for (JSSpace space : spaces) {
                if (space != null) {
                    items.add(new JComboBox.ComboBoxItem<String>(space.getLabel(), space.getPath(), null, null, space.getPath(), null));
                }
            }
        } else {
            String text = Localization.getString("definition.loadingBig");
            items.add(new JComboBox.ComboBoxItem<String>(text, null, null, null, null, null));
        }

        spacesCombo.setItems(items);
    }

    protected void setSpacesComboSelection() {
        setSpacesComboSelection(spacesCombo, parameters.getTargetSpacePath());
    }

    /**
     * Falls back to the first item when the path is null or not found, but unlike the project
     * combo it does not write that choice back.
     */
    protected static void setSpacesComboSelection(@Nullable final JComboBox<String> spacesCombo, @Nullable String targetSpacePath) {
        if (spacesCombo != null) {
            boolean selected = false;
            if (targetSpacePath != null) {
                selected = spacesCombo.select(targetSpacePath);
            }
            if (!selected && spacesCombo.getItems().size() > 0) {
                spacesCombo.select(0);
            }
        }
    }

    @Nullable
    protected String getSelectedSpacePath() {
        return getSelectedSpacePath(spacesCombo);
    }

    @Nullable
    protected static String getSelectedSpacePath(@Nullable JComboBox<String> spacesCombo) {
        if (spacesCombo != null) {
            return spacesCombo.getSelectedItemData();
        }
        return null;
    }

    /**
     * If the spaces are not cached yet, the loading placeholder is shown at once. When the reply
     * arrives, it is applied only if the project it was requested for is still the target; if the
     * user switched from A to B before A's spaces came back, A's list is dropped.
     */
    private void updateSpacesCombo() {
        final String targetProjectId = getTargetProjectId();
        if (targetProjectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(targetProjectId, documentMode);

            if (!lazyProjectSpaces.isLoadedSpaces()) {
                fillSpacesCombo(null);
            }

            // A null outer callback is passed because no caller waits on this refresh.
            lazyProjectSpaces.loadFromServer(new RPCSimpleCallback<List<JSSpace>>(null) {
                @Override
                public void handleSuccess(List<JSSpace> loadedSpaces) {
                    if (targetProjectId.equals(getTargetProjectId())) {
                        setLoadedSpaces(loadedSpaces);
                    }
                }
            });
        }
    }

    /**
     * Fails quietly with false when the target project's spaces are not loaded yet; with no target
     * project, it alerts first.
     */
    protected void loadAndValidateModules(@NotNull final AsyncCallback<Boolean> callback, @Nullable final String targetSpacePath, @Nullable final String targetName) {
        String targetProjectId = getTargetProjectId();
        if (targetProjectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(targetProjectId, documentMode);
            if (!lazyProjectSpaces.isLoadedSpaces()) {
                callback.onSuccess(false);
                return;
            }

            LazyProjectSpaceModules lazyProjectSpaceModules = lazyProjectSpaces.getProjectSpaceModules(targetSpacePath);
            lazyProjectSpaceModules.loadFromServer(new RPCSimpleCallback<List<JSModule>>(callback) {
                @Override
                public void handleSuccess(List<JSModule> loadedModules) {
                    boolean result = validateModules(loadedModules, targetSpacePath, targetName);
                    callback.onSuccess(result);
                }
            });
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocuments.message.targetProjectNull"));
            callback.onSuccess(false);
        }
    }

    /**
     * A null list fails. Any non-null module whose name equals targetName raises an alert naming
     * the space and returns false; for example, target "Spec" with modules [Intro, Spec] is
     * rejected. A null targetName matches nothing.
     */
    private boolean validateModules(@Nullable List<JSModule> modules, @Nullable String targetSpacePath, @Nullable String targetName) {
        if (modules == null) {
            return false;
        }
        for (JSModule module : modules) {
            if (module != null && module.name.equals(targetName)) {
                String msg = "";
                if (documentMode) {
                    msg = Localization.getString("validation.documentOrPageExists", targetName, localizeDefaultSpace(targetSpacePath));
                } else {
                    msg = Localization.getString("validation.moduleOrPageExists", targetName, localizeDefaultSpace(targetSpacePath));
                }
                JSSharedUtil.alert(msg);
                return false;
            }
        }

        return true;
    }

    @NotNull
    public static String localizeDefaultSpace(@Nullable String spacePath) {
        if (spacePath == null) {
            return Localization.getString("definition.modules"); // localization for "null"
            // location
        } else if ("_default".equals(spacePath)) {
            return Localization.getString("definition.defaultSpace");
        } else {
            return spacePath;
        }
    }

}
