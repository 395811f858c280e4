/*
 * Navigation model of one portal site: a root folder tree plus the site's context, shortcut data,
 * favorites and keyed context data. getPage resolves a URL path against the tree one segment at a
 * time and returns a page customized with the requested sub-path and parameters. getShortcutPage
 * resolves shortcuts through getPage, falling back between the workitems and module pages.
 * createSiteForDsPath derives a site for a DS path scope.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("serial")
public class PortalSite implements IPortalSite {

    protected PortalSiteContext context;
    protected IFolder rootFolder;
    protected JSShortcutData shortcutData;
    protected boolean canUseAdminstration;
    protected LinkedHashMap<String, IContextData> contextData = new LinkedHashMap<String, IContextData>();
    protected ArrayList<JSShortcutData> favoritesShortcuts;

    public PortalSite() {
        super();
    }

    public PortalSite(PortalSiteContext context) {
        super();
        this.context = context;
    }

    public PortalSiteContext getContext() {
        return context;
    }

    /**
     * Returns null when no root folder is set, when a segment has no matching child, or when the
     * target folder has no default page.
     */
    public IPage getPage(String url, Map parameters, Map extendedParameters, boolean createSubPageIfNotFound) {

        if (rootFolder == null) {
            return null;
        } 

        url = JSSharedUtil.removeSlashes(url);

        // Only outside the administration perspective does an empty URL fall back to "home"; in
        // administration it reaches the default-page branch below.
        boolean isAdministration = context != null && "administration".equals(context.getPerspective());

        if (!isAdministration && (url == null || url.isEmpty())) {
            url = "home";
        } 

        List pathParts = splitPath(url);
        IPage defaultPage = rootFolder.getDefaultPage();

        // An empty path, or one equal to the root default page's full path, yields that default
        // page with its own sub-path kept.
        if (url == null || url.equals("") || pathParts.size() == 0 || url.equals(defaultPage.getFullPath())) {
            return defaultPage.getCustomizedPage(defaultPage.getSubPath(), parameters, extendedParameters);
        } 

        Folder folder = (Folder)rootFolder;

        while (true) {
            // Each pass consumes the first remaining segment and looks it up in the current
            // folder. A missing "overview" segment falls back to the folder's "home" child.
            String pathPart = (String)pathParts.remove(0);

            INode child = folder.getChild(pathPart);
            if (child == null) {
                if ("overview".equals(pathPart)) {
                    child = folder.getChild("home");
                }
                if (child == null) {
                    return null;
                }
            }

            // On the last segment, a folder resolves to its default page and a page to itself,
            // both with no sub-path.
            if (pathParts.size() == 0) {
                if (child.isFolder()) {
                    Folder childFolder = (Folder) child;
                    IPage childDefaultPage = childFolder.getDefaultPage();

                    if (childDefaultPage == null) {
                        return null;
                    } 
                    else {
                        return childDefaultPage.getCustomizedPage(null, parameters, extendedParameters);
                    }
                }
                else {
                    return ((IPage)child).getCustomizedPage(null, parameters, extendedParameters);
                }
            } 
            else {
                if (child.isFolder()) {
                    folder = (Folder)child;
                    continue;
                }
                else {
                    // A page with segments left over becomes the target when
                    // createSubPageIfNotFound is set: for "docs/guide/a/b" with guide a page, the
                    // sub-path is built from ["a", "b"] by Portal.partsToPath. Otherwise the loop
                    // continues in the same folder, so the next segment is looked up beside the
                    // page.
                    if (createSubPageIfNotFound) {
                        IPage page = (IPage)child;
                        String subPath = Portal.partsToPath(pathParts);
                        return page.getCustomizedPage(subPath, parameters, extendedParameters);
                    }
                    else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Splits on slashes and drops empty segments, so "a//b/" gives ["a", "b"].
     */
    private List splitPath(String path) {
        List pathParts = new ArrayList();

        if (path != null) {
            for (String part : path.split("/") ) {
                if (part != null && part.length() > 0) {
                    pathParts.add(part);
                }
            }
        }

        return pathParts;
    }

    /**
     * A shortcut that already holds a page returns it directly; otherwise its pagePath is resolved
     * with sub-pages allowed.
     */
    public IPage getShortcutPage(JSShortcutData shortcut) {
        if (shortcut.page != null) {
            return shortcut.page;
        }

        String pagePath = shortcut.pagePath; 
        IPage page = getPage(pagePath, null, null, true);

        if (page == null && pagePath != null) {
            // When a path starting with "workitems" does not resolve, the "module" page is tried.
            // A shortcut without a "tab" parameter is then replaced by a copy whose parameters add
            // tab=table; if cloning throws, the original shortcut is kept. A failing "module" path
            // is retried as "workitems".
            if (pagePath.startsWith("workitems")) {
                pagePath = "module";
                page = getPage(pagePath, null, null, true);

                if (shortcut.getParameters() == null || shortcut.getParameters().get("tab") == null) {
                    try {
                        JSShortcutData newShortcut = (JSShortcutData) shortcut.myClone();
                        newShortcut.setParameters(new LinkedHashMap<String,String>());
                        if (shortcut.getParameters() != null) {
                            newShortcut.getParameters().putAll(shortcut.getParameters());
                        }
                        newShortcut.getParameters().put("tab", "table");
                        shortcut = newShortcut;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else if (pagePath.equals("module")) { 
                pagePath = "workitems";
                page = getPage(pagePath, null, null, true);
            }
        }

        // The shortcut is applied only to a page whose path equals the possibly replaced pagePath;
        // any other result, including null, is returned as is.
        if (page != null && page.getPath().equals(pagePath)) {
            return page.getShortcutPage(shortcut);
        } 
        else {
            //page does not match its path
            return page;
        }
    }

    public IFolder getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(IFolder rootFolder) {
        this.rootFolder = rootFolder;
    }

    public @Nullable JSShortcutData getShortcutData() {
        return shortcutData;
    }

    public void setShortcutData(JSShortcutData shortcutData) {
        this.shortcutData = shortcutData;
    }

    public boolean canUseAdminstration() {
        return canUseAdminstration;
    }

    public void setCanUseAdminstration(boolean canUseAdminstration) {
        this.canUseAdminstration = canUseAdminstration;
    }

    /**
     * Requires a non-null context. The new context copies every field except the scope, which
     * becomes a DSPathScope for the same project id. The new root folder takes the original root's
     * children and default page. Favorites, shortcut data and context data are assigned by
     * reference.
     */
    public PortalSite createSiteForDsPath (String dsPath, boolean isFolder) {
        IScope resultScope = new DSPathScope(context.getScope().getProjectId(), dsPath, isFolder, false);
        PortalSiteContext resultContext = new PortalSiteContext(context.isPDIFilteringChecked(), context.getRole(), context.getPerspective(), context.getShortcutId(), resultScope, context.getBaseline());

        PortalSite result = new PortalSite(resultContext);

        if (rootFolder != null) {
            Folder newRootFolder = new Folder(null, null, null, null, null, false, null);
            newRootFolder.setChildren((ArrayList) rootFolder.getChildren());
            newRootFolder.setDefaultPage(rootFolder.getDefaultPage());
            result.rootFolder = newRootFolder;
        }
        result.favoritesShortcuts = favoritesShortcuts;
        result.shortcutData = shortcutData;
        result.canUseAdminstration = canUseAdminstration;
        result.contextData = contextData;
        return result;
    }

    /**
     * Shares the other site's context data map rather than copying it.
     */
    public void copyInfoFrom(PortalSite other) {
        canUseAdminstration = other.canUseAdminstration;
        contextData = other.contextData;
    }

    public interface IContextData extends IsSerializable {
    }

    public Map<String, IContextData> getContextData() {
        return contextData;
    }

    public void setFavoritesShortcuts(ArrayList<JSShortcutData> favoritesShortcuts) {
        this.favoritesShortcuts = favoritesShortcuts;
    }

    public ArrayList<JSShortcutData> getFavoritesShortcuts() {
        return favoritesShortcuts;
    }

}
