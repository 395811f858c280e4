/*
 * Drives a reuse dialog for several documents or modules at once, showing one table row per
 * ReuseModuleDetails entry with editable new title and name boxes and, in document mode, a target
 * space combo. Row widgets are created lazily when a row is first rendered and cached in maps
 * keyed by the details entry, so later renders and updateReuseDetails reach the same widgets.
 * Settings shared by all items, such as the target project and the derive flag, are written to
 * every entry, while reads such as isDerive and getTargetSpacePath take the first entry.
 * getReuseDetails copies the widget values back into the entries, and validateReuseDetails checks
 * the entries one after another through asynchronous callbacks, stopping at the first that fails.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSSpace;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReuseMultiDocumentDelegate extends BaseReuseDocumentDelegate implements IReuseDocumentDelegate {
    /**
     * Entries edited by this dialog, in the order they appear as table rows; it must not be empty,
     * since the constructor and the single-value getters read its first entry.
     */
    private List<ReuseModuleDetails> multiReuseDetails;
    /**
     * New name text box per entry, filled by the name column renderer on first render; the
     * LinkedHashMap keeps insertion order.
     */
    private Map<ReuseModuleDetails, JTextBox> targetNames = new LinkedHashMap<ReuseModuleDetails, JTextBox>();
    /**
     * New title text box per entry, filled by the title column renderer on first render.
     */
    private Map<ReuseModuleDetails, JTextBox> targetTitles = new LinkedHashMap<ReuseModuleDetails, JTextBox>();
    /**
     * Target space combo per entry, only populated in document mode, because the target space
     * column exists only then.
     */
    private Map<ReuseModuleDetails, JComboBox<String>> spaceCombos = new HashMap<ReuseModuleDetails, JComboBox<String>>();

    public ReuseMultiDocumentDelegate(@NotNull HTMLRPCAwareContainer rpcAwareContainer, @NotNull List<ReuseModuleDetails> multiReuseDetails, @NotNull LazyProjects lazyProjects, boolean documentMode) {
        // The base class gets the first entry as its representative details; an empty list fails
        // here on get(0).
        super(rpcAwareContainer, multiReuseDetails.get(0), lazyProjects, documentMode);
        this.multiReuseDetails = multiReuseDetails;
    }

    @Override
    public void setTargetProjectId(@Nullable String projectId) {
        // The target project is shared, so every entry gets the same id.
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            details.targetProjectId = projectId;
        }
    }

    @Nullable
    protected String getTargetSpacePath() {
        // The first entry's target space serves as the initial selection for every row's combo.
        return ReuseMultiDocumentDelegate.this.multiReuseDetails.get(0).targetSpace;
    }

    @Override
    protected void fillSpacesCombo(@Nullable List<JSSpace> spaces) {
        // Only combos already created by rendering are refilled; combos created later fill
        // themselves in createSpacesComboForTable.
        for (JComboBox<String> spacesCombo : this.spaceCombos.values()) {
            fillSpacesCombo(spacesCombo, spaces);
        }
    }

    @Override
    protected void setLoadedSpaces(@Nullable List<JSSpace> spaces) {
        // After refilling, each combo is reselected because replacing the options would otherwise
        // lose the chosen target space.
        for (JComboBox<String> spacesCombo : this.spaceCombos.values()) {
            fillSpacesCombo(spacesCombo, spaces);
            setSpacesComboSelection(spacesCombo, getTargetSpacePath());
        }
    }

    @Override
    protected void setDerive(boolean derive) {
        for (ReuseModuleDetails details : multiReuseDetails) {
            details.derive = derive;
        }
    }

    @Override
    protected boolean isDerive() {
        // setDerive writes the flag to every entry, so the first entry stands for all of them.
        return this.multiReuseDetails.iterator().next().derive;
    }

    @Override
    @NotNull
    protected ArrayList<IScope> getModuleScopes() {
        // One scope per entry, in list order.
        ArrayList<IScope> result = new ArrayList<IScope>();
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            result.add(details.getModuleScope());
        }
        return result;
    }

    @Override
    public List<ReuseModuleDetails> getReuseDetails() {
        // Widget values are copied into the entries first, so the caller never sees stale names,
        // titles or spaces.
        updateReuseDetails();
        return this.multiReuseDetails;
    }

    @Override
    protected String getTopMessage() {
        String text = "";
        if (documentMode) {
            text = Localization.getString("dialog.reuseDocuments.selectProjectWhereYouWantToCreate");
        } else {
            text = Localization.getString("dialog.reuseModules.selectProjectWhereYouWantToCreate");
        }
        return text;
    }

    @Override
    protected void createDocumentPanel(GridLayout.Data labelStyleLayoutData) {
        createNamesTable();

        setupConvertersOnTitleAndNameTextBoxes();

        // The project row goes into the top container, while the names table sits in the middle of
        // the main container.
        createProjectRow(this.topContainer, labelStyleLayoutData, 288);
    }

    @Override
    protected String getDuplicateGroupLabel() {
        String msg = "";
        if (documentMode) {
            msg = Localization.getString("dialog.reuseDocument.resuseModuleDuplicateMulti");
        } else {
            msg = Localization.getString("dialog.reuseModule.resuseModuleDuplicateMulti");
        }
        return msg;
    }

    @Override
    protected void createDuplicateGroup(@Nullable GridLayout.Data colspanLayoutData) {
        super.createDuplicateGroup(colspanLayoutData);
        // An empty composite fills one grid cell so the update-title checkbox lands in the
        // following cell.
        this.detailsContainer.addChild(new HTMLComposite(), null);
        this.detailsContainer.addChild(
                createUpdateTitleCheckBox(),
                new GridLayout.Data(null, "padding-left:2px"));
    }

    @Override
    protected String getDeriveGroupLabel() {
        String label = "";
        if (documentMode) {
            label = Localization.getString("dialog.reuseDocument.label.createNewDerivedDocumentMulti");
        } else {
            label = Localization.getString("dialog.reuseModule.label.createNewDerivedModuleMulti");
        }
        return label;
    }

    @Override
    protected void addDetailsContainer() {
        // The details area is pinned to the bottom at a fixed height, leaving the middle region
        // for the names table.
        this.mainContainer.addChild(
                this.detailsContainer,
                new BorderLayout.Data("bottom", null, "height: 168px;"));
    }

    @Override
    protected String getAlreadyDerivedMessage() {
        String msg = null;
        // The first entry that is derived or branched decides the message; per entry, derived is
        // checked before branched. Returns null when no entry is either.
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            if (details.derivedFrom != null) {
                if (documentMode) {
                    msg = Localization.getString("dialog.reuseDocument.label.reuseDocumentSomeAlreadyDerived");
                } else {
                    msg = Localization.getString("dialog.reuseModule.label.reuseModuleSomeAlreadyDerived");
                }
                break;
            }
            if (details.branchedFrom != null) {
                // The branched case uses the document key in both document and module mode.
                msg = Localization.getString("dialog.reuseDocument.label.reuseDocumentSomeAlreadyBranched");
                break;
            }
        }
        return msg;
    }

    @Override
    protected void updateModes() {
        super.updateModes();
        boolean derive = isDerive();
        // The title checkbox only matters for the non-derive path, where updateReuseDetails reads
        // it together with the link settings, so it is hidden while deriving.
        this.updateTitleCheckBox.setVisible(!derive);
        this.updateTitleCheckBoxText.setVisible(!derive);
    }

    private void setupConvertersOnTitleAndNameTextBoxes() {
        // Converters are attached only for rows whose title and name boxes both already exist in
        // the maps; rows not yet rendered get none here.
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            JTextBox targetTitleTextBox = this.targetTitles.get(details);
            JTextBox targetNameTextBox = this.targetNames.get(details);
            if (targetTitleTextBox != null && targetNameTextBox != null) {
                new AsciiIdConverterManagerForInputs(targetTitleTextBox, targetNameTextBox).setup();
            }
        }
    }

    private void createNamesTable() {
        // Root node whose children are the per-entry rows added below.
        JTreeModelNode<ReuseModuleDetails> root = new JTreeModelNode<ReuseModuleDetails>("", "", "", true, null, true, null, null);
        JTreeModel<ReuseModuleDetails> namesModel = new JTreeModel<ReuseModuleDetails>(root);
        JSTableColumnsModel<ReuseModuleDetails> columnsModel = new JSTableColumnsModel<ReuseModuleDetails>();
        JSTreeTable<ReuseModuleDetails> table = new JSTreeTable<ReuseModuleDetails>(namesModel, null, columnsModel, false, false);

        // Column order matters: the autoresize column below is picked by index.
        createColumnModelForProject(columnsModel);

        createColumnModelForNewDocumentTitle(columnsModel, table);
        createColumnModelForNewDocumentName(columnsModel, table);

        if (documentMode) {
            createColumnModelForTargetSpace(columnsModel, table);
        }

        createColumnModelForDocumentTitle(columnsModel);
        createColumnModelForDocumentName(columnsModel);
        createColumnModelForRevision(columnsModel);
        if (documentMode) {
            createColumnModelForModuleSpace(columnsModel);
        }
        // Index 3 depends on mode: with project, new title, new name, target space the fourth
        // column is the target space in document mode; without it, the fourth is the source
        // document title.
        table.setColumnModelForAutoresize(columnsModel.columns().get(3));

        List<JTreeModelNode<ReuseModuleDetails>> nodes = new ArrayList<JTreeModelNode<ReuseModuleDetails>>();
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            // One leaf node per entry, carrying the entry as its data so every column renderer
            // receives it.
            nodes.add(new JTreeModelNode<ReuseModuleDetails>("", "", "", false, null, true, details, null));
        }
        root.setChildren(nodes);

        this.mainContainer.addChild(table, new BorderLayout.Data("middle"));
    }

    private void createColumnModelForModuleSpace(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "moduleSpace";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.space"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // Shows the source space of the entry, which is read-only, unlike the target space
                // combo.
                JSRendererFactory.getInstance().render(builder, data.moduleSpaceTitleOrName, false, false);
            }
        });
    }

    private void createColumnModelForTargetSpace(JSTableColumnsModel<ReuseModuleDetails> columnsModel, final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "targetSpace";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.targetSpace"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // The combo is created on first render of a row, registered with the table and
                // cached, so re-rendering reuses the same widget and keeps its selection.
                JComboBox<String> spacesCombo = spaceCombos.get(data);
                if (spacesCombo == null) {
                    spacesCombo = createSpacesComboForTable();
                    table.registerChild(spacesCombo);
                    spaceCombos.put(data, spacesCombo);
                }
                spacesCombo.render(builder);
            }
        });
    }

    @NotNull
    protected JComboBox<String> createSpacesComboForTable() {
        JComboBox<String> spacesCombo = new JComboBox<String>("spaces", null, -1, false, false);
        String targetProjectId = getTargetProjectId();
        // With no target project chosen yet, the combo stays empty until fillSpacesCombo or
        // setLoadedSpaces refills the cached combos.
        if (targetProjectId != null) {
            // Uses whatever spaces the project cache has loaded at this point; spaces loaded later
            // reach the combo through setLoadedSpaces.
            LazyProjectSpaces lazyProjectSpaces = this.lazyProjects.getProjectSpaces(targetProjectId, this.documentMode);
            fillSpacesCombo(spacesCombo, lazyProjectSpaces.getLoadedSpaces());
            setSpacesComboSelection(spacesCombo, getTargetSpacePath());
        }
        return spacesCombo;
    }

    private void createColumnModelForProject(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 100, false, "left") {
            @Override
            public String getId() {
                return "project";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.project"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // The project is looked up in the already loaded projects by the entry's source
                // project id.
                JSProject project = ReuseMultiDocumentDelegate.this.lazyProjects.getLoadedProject(data.projectId);
                JSRendererFactory.getInstance().render(builder, project, false, true);
            }
        });
    }

    private void createColumnModelForDocumentName(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "module";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                // In document mode the header says name/ID, otherwise module name.
                builder.appendText(
                        ReuseMultiDocumentDelegate.this.documentMode ?
                                Localization.getString("definition.nameId") :
                                Localization.getString("definition.moduleName"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.moduleName, false, true);
            }
        });
    }

    private void createColumnModelForDocumentTitle(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 200, false, "left") {
            @Override
            public String getId() {
                return "documentTitle";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.moduleTitleOrName, false, true);
            }
        });
    }

    private void createColumnModelForRevision(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 65, false, "left") {
            @Override
            public String getId() {
                return "revision";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.revision, false, true);
            }
        });
    }

    private void createColumnModelForNewDocumentName(JSTableColumnsModel<ReuseModuleDetails> columnsModel, final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "newModuleName";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                String label = "";
                if (ReuseMultiDocumentDelegate.this.documentMode) {
                    label = Localization.getString("dialog.reuseDocument.label.newDocumentNameID");
                } else {
                    label = Localization.getString("dialog.reuseModule.label.newModuleName");
                }
                builder.appendText(label);
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // Same lazy create-register-cache pattern as the space combo, so typed values
                // survive re-renders.
                JTextBox textBox = ReuseMultiDocumentDelegate.this.targetNames.get(data);
                if (textBox == null) {
                    // The new name starts as the source module name.
                    textBox = new JTextBox("name", data.moduleName, false, false, null);
                    textBox.setFullSize();
                    table.registerChild(textBox);
                    ReuseMultiDocumentDelegate.this.targetNames.put(data, textBox);
                }
                textBox.render(builder);
            }
        });
    }

    private void createColumnModelForNewDocumentTitle(@NotNull JSTableColumnsModel<ReuseModuleDetails> columnsModel, @NotNull final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "newDocumentTitle";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.newDocumentTitle"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JTextBox textBox = ReuseMultiDocumentDelegate.this.targetTitles.get(data);
                if (textBox == null) {
                    // The new title starts as the source title, or the name when the entry
                    // provides that instead.
                    textBox = new JTextBox("title", data.moduleTitleOrName, false, false, null);
                    textBox.setFullSize();
                    ReuseMultiDocumentDelegate.this.targetTitles.put(data, textBox);
                    table.registerChild(textBox);
                }
                textBox.render(builder);
            }
        });
    }

    @Override
    protected void updateReuseDetails() {
        // Defaults that stay in place when neither derive nor linking applies: no derived fields,
        // no link role, no title update.
        String derivedFieldsValue = null;
        String linkRole = null;
        boolean updateTitleInDocContent = false;

        // Deriving and linking exclude each other: derive only takes the derived fields, and the
        // link role and title update are only taken when links are on and a role is selected.
        if (isDerive()) {
            derivedFieldsValue = this.derivedFields.getValue();
        } else if (this.createLinksCheckBox.isChecked() && this.linkRoleCombo.getSelectedItem() != null) {
            linkRole = this.linkRoleCombo.getSelectedItem().getData();
            updateTitleInDocContent = this.updateTitleCheckBox.isChecked();
        }

        // The project is read once from the selector and written to every entry.
        String targetProjectId = getSelectedProjectId();
        for (ReuseModuleDetails details : this.multiReuseDetails) {
            // Each row's text boxes are looked up in the maps, so every row must have been
            // rendered before this runs.
            JTextBox textBox = this.targetNames.get(details);
            // Name and title are trimmed, so surrounding spaces typed by the user never reach the
            // entries.
            details.targetName = textBox.getValue().trim();
            details.targetTitle = StringUtils.trim(this.targetTitles.get(details).getValue());
            details.updateTitleInDocument = updateTitleInDocContent;
            details.derivedFields = derivedFieldsValue;
            details.linkRole = linkRole;
            details.targetProjectId = targetProjectId;
            // Target space is only set in document mode, where the per-row space combos exist.
            if (this.documentMode) {
                details.targetSpace = getSelectedSpacePath(this.spaceCombos.get(details));
            }
        }
    }

    @Override
    protected void validateReuseDetails(@NotNull AsyncCallback<Boolean> callback) {
        // Entries are checked in list order by a recursive chain rather than a loop, because each
        // check completes asynchronously.
        validateReuseDetailsIteration(this.multiReuseDetails.iterator(), callback);
    }

    private void validateReuseDetailsIteration(@NotNull final Iterator<ReuseModuleDetails> iterator, @NotNull final AsyncCallback<Boolean> callback) {
        // Reaching the end, including an empty list, reports success.
        if (!iterator.hasNext()) {
            callback.onSuccess(true);
            return;
        }

        ReuseModuleDetails details = iterator.next();

        // The next entry is checked only after the previous one succeeds, so checks never overlap.
        // A false result reports failure at once and leaves the remaining entries unchecked. For
        // example, with three entries where the second fails, the callback gets false after two
        // checks.
        validateReuseDetails(details, new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(Boolean result) {
                if (!result) {
                    callback.onSuccess(false);
                } else {
                    validateReuseDetailsIteration(iterator, callback);
                }
            }
        });
    }
}
