/*
 * Supplies the portal's settings popup with its action list, footer links, product information
 * HTML, the current view label and the list of switchable views. Each entry is an IAction.
 * AbstractAction covers entries whose execute does the work, and LinkAction covers entries that
 * only expose a URL and a target, the URL being computed by a UrlProvider on each getUrl call.
 * View data comes from the navigation controller's context data when that holds an "availableHats"
 * wrapper, and from the workbench init data otherwise. The only instance state is the last
 * feedback dialog, kept so that the next one can replace it.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.widgets.base.ISettingsDataProvider;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data provider for the settings popup.
 */
public class SettingsDataProvider implements ISettingsDataProvider {

    /**
     * Key whose value is sent as null to the portal data service when the user logs out.
     */
    private static final String EXTERNAL_SERVERS_CREDENTIALS = "externalServersCredentials";
    
    private static final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
    
    /**
     * Last feedback dialog opened; kept so the next open can unregister it from the top-level
     * window first.
     */
    private Dialog<JSFeedbackPage> feedbackWindow;
    
    
    @Override
    public List<IAction> getSettingsActions() {
        
        List<IAction> actions = new ArrayList<ISettingsDataProvider.IAction>();
        
        // Logout...
        actions.add(createLogoutAction());
        
        // My Account...
        actions.add(createMyAccountAction());
        
        // Manage Shortcuts...
        actions.add(createManageShortcutsAction());
        
        // Administration...
        actions.add(createAdministrationAction());
        
        // Help...
        actions.add(createHelpAction());
        
        return actions;
    }
    
    @Override
    public List<IAction> getSettingsLinks() {
        
        List<IAction> actions = new ArrayList<ISettingsDataProvider.IAction>();
        
        // About...
        actions.add(createAboutLink());
        
        // Support
        actions.add(createSupportLink());
        
        // Send Feedback
        actions.add(createFeedbackLink());
        
        // Browse Extensions
        actions.add(createExtensionsLink());
        
        return actions;
    }
    
    private IAction createLogoutAction() {
        return new AbstractAction(Localization.getString("portal.header.logout"), "/cydevia/ria/images/portal/logout.png") {
            
            @Override
            public void execute() {
                // The save is asynchronous and its outcome is ignored, so logout starts right away
                // without waiting for the reply.
                saveUICustomization();
                NavigationControler.logout();
            }

            private void saveUICustomization() {
                // The map holds this single entry, mapped to null.
                LinkedHashMap<String, IUICustomizationValue> data = new LinkedHashMap<String, IUICustomizationValue>();
                data.put(EXTERNAL_SERVERS_CREDENTIALS, null);
                
                portalService.saveUICustomizationData(data, new AsyncCallback<Boolean>() {
                    
                    @Override
                    public void onSuccess(Boolean result) {
                        // nothing to do
                    }
                    
                    @Override
                    public void onFailure(Throwable caught) {
                        // nothing to do
                    }
                });
            }

        };
    }
    
    private IAction createMyAccountAction() {
        
        return new LinkAction(Localization.getString("portal.header.myAccount"), 
                "/cydevia/ria/images/portal/user_account.png", 
                "_self",
                new IAction.UrlProvider() {
                    
                    @Override
                    public String getUrl() {
                        // Without a current context the URL is empty rather than pointing to a
                        // user page.
                        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
                        
                        if (currentContext != null) {

                            String hash = "user?id=" + Workbench.getInstance().getInitData().user.getId();
                            
                            String pageUrl = PortalService.getPortal().createUrlHash(currentContext, "", null);
                            // Appends the user page hash to the current context's hash. For
                            // example, user "jdoe" gives "/cydevia/#" + pageUrl + "user?id=jdoe".
                            return "/cydevia/#" + pageUrl + hash;
                        }
                        
                        return "";
                    }
                });
    }
    
