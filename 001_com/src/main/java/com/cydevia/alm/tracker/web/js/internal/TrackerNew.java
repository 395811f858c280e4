/*
 * Hosts the tracker page as one card area inside a border layout and shows a single tracker card
 * in it, chosen from the "tab" parameter. The card can be home, table, tree, document, plan,
 * multi-edit, matrix, roadmap, time sheet or an inaccessible placeholder. Portal navigation enters
 * through setParameters, which normalizes the tab id, records the context, revision and
 * deletedInHead state, and then calls setActiveCard. While the widget is registered, a
 * "display_tab" client message switches cards the same way and also carries the previous card's
 * query state over. Most other page-widget calls are forwarded to the active card, and the
 * parameters-changed callback is moved onto each new card.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardHomeLiveDoc;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardInaccessible;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardLivePlan;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardRoadMap;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardTimeMatrix;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardTrMatrix;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardTree;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardTreeedit;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.tracker.cards.TrackerCardModuleHomeNew;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TrackerNew extends JSPageWidget implements IEditorWidget {

    /**
     * Shared by every instance and filled lazily by css(), so the bundle is created and its
     * stylesheet injected only on the first call.
     */
    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Extended-parameter key listed in REMOVE_EXTENDED_PARAMS, the set this widget reports to be
     * dropped when navigating to another page.
     */
    public static final String SHOW_RESET_QUERY_WARNING = "showResetQueryWarning";

    private final HTMLComposite composite = new HTMLComposite();
    private final HTMLContainer cardContainer;
    /**
     * Card currently placed in cardContainer; it is null until the first setParameters call or
     * display_tab message, and the forwarding methods below skip their work while it is null.
     */
    private ITrackerCard activeCard;
    private PortalSiteContext context;
    private String subPath;
    private IJSCallback paramsCallback;
    private JSTab roadmapTab;
    /**
     * Last map given to setExtednedParameters; setParameters reapplies it to whichever card it
     * activates, so a card built later still receives it.
     */
    private Map<String, IExtendedParameter> lastSetExtendedParameters;
    /**
     * Revision and deletedInHead are read from the parameters only in module scope, after
     * setParameters resets them to null and false. They are written back in getParameters and in
     * the query parameters passed to a card on a tab switch.
     */
    private String revision;
    private boolean deletedInHead;
    /**
     * Scope and parameters from the previous setParameters call, used to decide whether a
     * selection change may keep the current card and whether the language key toggled.
     */
    private IScope lastScope;
    /**
     * Prevents a second subscription when registered is called again without an unregistered in
     * between.
     */
    private boolean subscribed = false;
    /**
     * Created once and reused, so unsubscribe removes the same instance that was subscribed.
     */
    private JSClientMessageHandler.ISubscriber<String> subscriber;
    private Map<String, String> lastParameters;

    /**
     * Puts the card container in the middle region of a fixed table layout; cards are swapped by
     * replacing that container's content, not the composite.
     */
    public TrackerNew(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        this.registerChild(this.composite);
        this.composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));
        final com.cydevia.alm.tracker.web.js.internal.TrackerNew.CSS css = css();

        BorderLayout.Data dataCardContainer = new BorderLayout.Data("middle", css.RowLayoutCardContainer(), null);

        this.cardContainer = new HTMLContainer();

        this.composite.addChild(this.cardContainer, dataCardContainer);
    }

    @Override
    public void registered() {
        super.registered();
        if (!subscribed) {
            if (subscriber == null) {
                subscriber = new JSClientMessageHandler.ISubscriber<String>() {

                    @Override
                    public void message(String tabId) {
                        // fromTab true hands the current card's query state to the new card;
                        // sameScope false means a home card is always rebuilt on this path.
                        setActiveCard(tabId, true, false);
                    }
                };
            }
            JSClientMessageHandler.getInstance().subscribe("display_tab", subscriber);
            subscribed = true;
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe("display_tab", subscriber);
            subscribed = false;
        }
    }

    private boolean isModule() {
        if (this.context != null && PortalService.getPortal().isModuleScope(this.context.getScope())) {
            return true;
        }
        return false;
    }

    private boolean isNewModule() {
        if (this.context != null && PortalService.getPortal().isNewModuleScope(this.context.getScope())) {
            return true;
        }
        return false;
    }

    /**
     * Here a livedoc is any non-module scope that carries a DS path; a null context, a null scope
     * or a scope without a path gives false.
     */
    private boolean isLivedoc() {
        if (!isModule() && this.context != null) {
            IScope ips = this.context.getScope();
            if (ips != null && ips.getDSPath() != null) {
                return true;
            }
        }
        return false;
    }

    private void setVisibleToTab(JSTab tab, boolean visible) {
        if (tab != null) {
            tab.setVisible(visible);
        }
    }

    /**
     * Resolves a tab id to a card. The current card is kept, and only its tab is refreshed, when
     * the ids match, the card is not home (or the scope is unchanged) and a tree card does not ask
     * for a reload; otherwise a new card is built. For example, with table active "table" keeps
     * the card, while "home" with sameScope false creates a fresh home card. Optional cards also
     * need their flag in the workbench InitData, and any unknown or disallowed id gives an
     * inaccessible card that names the id.
     */
    private void setActiveCard(final String cardId, final boolean fromTab, final boolean sameScope) {
        String myCardId = cardId;
        // New-style module scopes get no multi-edit card, so that request is turned into the home
        // card.
        if ("multiedit".equals(myCardId) && isNewModule()) {
            myCardId = "home";
        }
        boolean forceReload = false;
        if (this.activeCard instanceof TrackerCardTree) {
            TrackerCardTree cardTree = (TrackerCardTree) this.activeCard;
            forceReload = cardTree.wantRelaod();
        }
        boolean isHome = "home".equals(myCardId);
        if (this.activeCard != null && this.activeCard.getId().equals(myCardId) && (!isHome || sameScope) && !forceReload) {
            this.setActiveTab(this.activeCard.getId());
        } else {
            final InitData initData = Workbench.getInstance().getInitData();
            // Home uses the livedoc variant for non-module scopes with a DS path and the module
            // home otherwise.
            if ("home".equals(myCardId)) {
                if (this.isLivedoc()) {
                    this.setActiveCard(new TrackerCardHomeLiveDoc(), fromTab);
                } else {
                    this.setActiveCard(new TrackerCardModuleHomeNew(), fromTab);
                }
            } else if ("table".equals(myCardId)) {
                // The table, tree and document views share one card type built with the current
                // revision; its last flag is false when the item was deleted in head.
                this.setActiveCard(new TrackerCardTree(this.revision, "table", !this.deletedInHead), fromTab);
            } else if ("tree".equals(myCardId)) {
                this.setActiveCard(new TrackerCardTree(this.revision, "tree", !this.deletedInHead), fromTab);
            } else if ("document".equals(myCardId)) {
                this.setActiveCard(new TrackerCardTree(this.revision, "document", !this.deletedInHead), fromTab);
            } else if ("liveplan".equals(myCardId) && initData.canUseLiveplan) {
                this.setActiveCard(new TrackerCardLivePlan(), fromTab);
            } else if ("multiedit".equals(myCardId) && initData.canUseMultiEdit) {
                this.setActiveCard(new TrackerCardTreeedit(), fromTab);
            } else if ("matrix".equals(myCardId) && initData.canUseTrMatrix) {
                this.setActiveCard(new TrackerCardTrMatrix("matrix"), fromTab);
            } else if ("roadmap".equals(myCardId)) {
                this.setActiveCard(new TrackerCardRoadMap(), fromTab);
            } else if ("time_sheet".equals(myCardId) && initData.canUseTimeMatrix) {
                this.setActiveCard(new TrackerCardTimeMatrix(), fromTab);
            } else if ("variantsMatrix".equals(myCardId) && initData.canUseTrMatrix) {
                this.setActiveCard(new TrackerCardTrMatrix("variantsMatrix"), fromTab);
            } else {
                this.setActiveCard(new TrackerCardInaccessible(myCardId), fromTab);
            }
        }
    }

    /**
     * Installs a new card. If the current card refuses to discard its unsaved changes, the new
     * card is unregistered and nothing else changes.
     */
    private void setActiveCard(ITrackerCard card, boolean fromTab) {
        if (this.activeCard != null && !this.activeCard.checkDiscardChanges()) {
            card.unregistered();
            return;
        }
        this.cardContainer.setContent(card);
        String id = card.getId();
        setActiveTab(id);
        // Only tab switches carry state over from the old card: its extended parameters (except
        // from multi-edit), its work-item query parameters plus revision and deletedInHead, and
        // its displayed URIs. The old card's callback is then cleared so it stops reporting
        // changes.
        if (fromTab) {
            if (this.activeCard != null) {
                Map<String, IExtendedParameter> extendedParameters = null;
                if (!"multiedit".equals(this.activeCard.getId())) {
                    extendedParameters = this.activeCard.getExtendedParameters();
                }
                Map<String, String> params = this.activeCard.getWorkItemQParameters();
                // A map is created only when revision or deletedInHead must be added, so with
                // neither set the new card can receive the old card's null.
                if (this.revision != null) {
                    if (params == null) {
                        params = new LinkedHashMap<String, String>();
                    }
                    params.put("revision", this.revision);
                }
                if (this.deletedInHead) {
                    if (params == null) {
                        params = new LinkedHashMap<String, String>();
                    }
                    params.put("deletedInHead", String.valueOf(this.deletedInHead));
                }
                card.setExtednedParameters(this.context, extendedParameters);
                card.setWorkItemQParameters(this.context, this.subPath, params);
                card.displayUris(this.activeCard.getDisplayedUris());
                this.activeCard.setParametersChangedCallback(null);
            } else {
                // On a tab switch with no previous card, the card starts from the context and
                // subPath with no query parameters.
                card.setWorkItemQParameters(this.context, this.subPath, null);
            }
        }
        // The reference is swapped only after the old card has been read. The host callback then
        // fires once, so it sees the new card's parameters, and is attached to the new card.
        this.activeCard = card;
        if (this.paramsCallback != null) {
            this.paramsCallback.callBack();
        }
        card.setParametersChangedCallback(this.paramsCallback);
    }

    private void setActiveTab(String id) {
        if ("multiedit".equals(id) && isModule()) {
            id = "multiedit_module";
        } else if ("multiedit_module".equals(id) && !isModule()) {
            id = "multiedit";
        }
    }

    /**
     * Builds on the map returned by the active card. "tab" is added only when it differs from the
     * scope's default, which is home for module and livedoc scopes and table otherwise, the same
     * defaults setParameters applies when "tab" is missing. Revision and deletedInHead are added
     * only for module and livedoc scopes.
     */
    @Override
    public Map<String, String> getParameters() {
        if (this.activeCard == null) {
            return null;
        }
        Map<String, String> parameters = this.activeCard.getParameters();
        String tabId = this.activeCard.getId();

        if (isModule() || isLivedoc()) {
            if (!"home".equals(tabId)) {
                parameters.put("tab", tabId);
            }
            if (this.revision != null) {
                parameters.put("revision", this.revision);
            }
            if (this.deletedInHead) {
                parameters.put("deletedInHead", String.valueOf(this.deletedInHead));
            }
        } else {
            if (!"table".equals(tabId)) {
                parameters.put("tab", tabId);
            }
        }

        return parameters;
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        if (checkDiscardChangesOnParametersChange(parameters)) {
            final boolean check = this.activeCard != null && !this.activeCard.checkDiscardChanges();
            if (check) {
                return;
            }
        }

        this.context = context;
        this.subPath = subPath;

        String tabId = null;
        this.revision = null;
        this.deletedInHead = false;

        // Revision, deletedInHead and a prioritization sidebar are handled only in module scope;
        // in other scopes any revision parameter is removed from the caller's map in place.
        if (parameters != null) {
            if (isModule()) {
                this.revision = parameters.get("revision");
                this.deletedInHead = Boolean.TRUE.toString().equals(parameters.get("deletedInHead"));
                if ("prioritization".equals(parameters.get("sidebar"))) {
                    parameters.remove("sidebar");
                }
            } else {
                if (parameters.containsKey("revision")) {
                    parameters.remove("revision");
                }
            }
            tabId = parameters.get("tab");

            // A table_mode of tree with no tab or tab=table is rewritten in the map; for example
            // {table_mode: tree} becomes {tab: tree}.
            String tableMode = parameters.get("table_mode");
            if ((tabId == null || "table".equals(tabId)) && "tree".equals(tableMode)) {
                tabId = "tree";
                parameters.put("tab", "tree");
                parameters.remove("table_mode");
            }
        }

        // A missing or empty tab defaults to table, or to home for module and livedoc scopes.
        if (tabId == null || tabId.length() == 0) {
            if (!isModule() && !isLivedoc()) {
                tabId = "table";
            } else {
                tabId = "home";
            }
        }

        // Scopes under the modules path have no roadmap: a roadmap request falls back to table and
        // the roadmap tab, if any, is hidden.
        if (PortalService.getPortal().isModulesPath(context.getScope().getDSPath())) {
            if ("roadmap".equals(tabId)) {
                tabId = "table";
            }
            setVisibleToTab(roadmapTab, false);
        } else {
            setVisibleToTab(roadmapTab, true);
        }

        // A change that carries "selection" in the same scope keeps the current card, because
        // sameScope is passed as true. On the module home card this is overridden when "query" is
        // present, or when "language" appears or disappears compared with the last call.
        boolean doNotChangeIfSelection = parameters != null && parameters.containsKey("selection");
        if (this.activeCard != null && this.activeCard instanceof TrackerCardModuleHomeNew) {
            boolean isQuery = parameters != null && parameters.containsKey("query");
            boolean isLanguage = parameters != null && parameters.containsKey("language");
            boolean wasLanguage = this.lastParameters != null && this.lastParameters.containsKey("language");
            if (isQuery || (isLanguage && !wasLanguage) || (wasLanguage && !isLanguage)) {
                doNotChangeIfSelection = false;
            }
        }

        boolean dontChangeWidget = this.lastScope != null && this.lastScope.equals(context.getScope()) && parameters != null
                && doNotChangeIfSelection;

        // After the card is chosen, the stored extended parameters and then the new parameters are
        // pushed to it, so a card that was kept also receives them.
        setActiveCard(tabId, false, dontChangeWidget);
        this.activeCard.setExtednedParameters(context, this.lastSetExtendedParameters);
        this.activeCard.setParameters(context, subPath, parameters);
        this.lastScope = context.getScope();
        this.lastParameters = parameters;
    }

    @Override
    public Node getJDOM() {
        return this.composite.getJDOM();
    }

    @Override
    public boolean checkDiscardChanges() {
        if (this.activeCard != null && !this.activeCard.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (this.activeCard != null && this.activeCard.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.composite.render(builder);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        if (this.activeCard != null) {
            return this.activeCard.getExtendedParameters();
        }
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        this.lastSetExtendedParameters = parameters;
        if (this.activeCard != null) {
            this.activeCard.setExtednedParameters(context, parameters);
        }
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.paramsCallback = callback;
    }

    @Override
    public String getShortcutIcon() {
        // Module and new-module scopes show a document icon; other scopes return null.
        if (isModule() || isNewModule()) {
            return "/cydevia/ria/images/topicIcons/document.png";
        }
        return null;
    }

    @Override
    public boolean isLoginDisplayedInside() {
        return this.activeCard != null && this.activeCard.isLoginDisplayedInside();
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        if (this.activeCard != null) {
            this.activeCard.workItemCreated(projectId, id, title, descriptionHtml);
        }
    }

    @Override
    public void workItemCreationCanceled() {
        if (this.activeCard != null) {
            this.activeCard.workItemCreationCanceled();
        }
    }

    @Override
    public void refresh() {
        if (this.activeCard != null) {
            this.activeCard.refresh();
        }
    }

    @Override
    public boolean checkDiscardChangesOnParametersChange(Map params) {
        if (activeCard != null && "home".equals(activeCard.getId())) {
            if (params != null && params.containsKey("selection")) {
                return false;
            } else {
                return true;
            }
        }
        return super.checkDiscardChangesOnParametersChange(params);
    }

    /**
     * One static set returned to every instance; it lists revision and selection for removal when
     * leaving the page.
     */
    private static final Set<String> REMOVE_PARAMS = new LinkedHashSet(Arrays.asList(new String[] { "revision", "selection" }));

    @Override
    public Set<String> removeParametersAtNavigationToAnotherPage() {
        return REMOVE_PARAMS;
    }

    @NotNull
    private static final Set<String> REMOVE_EXTENDED_PARAMS = new LinkedHashSet(Arrays.asList(new String[] { SHOW_RESET_QUERY_WARNING }));

    @Override
    @NotNull
    public Set<String> removeExtendedParametersAtNavigationToAnotherPage() {
        return REMOVE_EXTENDED_PARAMS;
    }

    /**
     * Class names from TrackerNew.css; in this class only RowLayoutCardContainer is used, for the
     * middle region.
     */
    public interface CSS extends CssResource {

        String RowLayoutTabs();

        String RowLayoutCardContainer();

    }

    protected static interface CssBundle extends ClientBundle {
        @Source("TrackerNew.css")
        TrackerNew.CSS css();
    }

}
