/*
 * Abstract navigation page that adds a sub-path, ordered URL parameters, extended parameters and
 * shortcut data to a node. String parameters are copied in the constructor and setParameters and
 * again by getParameters, so maps held by callers never alias the stored one. Extended parameters
 * are copied only in the constructor. getFullPath joins the node path with the sub-path, and
 * sameParameters tells callers whether a requested state differs from this page's.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Page extends Node implements IPage {
    protected String subPath;
    protected LinkedHashMap<String,String> parameters;
    protected LinkedHashMap<String,IExtendedParameter> extendedParameters;
    protected boolean supportsSubPath;
    protected JSShortcutData shortcutData;
    protected boolean discardSubPathWhenScopeChange;
    protected @Nullable String spaceTitle;

    public Page() {
        super();
    }
    
	public Page(String id, String iconUrl, String name, @Nullable String title, 
    		String urlHash, String subPath, Map<String, String> parameters, 
    		Map<String, IExtendedParameter> extendedParameters, String inaccesibleMsg, 
    		boolean isVisibleInTopics, boolean supportsSubPath, boolean discardSubPathWhenScopeChange) {
        super(id, iconUrl, name,  title, urlHash, inaccesibleMsg,  isVisibleInTopics);
        this.subPath = subPath;
        // LinkedHashMap keeps the caller's iteration order; a null map stays null rather than
        // becoming empty.
        this.parameters = parameters == null ? null : new LinkedHashMap<String,String>(parameters);
        this.extendedParameters = extendedParameters == null ? null : new LinkedHashMap<String,IExtendedParameter>(extendedParameters);
        this.supportsSubPath = supportsSubPath;
        this.discardSubPathWhenScopeChange = discardSubPathWhenScopeChange;
    }

    public @Nullable Map<String,String> getParameters() {
        return parameters == null ? null : new LinkedHashMap<String,String>(parameters);
    }

    public Map<String, IExtendedParameter> getExtendedParameters() {
        return extendedParameters;
    }

    @Override
    public boolean isPage() {
        return true;
    }

    /**
     * The sub-path must match exactly and parameters are compared with sameMaps. Extended
     * parameters are ignored whenever this page carries shortcut data.
     */
    protected boolean sameParameters(String newSubPath, Map<String,String> newParameters, Map<String, IExtendedParameter> newExtendedParameters) {
        if (JSSharedUtil.areEqual(subPath, newSubPath) &&
                sameMaps (parameters, newParameters) && 
                (shortcutData != null || sameMaps(extendedParameters, newExtendedParameters))) {
            return true;
        }
        else {
            return false;
        }
    }

	/**
	 * Treats null and empty maps as equal: (null, {}) and ({}, null) give true, ({a=1}, {a=1})
	 * gives true through Map.equals, and ({a=1}, null) gives false.
	 */
	public static boolean sameMaps(Map m1, Map m2) {
		if (
                (
                        (m1 == null || m1.size() == 0) &&
                        (m2 == null || m2.size() == 0) 
                ) 
                ||
                (
                        m1 != null && 
                        m1.equals(m2)
                )
            ) {
            return true;
        }

		return false;
	}

    /**
     * Needs portalSite to have been set with setPortalSite first, because its context is passed to
     * the portal.
     */
    protected String getShortcutUrlHash(JSShortcutData shortcut) {
        return getPortal().createShortcutUrlHash(portalSite.getContext(), shortcut);
    }

    protected Portal getPortal () {
        return (Portal) PortalService.getPortal();
    }

    public JSShortcutData getShortcutData() {
        return shortcutData;
    }

    public String getSubPath() {
        return subPath;
    }
    
    /**
     * Strips every leading slash and turns an empty remainder into null: "//a/b" becomes "a/b" and
     * "///" becomes null. Trailing slashes are kept.
     */
    protected String normalizeSubPath(String subPath) {
        if (subPath != null) {
            while (subPath.startsWith("/")) {
                subPath = subPath.substring(1);
            }
            if (subPath.length() == 0) {
                subPath = null;
            }
        }
        
        return subPath;
    }
    
    /**
     * Returns null when a sub-path is present but this page does not support one. Otherwise it
     * appends the sub-path, so path "docs/guide" with sub-path "x/y" gives "docs/guide/x/y".
     */
    public String getFullPath() {
        String path = getPath();
        if (subPath != null) {
            if (supportsSubPath) {
                path += "/" + subPath;
            } else {
                return null;
            }
        } 
        return path;
    }
    
    public boolean supportsSubPath() {
        return supportsSubPath;
    }

    public boolean isDiscardSubPathWhenScopeChange() {
        return discardSubPathWhenScopeChange;
    }

	@Override
	public @Nullable String getSpaceTitle() {
		return spaceTitle;
	}

	@Override
	public void setSpaceTitle(@Nullable String spaceTitle) {
		this.spaceTitle = spaceTitle;
	}

	@Override
	public String toString() {
		return "Page [id=" + id + " name=" + name + " title=" + title + " spaceTitle=" + spaceTitle + "]";
	}

	@Override
	public void setParameters(@NotNull Map<String, String> parameters) {
		this.parameters = new LinkedHashMap<String, String>(parameters);
	}
    
}