    private IAction createManageShortcutsAction() {
        
        return new AbstractAction(Localization.getString("navigation.customizeShortcuts"), 
                "/cydevia/ria/images/portal/manageShortcutsIcon.png") {
            
            @Override
            public void execute() {
                // Opens shortcut customization in the navigator, then shows the workbench side
                // panel.
                Navigator.getInstance().showShortcutCustomization();
                Workbench.getInstance().portalBase.sideArea.showPanel();
            }
        };
    }
    
    private IAction createAdministrationAction() {
        
        return new LinkAction(Localization.getString("portal.header.administration"), 
                "/cydevia/ria/images/portal/administration.png", 
                "_self", 
                new IAction.UrlProvider() {
            
                    @Override
                    public String getUrl() {
                        // Null when no hash for the administration perspective can be built; the
                        // link then gets an empty URL.
                        String url = NavigationControler.getInstance().getUrlHashToPerspective("administration");
                        
                        if (url == null) {
                            return "";
                        }
                        
                        return "/cydevia/#" + url;
                    }
                }) {
            
            @Override
            public boolean isEnabled() {
                // Enabled only when the user is not already in the administration perspective and
                // the current page's portal site permits administration. A missing page or site
                // makes canUseAdministration false, which disables the link.
                if (!isAdministrationShown() && canUseAdministration()) {
                    return true;
                }
                return false;
            }

            private boolean isAdministrationShown() {
                PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
                
                if (currentContext != null) {
                    return "administration".equals(currentContext.getPerspective());
                }
                
                return false;
            }
            
            private boolean canUseAdministration() {
                IPage currentPage = NavigationControler.getInstance().getCurrentPage();
                
                if (currentPage != null && currentPage.getPortalSite() != null) {
                    return currentPage.getPortalSite().canUseAdminstration();
                }
                
                return false;
            }
        };
    }
    
    private IAction createHelpAction() {
        return new LinkAction(Localization.getString("definition.help"), 
                "/cydevia/ria/images/portal/help.png", "_blank", 
                new IAction.UrlProvider() {
                    
                    @Override
                    public String getUrl() {
                        return "/cydevia/help/index.jsp";
                    }
                });
    }
    
    private IAction createAboutLink() {
        return new LinkAction(Localization.getString("portal.footer.about"), null, "_blank", 
                new IAction.UrlProvider() {
            
                    @Override
                    public String getUrl() {
                        return "/cydevia/help/index.jsp?tab=content&topic=/com.cydevia.xray.doc.user/getstart_about.html";
                    }
                });
    }
    
    private IAction createSupportLink() {
        
        String label = Localization.getString("portal.footer.support");
        // The support contact from init data is used as the link URL exactly as given, and may be
        // null.
        final String url = Workbench.getInstance().getInitData().supportContact;
        
        String target = "_blank";
        // mailto: addresses open with target _self; any other value, including null, opens in
        // _blank.
        if (url != null && url.startsWith("mailto:")) {
            target = "_self";
        }
        
        return new LinkAction(label, null, target, 
                new IAction.UrlProvider() {
            
                    @Override
                    public String getUrl() {
                        return url;
                    }
                });
    }
    
    private IAction createFeedbackLink() {
        
        return new AbstractAction(Localization.getString("portal.footer.feedback"), null) {
            
            @Override
            public void execute() {
                // Unregistering the previous dialog before creating a new one keeps at most one
                // feedback window from this provider registered with the top-level window.
                if (feedbackWindow != null) {
                    unregisterChild(feedbackWindow);
                }

                // A new page and dialog are built on every click rather than reusing the earlier
                // instances.
                JSFeedbackPage feedbackPage = new JSFeedbackPage();
                feedbackWindow = new Dialog<JSFeedbackPage>(feedbackPage, Localization.getString("dialog.feedback.sendFeedback"), true);
                feedbackWindow.setWidth(580);
                feedbackWindow.setHeight(430);
                registerChild(feedbackWindow);
                feedbackWindow.show();
            }
        };
    }
    
