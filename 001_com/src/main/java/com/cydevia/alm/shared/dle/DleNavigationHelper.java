/*
 * Keeps a document editor's navigation state and turns user choices into page navigation.
 * initialize records facts about the document: whether its current revision can be shown, the
 * master document it was branched from and that master's labels, and its languages. These facts,
 * the model and the parameters are serialized, while the UI context and the discard flag are not.
 * Query, language, history and revision changes all pass through checkDiscardChanges before the
 * page parameters are rebuilt, and refresh reloads the model through a service call instead.
 * Methods that read context need it set first by setContext or addCompareDocumentSubMenu.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.LanguagesDefinition;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.dle.changes.DleCompareClientChanges;
import com.cydevia.alm.shared.dle.compare.DleCompareDocumentDialog;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.ComponentWithChangesImpl;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarUtil;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both GWT IsSerializable and Serializable so the helper can travel with the model, and
 * acts as a Provider of the combined change detector used before navigation.
 */
@SuppressWarnings("GwtServiceNotRegistered")
public class DleNavigationHelper implements IsSerializable, Serializable, CommonComponentWithChanges.Provider {

    /**
     * Owning editor model; the change sources, view, mediator and document reference are all read
     * through it.
     */
    private DleModel model;
    /**
     * Page parameters captured at construction; getters read these, while navigation rebuilds from
     * the live page parameters instead.
     */
    private StrictMap<String, String> parameters;

    /**
     * Computed in initialize; false only when a specific revision was requested and the current
     * document cannot be resolved.
     */
    private boolean showCurrentRevisionPossible;
    /**
     * Stays null for documents that were not branched, which hides the compare-with-master menu
     * item.
     */
    private DocumentReference branchedFrom;
    private boolean canReadBranchedFromDocument;
    private String branchedWithQuery;
    private LanguagesDefinition languages;

    /**
     * Transient, so it is null after deserialization until setContext or addCompareDocumentSubMenu
     * supplies it again.
     */
    private transient UiContext context;
    /**
     * Once the user confirms a discard, later checks skip the prompt until clear() resets it.
     */
    private transient boolean discardChangesConfirmed;

    /**
     * Both labels stay null unless the document was branched from a master.
     */
    private String masterDocumentSpaceLabel;
    private String masterDocumentLabel;

    public DleNavigationHelper(@NotNull DleModel model, @NotNull StrictMap<String, String> parameters) {
        this.model = model;
        this.parameters = parameters;
    }

    /**
     * Used only by serialization, which leaves every field unset until it is filled in.
     */
    @SuppressWarnings("unused")
    private DleNavigationHelper() {
        // for serialization
    }

    /**
     * Must run before the language methods, which dereference languages without a null check.
     */
    public void initialize(@NotNull ReadOnlyTransaction transaction, @NotNull InternalDocument document) {
        DocumentReference docRef = document.getReference();
        // Example: with no requested revision this is true at once; with a revision requested, it
        // is true only if the current document is not unresolvable.
        this.showCurrentRevisionPossible = docRef.requestedRevision() == null || !docRef.getCurrent(transaction).isUnresolvable();

        // The cast assumes the master document is an InternalDocument.
        final InternalDocument branchedFrom = (InternalDocument) document.getBranchedFrom();
        if (branchedFrom != null) {
            this.canReadBranchedFromDocument = branchedFrom.can().read();
            this.branchedFrom = branchedFrom.getReference();
            this.branchedWithQuery = document.getBranchedWithQuery();
            this.masterDocumentSpaceLabel = branchedFrom.fields().moduleFolder().spaceLabel();
            this.masterDocumentLabel = branchedFrom.asSharedItem().getLabel();
        }
        this.languages = document.getLanguagesDefinition();
    }

    public void setContext(@NotNull UiContext context) {
        this.context = context;
    }

    /**
     * Resets the discard confirmation so the next checkDiscardChanges prompts again when there are
     * unsaved changes.
     */
    void clear() {
        this.discardChangesConfirmed = false;
    }

    @NotNull
    public StrictMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * Wraps the command stack as a change source; it reports saveable changes exactly when it
     * reports unsaved ones.
     */
    @NotNull
    private CommonComponentWithChanges adaptCommandStack() {
        return new CommonComponentWithChanges() {
            @Override
            public boolean areThereUnsavedChanges() {
                return model.getCommandStack().isDocumentChanged();
            }

            @Override
            public boolean areThereChangesForSave() {
                return areThereUnsavedChanges();
            }
        };
    }

    /**
     * Builds a new aggregate on every call from the command stack, layouts, decoration, sidebar,
     * content change detector and view.
     */
    @NotNull
    @Override
    public CommonComponentWithChanges getComponentWithChanges() {
        return new ComponentWithChangesImpl()
                .add(adaptCommandStack())
                .add(model.getLayoutsModel())
                .add(model.getDecorationModel())
                .add(model.getSidebarModel())
                .add(model.getContentModel().getChangesDetector())
                .add(model.getView());
    }

