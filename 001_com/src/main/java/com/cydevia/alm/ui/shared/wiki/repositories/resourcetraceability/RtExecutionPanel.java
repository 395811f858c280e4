/*
 * Moves between client and server to run resource traceability for one project. On the server,
 * initialize fills dataByCategory from the project's configuration. On the client, getUiProxy
 * builds a description label and a tree with one root per category and one child per repository,
 * and beforePersist writes the tree's selection into the RtExecutionData entries. Back on the
 * server, persist turns the selected repositories into RtRepositoryId values, starts collection
 * and sets persisted, so the returned copy shows a processing label instead of the tree. The
 * widgets are transient, so only projectId, dataByCategory and persisted cross the wire.
 */
package com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelectorNode;
import com.cydevia.platform.repository.external.internal.rt.RtCydeviaConfiguration;
import com.cydevia.rt.communication.RtRepositoryId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtExecutionPanel implements HasUiProxy, CanBeInitializedOnServer, CanBePersistedOnServer {

    /**
     * Used both as the label's height and as the amount resizePanel subtracts for the selector.
     */
    private static final int descriptionHeight = 35;

    // content
    private String projectId;
    /**
     * Filled as a LinkedHashMap, so the tree and the persisted id list follow the order in which
     * the configuration lists its categories.
     */
    private HashMap<String, RtExecutionData> dataByCategory;
    /**
     * Set only by persist; afterwards getUiProxy returns the processing label.
     */
    private boolean persisted;

    // ui widgets
    private transient SharedPanel container;
    private transient SharedLabel description;
    private transient SharedTreeMultiValueSelector<RtExecutionNode> selector;

    // private constructor for serialization
    @SuppressWarnings("unused")
    private RtExecutionPanel() {
        // Gives instances built for deserialization a non-null map as well.
        this.dataByCategory = new LinkedHashMap<String, RtExecutionData>();
    }

    public RtExecutionPanel(@NotNull String projectId) {
        this.projectId = projectId;
        this.dataByCategory = new LinkedHashMap<String, RtExecutionData>();
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // With no configuration the map stays empty, so the tree has no nodes and Run never
        // becomes enabled.
        RtCydeviaConfiguration config = transaction.resourceTraceability().configuration(this.projectId);

        // we have configuration
        if (config != null) {
            for (RtCydeviaConfiguration.Category category : config.getCategories()) {
                StrictList<String> repoIds = new StrictListImpl<String>();
                for (RtCydeviaConfiguration.RepositoryConfiguration repo : category.getRepositories()) {
                    repoIds.add(repo.getId());
                }
                // Keyed by category id; a repeated id replaces the earlier entry.
                this.dataByCategory.put(category.getId(), new RtExecutionData(category.getId(), category.getName(), repoIds));
            }
        }
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (this.persisted) {
            return context.create().simple().label(context.localization().getString("administration.resourceTraceability.runConfigDialog.processing"));
        }

        // The widgets are built once per instance and reused on later calls.
        if (this.container == null) {
            this.container = context.create().composite().verticalPanel();
            this.container.add(this.createDescription(context));
            this.container.add(this.createSelector(context));
            this.container.setStylePrimaryName("cydevia-RtExecutionPanel-selector");
        }
        return this.container;
    }

    @NotNull
    private SharedWidget<?> createDescription(@NotNull UiContext context) {
        String labelText = context.localization().getString("administration.resourceTraceability.runConfigDialog.description");
        this.description = context.create().simple().label(labelText);
        this.description.setHeight(descriptionHeight);

        return this.description;
    }

    @NotNull
    private SharedWidget<?> createSelector(@NotNull UiContext context) {
        this.selector = context.create().tree().multiValueSelector().resizable(75).parentSelectsChildren();
        for (RtExecutionData data : this.dataByCategory.values()) {
            String label = data.getCategoryName();

            // Category node: its nodeId is the category id, it has no repoId and isCategory is
            // true.
            SharedTreeMultiValueSelectorNode<RtExecutionNode> root = this.selector.addRootNode(new RtExecutionNode(label, data.getCategoryId(), null, true));
            for (String repo : data.getRepositories()) {
                // Repository node: its nodeId is also the category id, which lets
                // storeSelectionState look up the owning RtExecutionData; the repository id serves
                // as both label and repoId.
                SharedTreeMultiValueSelectorNode<RtExecutionNode> node = root.addChildNode(new RtExecutionNode(repo, data.getCategoryId(), repo, false));
                node.setParent(root);
            }
        }

        return this.selector;
    }

    private static class RtExecutionNode implements Renderable {
        private String nodeId;
        private boolean isCategory;
        private String repoId;
        private String label;

        public RtExecutionNode(@NotNull String label, @NotNull String nodeId, @Nullable String repoId, boolean isCategory) {
            this.label = label;
            this.nodeId = nodeId;
            this.isCategory = isCategory;
            this.repoId = repoId;
        }

        public boolean isCategory() {
            return this.isCategory;
        }

        @NotNull
        public String getNodeId() {
            return this.nodeId;
        }

        @Override
        public void render(@NotNull HtmlContentBuilder builder) {
            // The label is used both as the visible text and as the span's title tooltip.
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().title(this.label);
            span.attributes().className("cydevia-MultiValueSelector-Dialog-label");
            span.append().text(this.label);
            span.finished();
        }
    }

    /**
     * Clearing first keeps picks from an earlier run from mixing into the new one.
     */
    public void beforePersist() {
        this.clearSelectionState();
        this.storeSelectionState();
    }

    /**
     * A selected category node marks its whole category, and a selected repository node adds its
     * repoId to the category found through nodeId. For example, selecting category A and
     * repository r2 of category B leaves A whole and B with [r2]. If a category and some of its
     * children are both selected, the whole-category flag wins in getSelectedRepos.
     */
    private void storeSelectionState() {
        // determine selection
        String lastSelectedCategory = null;
        for (RtExecutionNode node : this.selector.getSelected()) {
            if (node.isCategory()) {
                RtExecutionData rtData = this.dataByCategory.get(node.getNodeId());
                if (rtData != null) {
                    rtData.selectWholeCategory();
                }
                lastSelectedCategory = node.getNodeId();
            } else {
                RtExecutionData rtData = this.dataByCategory.get(node.getNodeId());
                if (rtData != null) {
                    if (!node.getNodeId().equals(lastSelectedCategory)) {
                        lastSelectedCategory = rtData.getCategoryId();
                    }
                    rtData.selectRepo(node.repoId);
                }
            }
        }
    }

    private void clearSelectionState() {
        for (RtExecutionData data : this.dataByCategory.values()) {
            data.clearSelection();
        }
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Ids follow category order, and within a category either all repositories or the picked
        // ones in selection order.
        List<RtRepositoryId> ids = new ArrayList<RtRepositoryId>();
        for (RtExecutionData data : this.dataByCategory.values()) {
            for (String id : data.getSelectedRepos()) {
                ids.add(new RtRepositoryId(data.getCategoryId(), id));
            }
        }

        transaction.resourceTraceability().server().startCollection(this.projectId, ids);

        // Set only after startCollection returns, so a failure there leaves the panel unmarked.
        this.persisted = true;
    }

    public void addSelectionListener(@NotNull Runnable listener) {
        // Needs the selector that getUiProxy creates.
        this.selector.setListener(listener);
    }

    public boolean hasItemsSelected() {
        return !this.selector.getSelected().isEmpty();
    }

    public void resizePanel(int heightInPX) {
        // The null check allows calls before the UI exists. For example, 200 px gives the selector
        // 165, and any height under 35 gives 0.
        if (this.selector != null) {
            this.selector.setHeight(Math.max(heightInPX - descriptionHeight, 0));
        }
    }
}