    private IAction createExtensionsLink() {
        return new LinkAction(Localization.getString("portal.footer.extensions"), null, "_blank",
                new IAction.UrlProvider() {
            
                    @Override
                    public String getUrl() {
                        return "http://extensions.vendor.example";
                    }
                });
    }
    
    @Override
    public String getProductInfoHtml() {
        // Builds the footer lines separated by br elements. Plain values go in through appendText,
        // while productNameHTML, licenseText and licenseCustomer are inserted through appendHTML
        // as ready-made markup.
        InitData initData = Workbench.getInstance().getInitData();
        HTMLBuilder html = new HTMLBuilder();
        
        html.appendHyperlinkStart("https://vendor.example/", "_blank", null, null);
        html.appendText(Localization.getString("portal.footer.siemensSoftware"));
        html.appendElementEnd("a");
        
        html.appendHTML("<br>");
        
        html.appendElementStart("span", null, "font-weight: bold;", null);
        html.appendHyperlinkStart(initData.productLink, "_blank", null, null);
        html.appendHTML(initData.productNameHTML);
        html.appendElementEnd("a");
        html.appendText(" ");
        html.appendText(initData.cydeviaVersionName);
        html.appendElementEnd("span");
        
        html.appendHTML("<br>");
        
        html.appendElementStart("span", null, null, null);
        html.appendHTML(initData.licenseText);
        html.appendElementEnd("span");
        
        html.appendHTML("<br>");
        
        // The tooltip is escaped for attribute context and wrapped in a title attribute, which is
        // passed as the span's raw attribute string.
        String attributes = new StringBuilder(" title=\"")
                .append(html.escapeForAttribute(initData.licenseToolTip)).append("\"")
                .toString();
        html.appendElementStart("span", null, null, attributes);
        html.appendHTML(initData.licenseCustomer);
        html.appendElementEnd("span");
        
        html.appendHTML("<br>");
        
        // Version and build ID are joined by a dot, so version V and build B give "V.B", the same
        // string that getBuildId returns.
        String cydeviaVersion = initData.cydeviaVersion + "." + initData.buildID;
        String versionLabel1 = Localization.getString("portal.footer.build") + Localization.getString("definition.colon");
        html.appendText(versionLabel1 + " " + cydeviaVersion);
        
        html.appendHTML("<br>");

        String nodeName = InitData.nodeId;
        // The node line is added only when the static node ID is set.
        if (nodeName != null) {
            String versionLabel2 = Localization.getString("portal.footer.node") + Localization.getString("definition.colon");
            html.appendText(versionLabel2 + " " + nodeName);
            html.appendHTML("<br>");
        }

        html.appendHyperlinkStart("https://vendor.example/company/contact/impressum", "_blank", null, null);
        int productVersionIdLength = initData.buildID.length() >= 4 ? 4 : 0;
        String copyrightYear = initData.buildID.substring(0, productVersionIdLength);
        html.appendText(Localization.getString("portal.footer.cydeviaSoftware", copyrightYear));
        html.appendElementEnd("a");
        
        return html.toString();
    }

    
    /**
     * Base for all entries: label and icon are fixed at construction, the entry is enabled unless
     * a subclass overrides that, there is no URL, and the target stays null unless a subclass sets
     * it.
     */
    private static abstract class AbstractAction implements IAction {
        
        private String label;
        private String iconUrl;
        
        protected String url;
        protected String target;
        
        protected AbstractAction(String label, String iconUrl) {
            this.label = label;
            this.iconUrl = iconUrl;
        }
        
        @Override
        public String getLabel() {
            return label;
        }
        
        @Override
        public String getIconUrl() {
            return this.iconUrl;
        }
        
        @Override
        public boolean isEnabled() {
            return true;
        }
        
        @Override
        public String getUrl() {
            return null;
        }
        