    /**
     * Returns true when navigation may go on. With no view it returns true without prompting.
     * Otherwise it closes find-and-replace and releases diagram locks when there is nothing to
     * lose or discard was already confirmed. If the user cancels the prompt, it returns false and
     * the locks stay held.
     */
    public boolean checkDiscardChanges() {
        final DleView view = model.getView();
        if (view == null) {
            return true;
        }
        view.closeFindAndReplaceDialog();
        if (discardChangesConfirmed || !getComponentWithChanges().areThereUnsavedChanges()) {
            releaseDiagramLocks();
            return true;
        }

        // Reads context, so a null context fails here once unsaved changes exist.
        if (context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) {
            // Linking data is cancelled only on an explicit confirmation, not when there were no
            // changes.
            model.getDecorationModel().cancelLinkingData();
            releaseDiagramLocks();
            discardChangesConfirmed = true;
        }
        return discardChangesConfirmed;
    }

    /**
     * The lock provider may be null, in which case nothing is released.
     */
    private void releaseDiagramLocks() {
        final ObjectLockProvider diagramLockProvider = model.getContentModel().getDiagramLockProvider();
        if (diagramLockProvider != null) {
            diagramLockProvider.releaseLocks();
        }
    }

    /**
     * Reloads the document in place, keeping the current parameters; nothing happens if the user
     * refuses to discard changes.
     */
    public void refresh() {
        if (!checkDiscardChanges()) {
            return;
        }
        final SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(null);
        final DleModel newDleModel = new DleModel(model.getDocumentReference().getCurrent(), parameters);
        // Copies both lazy-load flags so the reloaded model uses the same loading mode as the old
        // one.
        newDleModel.getLazyLoadParams().setServerLazyLoad(model.getLazyLoadParams().isServerLazyLoad());
        newDleModel.getLazyLoadParams().setDocumentLazyLoad(model.getLazyLoadParams().isDocumentLazyLoad());
        context.service().universalService().initialize(newDleModel, new RPCWidgetCallback<DleModel>(null, rpcPanel, true) {
            @Override
            public void callback(DleModel result) {
                // Merges the result into the existing model, so holders of model see the new
                // content instead of a replaced object.
                model.update(result);
            }
        });
    }

    /**
     * Reads the parameters captured at construction, not the page's current ones.
     */
    @Nullable
    public String getQuery() {
        return parameters.get("query");
    }

    public void setQuery(@Nullable String query) {
        refreshWithParameter("query", query);
    }

    @Nullable
    public String getLanguage() {
        return parameters.get("language");
    }

    public void setLanguage(@Nullable String language) {
        refreshWithParameter("language", language);
    }

    @Nullable
    public String getRevision() {
        return parameters.get("revision");
    }

    public void navigateToHistory() {
        refreshWithParameter("view", "history");
    }

    /**
     * Passing null removes the revision parameter.
     */
    public void navigateToCurrentRevision() {
        refreshWithParameter("revision", null);
    }

    public boolean isShowCurrentRevisionPossible() {
        return showCurrentRevisionPossible;
    }

    @Nullable
    public String getMasterDocumentSpaceLabel() {
        return masterDocumentSpaceLabel;
    }

    @Nullable
    public String getMasterDocumentLabel() {
        return masterDocumentLabel;
    }

    /**
     * Copies the live page parameters into an insertion-ordered map, then sets or removes one
     * entry. Example: page {query=a, revision=5} with name revision and value null navigates to
     * {query=a}. The parameters field of this helper is not changed.
     */
    private void refreshWithParameter(@NotNull String name, @Nullable String value) {
        if (!checkDiscardChanges()) {
            return;
        }
        final NavigationControler navigationControler = NavigationControler.getInstance();
        final Map<String, String> newParams = new LinkedHashMap<>();
        final Map<String, String> parameters = navigationControler.getCurrentPage().getParameters();
        if (parameters != null) {
            newParams.putAll(parameters);
        }
        if (value != null) {
            newParams.put(name, value);
        } else {
            newParams.remove(name);
        }
        navigationControler.navigateToCurrentPageWithParameters(newParams);
    }

    /**
     * Stores context here because the submenu items and their handlers read it later.
     */
    public void addCompareDocumentSubMenu(@NotNull SharedMenuButton dropdown, @NotNull UiContext context) {
        this.context = context;
        final SharedMenuItem item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.operations.compareDocument"))
                .setIcon("/cydevia/ria/images/dle/operations/compare.png");
        RichTextToolbarUtil.addSubMenu(dropdown, item, createCompareDocumentSubMenuItems());
    }

    @NotNull
    private List<SharedMenuItem> createCompareDocumentSubMenuItems() {
        // At most three items; the master comparison comes first and only for branched documents.
        final ArrayList<SharedMenuItem> result = new ArrayList<>(3);
        if (branchedFrom != null) {
            result.add(createCompareWithMaster());
        }
        result.add(createCompareWithDocument());
        result.add(createCompareUnsavedChanges());
        return result;
    }

