/*
 * Builds and parses the portal's wiki navigation paths and folders. A space id and page name
 * become a "wiki/<space>/<page>" page path, with the default space left out, and a space id and
 * module name become a "modules/<space>/<module>" data-store path. createWikiFolder and
 * createSpaceFolder build the root and space folders. createIndexPage hangs an index page under
 * such a folder, using a hash built from getWikiPagePath. The two getSpaceId methods reverse these
 * formats by taking the text between the prefix and the last slash.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class WikiNavigationHelper {

    public static final String DEFAULT_SPACE_ID = "_default";
    public static final String INDEX_ID = "_index";
    public static final String HOME_PAGE_NAME = "Home";

    /**
     * Null, whitespace-only and "_default" ids all count as the default space.
     */
    public static boolean isDefaultSpace(String spaceId) {
        if (spaceId == null || spaceId.trim().isEmpty() || DEFAULT_SPACE_ID.equals(spaceId)) {
            return true;
        }
        return false;
    }

    /**
     * Appends the page to parentFolder's children and sets the back link, so parentFolder must
     * already hold a non-null children list, as folders from createWikiFolder and
     * createSpaceFolder do. Space "dev" gives the path "wiki/dev/_index", and "_default" gives
     * "wiki/_index".
     */
    public static IPage createIndexPage(String spaceId, Folder parentFolder, IPortalSite site) {
        String icon = "/cydevia/ria/images/topicIconsSmall/index.png";
        String path = getWikiPagePath(spaceId, INDEX_ID);
        String urlHash = PortalService.getPortal().createUrlHash(site.getContext(), path, null);
        JSPage page = new JSPage(INDEX_ID, icon, Localization.getString("navigation.topic.index"), urlHash, null, null, null, null, true, false,
                JSPageWidgetEnum.WikiIndex, false);
        page.setPortalSite(site);
        parentFolder.getChildren().add(page);
        page.setParent(parentFolder);
        return page;
    }

    /**
     * A null or empty projectId selects the global wiki hash, and any other value selects the
     * project wiki hash. "".equals(null) is false, so a null id falls through to the null check
     * and takes the global branch.
     */
    public static String createIndexUrlHash(String projectId, String spaceId, String baseline) {
        if (!"".equals(projectId) && projectId != null) {
            return PortalService.getPortal().createProjectWikiUrlHash(projectId, spaceId, INDEX_ID, baseline, null);
        } else {
            return PortalService.getPortal().createGlobalWikiUrlHash(null, spaceId, INDEX_ID, baseline, null);
        }
    }

    /**
     * Only the string shape is checked: both "wiki/dev/_index" and "wiki/_index" match.
     */
    public static boolean isWikiIndexPagePath(String pagePath) {
        if (pagePath != null && pagePath.startsWith("wiki/") && pagePath.endsWith("/_index")) {
            return true;
        }
        return false;
    }

    /**
     * A null or default space leaves the page name unchanged. ("dev", "Home") gives "dev/Home",
     * and ("_default", "Home") gives "Home".
     */
    public static String getSubPath(String spaceId, String pageName) {
        String subPath = pageName;
        if (spaceId != null && !WikiNavigationHelper.DEFAULT_SPACE_ID.equals(spaceId)) {
            subPath = spaceId + "/" + subPath;
        }
        return subPath;
    }

    public static String getWikiPagePath(String spaceId, String moduleName) {
        String subPath = getSubPath(spaceId, moduleName);
        String path = "wiki/" + subPath;

        return path;
    }

    /**
     * For "wiki/dev/Home" the last slash is at 8, so the result is substring(5, 8), which is
     * "dev". For "wiki/Home" the last slash is at 4, so the method returns null, which is what
     * default-space paths yield.
     */
    public static String getSpaceIdFromPagePath(String pagePath) {
        if (pagePath == null) {
            return null;
        }
        pagePath = JSSharedUtil.removeSlashes(pagePath);

        if (!pagePath.startsWith("wiki/")) {
            return null;
        }

        int index = pagePath.lastIndexOf('/');

        // A last slash at or before the end of the "wiki/" prefix means there is no space segment.
        if (index <= "wiki/".length()) {
            return null;
        }

        return pagePath.substring("wiki/".length(), index);
    }

    /**
     * The start index skips the first "modules" and one separator. For "modules/dev/Home" the
     * start is 8 and the last slash is 11, giving "dev". For "modules/Home" the last slash is 7,
     * which is not past 8, so the result is null.
     */
    public static String getSpaceIdFromDSPath(String dsPath) {
        if (!PortalService.getPortal().isModulesPath(dsPath)) {
            return null;
        }

        int index = dsPath.indexOf("modules") + "modules".length() + 1;
        if (dsPath.length() > index) {
            int endIndex = dsPath.lastIndexOf('/');
            if (endIndex > index) {
                return dsPath.substring(index, endIndex);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * A null space becomes "_default", so unlike in page paths the default space does appear here:
     * (null, "Home") gives "modules/_default/Home".
     */
    public static String getNewModuleDsPath(String spaceId, String moduleName) {
        if (spaceId == null) {
            spaceId = DEFAULT_SPACE_ID;
        }
        String dsPath = "modules/" + spaceId + "/" + moduleName;
        return dsPath;
    }

    public static Folder createWikiFolder() {
        // The root starts with an empty mutable children list so that space folders and pages can
        // be appended to it.
        Folder wikiFolder = new Folder("wiki", null, Localization.getString("navigation.topic.documentsAndWiki"), null, null, false, null);
        wikiFolder.setChildren(new ArrayList<>());
        return wikiFolder;
    }
    
    /**
     * A blank id is normalised to "_default", and the default space gets a null display name while
     * other spaces use their id. When wikiFolder is null, a new root is made that can be reached
     * only through the returned folder's parent.
     */
    public static Folder createSpaceFolder(Folder wikiFolder, String spaceId) {
        if (spaceId == null || spaceId.trim().length() == 0) {
            spaceId = DEFAULT_SPACE_ID;
        }
        if (wikiFolder == null) {
            wikiFolder = createWikiFolder();
        }
        String spaceName = WikiNavigationHelper.DEFAULT_SPACE_ID.equals(spaceId) ? null : spaceId;
        Folder spaceFolder = new Folder(spaceId, null, spaceName, null, null, false, null);
        spaceFolder.setChildren(new ArrayList<>());
        spaceFolder.setParent(wikiFolder);
        wikiFolder.getChildren().add(spaceFolder);
        return spaceFolder;
    }
}