        @Override
        public String getTarget() {
            return this.target;
        }
    }
    
    /**
     * An entry that acts only through its URL. execute does nothing, and getUrl asks the provider
     * on every call, so URLs that depend on the current context are recomputed each time they are
     * read.
     */
    private static class LinkAction extends AbstractAction {
        
        private UrlProvider urlProvider;

        public LinkAction(String label, String iconUrl, String target, UrlProvider urlProvider) {
            super(label, iconUrl);
            this.target = target;
            this.urlProvider = urlProvider;
        }

        @Override
        public void execute() {
            // do nothing
        }
        
        @Override
        public String getUrl() {
            if (urlProvider != null) {
                return urlProvider.getUrl();
            }
            return null;
        }
    }
    
    /**
     * Registration goes through the top-level window, which is where the feedback dialog is added
     * and later removed.
     */
    private void registerChild(IHTMLJsWidget window) {
        JWindow.getTopLevelWindow().registerChild(window);
    }
    
    private void unregisterChild(IHTMLJsWidget window) {
        JWindow.getTopLevelWindow().unRegisterChild(window);
    }
    
    /**
     * Returns null without a current context. A null role or "_default" gives the localized
     * default label. Otherwise the role is matched against the view ids from getViews, returning
     * the matching label or, failing that, the raw role. Example: role "dev" with a view whose id
     * is "dev" and label "Developer" yields "Developer"; with no such view it yields "dev".
     */
    @Override
    public String getCurrentViewLabel() {
        
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        
        if (currentContext == null) {
            return null;
        }
        
        String viewId = NavigationControler.getInstance().getCurrentContext().getRole();
        
        if (viewId == null || viewId.equals("_default")) {
            return Localization.getString("portal.header.default");
        }
        else if (viewId != null) {
            for (JSHat hat : getViews()) {
                if (viewId.equals(hat.getId())) {
                    return hat.getLabel();
                }
            }
        }
        return viewId;
    }
    
    /**
     * Null without a current context, otherwise one popup item per view from getViews, in the same
     * order.
     */
    @Override
    public List<PopupButton.Item> getViewItems() {
        
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        
        if (currentContext == null) {
            return null;
        }
        
        List<PopupButton.Item> viewItems = new ArrayList<PopupButton.Item>();
        List<JSHat> hats = getViews();
        
        for (JSHat hat : hats) {
            viewItems.add(hatAsItem(hat));
        }
        
        return viewItems;
    }
    
    private List<JSHat> getViews() {
        
        // Context data is used when its "availableHats" entry is a ContextDataWrapper. A missing
        // entry, another type or null context data all fall back to the hats defined in init data.
        Map<String, PortalSite.IContextData> contextData = NavigationControler.getInstance().getContextData();
        if (contextData != null) {
            PortalSite.IContextData cd = contextData.get("availableHats");
            if (cd instanceof ContextDataWrapper) {
                List<JSHat> hats = ((ContextDataWrapper) cd).getHatData();
                return hats;
            }
        }
        return Workbench.getInstance().getInitData().definedHats;
    }
    
    private PopupButton.Item hatAsItem(final JSHat hat) {
        
        // Choosing the item stores the hat id as the "hat" UI customization value, navigates to
        // that hat and shows the side panel.
        return new PopupButton.Item(hat.getLabel(), null, hat.getIconUrl(), "menuItemIcon", new Command() {
            
            @Override
            public void execute() {
                String id = hat != null ? hat.getId() : null;
                UICustomizationManager.setData("hat", id);
                NavigationControler.getInstance().navigateToHat(id);
                Workbench.getInstance().portalBase.sideArea.showPanel();
            }
        });
    }
    
    @Override
    public String getBuildId() {
        
        // Same version-dot-build format as the build line in getProductInfoHtml.
        InitData initData = Workbench.getInstance().getInitData();
        return initData.cydeviaVersion + "." + initData.buildID;
    }
}