    @NotNull
    private SharedMenuItem createCompareWithMaster() {
        // The item is still listed when the master is unreadable, but it is disabled.
        return context.create().button().menuItem(context.localization().getString("richtext.toolbar.operations.compareDocumentWithMaster"))
                .setIcon("/cydevia/ria/images/dle/operations/compare.png").setEnabled(canReadBranchedFromDocument).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                compareWithDocument(true);
            }
        });
    }

    @NotNull
    private SharedMenuItem createCompareWithDocument() {
        return context.create().button().menuItem(context.localization().getString("richtext.toolbar.operations.compareDocumentWithSpecific"))
                .setIcon("/cydevia/ria/images/dle/operations/compare.png").setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                compareWithDocument(false);
            }
        });
    }

    /**
     * Casts the mediator to ModuleHomeMediatorProxyNew to get the parent widget for the dialog.
     * With withMaster it passes the master reference and branching query; otherwise both are null.
     */
    private void compareWithDocument(boolean withMaster) {
        final DocumentReference reference = model.getDocumentReference();
        final IHTMLJsContainerWidget parentWidget = ObjectUtils.notNull(((ModuleHomeMediatorProxyNew) model.getMediator()).getParentWidget());
        if (withMaster) {
            new DleCompareDocumentDialog(this, reference, getQuery(), branchedFrom, branchedWithQuery).show(parentWidget);
        } else {
            new DleCompareDocumentDialog(this, reference, getQuery(), null, null).show(parentWidget);
        }
    }

    @NotNull
    private SharedMenuItem createCompareUnsavedChanges() {
        return context.create().button().menuItem(context.localization().getString("richtext.toolbar.operations.compareUnsavedChanges"))
                .setTooltip(context.localization().getString("richtext.toolbar.operations.compareUnsavedChanges.tooltip"))
                .setIcon("/cydevia/ria/images/dle/operations/compare.png")
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        // Shows a comparison of the model's client-side changes.
                        new DleCompareClientChanges().show(model);
                    }
                });
    }

    /**
     * Adds nothing for the default language setup. Each language item navigates through the
     * model's navigation helper, and a final item opens the project's language administration
     * page.
     */
    public void createLanguageSubmenu(@NotNull WithMenu menuTarget, @NotNull UiContext context) {
        if (languages.isDefault()) {
            return;
        }
        final SharedMenuItem subMenu = context.create().button().menuItem(context.localization().getString("richtext.toolbar.operations.switchLanguage"));
        for (final LanguagesDefinition.Language language : languages.getLanguages()) {
            subMenu.addMenuItem(context.create().button().menuItem(language.getLabel()).setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    model.getNavigationHelper().setLanguage(language.getId());
                }
            }));
        }
        subMenu.addMenuItem(context.create().button().menuItem(context.localization().getString("richtext.toolbar.configure"))
                .setLabel(context.localization().getString("richtext.toolbar.configureLanguages")).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                final String projectId = model.getDocumentReference().projectId();
                final PortalLink link = context.createPortalLink().project(projectId).administration().language();
                NavigationControler.getInstance().navigate(link);
            }
        }));
        menuTarget.addMenuItem(subMenu);
    }

    /**
     * Example: a default setup shows the localized default label; otherwise the definition's own
     * default-language label is used.
     */
    public String getDefaultLanguageButtonLabel(@NotNull UiContext context) {
        if (languages.isDefault()) {
            return context.localization().getString("richtext.toolbar.switchToDefaultLanguage.defaultLabel");
        }
        return languages.getDefaultLanguageLabel();
    }

    /**
     * Returns the language parameter only when it matches a configured language id. Example:
     * language=de with languages en and fr gives null, and any language gives null for the default
     * setup.
     */
    @Nullable
    public String getLanguageWithCheck() {
        final String result = getLanguage();
        if (result == null) {
            return null;
        }
        if (languages.isDefault()) {
            return null;
        }
        for (LanguagesDefinition.Language language : languages.getLanguages()) {
            if (result.equals(language.getId())) {
                return result;
            }
        }
        return null;
    }

    @NotNull
    public DocumentRendererParameters createDocumentRendererParameters() {
        // Uses the unchecked language parameter, so an id that is not configured is still passed
        // to the renderer.
        return new DocumentRendererParameters(getQuery(), getLanguage());
    }

    /**
     * Gives a work item reference the document's revision when it has none. Example: document
     * revision 100 with a different baseline turns an unrevisioned item into one at 100. If the
     * baseline equals 100, or the item already has its own revision, the reference is returned
     * unchanged.
     */
    @NotNull
    public WorkItemReference getReferenceWithDocumentRevision(@NotNull WorkItemReference workItem) {
        final String docRevision = model.getDocumentReference().requestedRevision();
        final String newRevision = StringUtils.areEqual(context.baselineRevision(), docRevision) ? null : docRevision;
        if (workItem.requestedRevision() == null && newRevision != null) {
            workItem = new WorkItemReference(workItem.projectId(), workItem.id(), newRevision, null);
        }
        return workItem;
    }
}
