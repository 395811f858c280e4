/*
 * Holds one navigation shortcut: its name, a definition scope code, an IScope, a target page path
 * and subpath, plain and extended parameters, and an icon. getID adds a scope prefix to the name,
 * and the two static helpers detect and strip that prefix again. getPersistAttributes flattens the
 * object into one map, encoding the scope with getPersistScope. initFromPersistAttaributes
 * rebuilds the object with decodeScope and an IExtParamFactory that decides, key by key, whether a
 * value is an extended parameter. Most of the INode-style accessors near the end return fixed
 * values.
 */
package com.cydevia.portal.shared.navigation;

import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSShortcutData extends JSListItem implements INode {

    /**
     * Returns the extended parameter for a persisted key, or null when the key is a plain
     * parameter; initFromPersistAttaributes routes each leftover entry on that result.
     */
    public static interface IExtParamFactory {
        IExtendedParameter create(String key);
    }

    /**
     * Values 1 to 4 select the ID prefix in getID; the field default of 0 matches none of them, so
     * getID returns null.
     */
    public static final int DEFINITION_SCOPE_GLOBAL = 1;
    public static final int DEFINITION_SCOPE_PROJECT = 2;
    public static final int DEFINITION_SCOPE_USER = 3;
    public static final int DEFINITION_SCOPE_FAVORITES = 4;
    
    private static final String ID_PREFIX_USER = "user/";
    private static final String ID_PREFIX_PROJECT = "project/";
    private static final String ID_PREFIX_FAVORITES = "favorites/";
    
    /**
     * These fixed keys share one namespace with parameter keys. A parameter with the same key as
     * one of these overwrites it in getPersistAttributes and is read back as that attribute.
     */
    private final static String AT_NAME = "name";
    private final static String AT_SCOPE = "scope";
    private final static String AT_PERSPECTIVE = "perspective";
    private final static String AT_PAGE_PATH = "pagePath";
	private final static String AT_SUB_PATH = "subPath";
    private final static String AT_ICON = "icon";

    public int definitionScope;
    public String name;
    public IScope scope;
    public String perspective;
    
    public String pagePath;
	public String subPath;
	private LinkedHashMap<String, String> parameters;
    private LinkedHashMap<String, IExtendedParameter> extendedParameters;
    
    public String icon;
    
    public boolean cannotBeRemoved;
    public boolean cannotBeMoved;
    /**
     * Object can contain the page for ui.
     */
    public IPage page;
    public boolean cannotBeRenamed;

    @Override
    public String getID() {
        // Example: definitionScope 2 and name "Bugs" give "project/Bugs". Global scope uses the
        // bare name.
        switch (definitionScope) {
        case DEFINITION_SCOPE_GLOBAL:
            return name;
        case DEFINITION_SCOPE_PROJECT:
            return ID_PREFIX_PROJECT + name;
        case DEFINITION_SCOPE_USER:
            return ID_PREFIX_USER + name;
        case DEFINITION_SCOPE_FAVORITES:
            return ID_PREFIX_FAVORITES + name;
        default:
            return null;
        }
    }

    public static int getDefinitionScopeFromId(String id) {
        // Prefixes are checked in a fixed order, and an ID without one falls back to global:
        // "favorites/Mine" gives 4 and "Mine" gives 1. A null id throws NullPointerException.
        if (id.startsWith(ID_PREFIX_PROJECT))
        	return JSShortcutData.DEFINITION_SCOPE_PROJECT;
        else if (id.startsWith(ID_PREFIX_USER))
        	return JSShortcutData.DEFINITION_SCOPE_USER;
        else if (id.startsWith(ID_PREFIX_FAVORITES))
        	return JSShortcutData.DEFINITION_SCOPE_FAVORITES;
        else
        	return JSShortcutData.DEFINITION_SCOPE_GLOBAL;
    }

    /**
     * Strips the same prefix that getDefinitionScopeFromId detects: "user/Mine" gives "Mine", and
     * an unprefixed ID is returned unchanged.
     */
    public static String getNameFromId(String id) {
        if (id.startsWith(ID_PREFIX_PROJECT))
        	return id.substring(ID_PREFIX_PROJECT.length());
        else if (id.startsWith(ID_PREFIX_USER))
        	return id.substring(ID_PREFIX_USER.length());
        else if (id.startsWith(ID_PREFIX_FAVORITES))
        	return id.substring(ID_PREFIX_FAVORITES.length());
        else
        	return id;
    }
    
    public Map getPersistAttributes() {
        Map result = new LinkedHashMap();
        result.put(AT_NAME, this.name);
        if (this.scope != null) {
        	result.put(AT_SCOPE, getPersistScope());
		}
        // A perspective of "projects" is not written, so after initFromPersistAttaributes it comes
        // back null.
        if (this.perspective != null && !"projects".equals(this.perspective))
        	result.put(AT_PERSPECTIVE, this.perspective);
        result.put(AT_PAGE_PATH, this.pagePath);
        if (this.subPath != null && this.subPath.length() > 0)
        	result.put(AT_SUB_PATH, this.subPath);
        if (this.icon != null)
        	result.put(AT_ICON, this.icon);
        if (getParameters() != null) {
           for (Object element : getParameters().entrySet()) {
               Map.Entry entry = (Map.Entry) element;
               Object key = entry.getKey();
               // The IPage.SHORTCUT key is skipped here. Extended parameters are not filtered and
               // are stored through serialize().
               if (!IPage.SHORTCUT.equals(key))
            	   result.put(key, entry.getValue());
           }
        }
        if (this.getExtendedParameters() != null) {
            for (Object element : this.getExtendedParameters().entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                Object key = entry.getKey();
                IExtendedParameter exPar = (IExtendedParameter) entry.getValue();
                result.put(key, exPar.serialize());
            }
        }

        return result;
    }

    public void initFromPersistAttaributes(Map attributes, IExtParamFactory factory) {
        // Each known key is removed from the caller's map, so afterwards that map holds only
        // parameter entries. definitionScope is not among the attributes and keeps its current
        // value.
        this.name = (String) attributes.remove(AT_NAME);
        this.scope = decodeScope((String) attributes.remove(AT_SCOPE));
        this.perspective = (String) attributes.remove(AT_PERSPECTIVE);
        this.pagePath = (String) attributes.remove(AT_PAGE_PATH);
        this.subPath = (String) attributes.remove(AT_SUB_PATH);
        this.icon = (String) attributes.remove(AT_ICON);
        // A missing or empty icon falls back to a fixed blank image path.
        if (this.icon == null || this.icon.isEmpty())
            this.icon = "/cydevia/ria/images/blank.gif";

        // Fresh maps are installed first because the loop writes through the getters straight into
        // the stored maps.
        setParameters(new LinkedHashMap<String, String>());
        setExtendedParameters(new LinkedHashMap<String, IExtendedParameter>());
        Iterator iter = attributes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // When the factory returns null, the value stays a plain string parameter; otherwise
            // the value string initialises the returned extended parameter. A null factory throws
            // as soon as any entry is left.
            IExtendedParameter exParameter = factory.create(key);
            if (exParameter == null) {
            	getParameters().put(key, value);
            } else {
            	exParameter.inititFromSerialized(value);
                getExtendedParameters().put(key, exParameter);
            }
        }
        // Empty maps are turned back into null, so attributes that hold only name and pagePath
        // leave both maps null.
        if (getParameters().size() == 0)
            setParameters(null);
        if (getExtendedParameters().size() == 0)
        	setExtendedParameters(null);
    }
    
    private IScope decodeScope(String value) {
    	if (value == null || value.length() == 0)
    		return null;
		// Group and project values are cut after the prefix plus one separator: "group/A/B" gives
		// group path "A/B", and "project/p1" gives "p1". GROUP is tested before PROJECT.
		if (value.startsWith(IScope.GROUP)) {
			return new ProjectGroupScope(value.substring(IScope.GROUP.length() + 1));
		}
		if (value.startsWith(IScope.PROJECT)) {
			return new ProjectScope(value.substring(IScope.PROJECT.length() + 1));
		}
		// For the remaining types the project ID lies between the first and second slash, and the
		// path keeps its leading slash: "document/p1/a/b" gives project "p1" and path "/a/b".
		// Values with fewer than two slashes, or with an unknown prefix, yield null.
		int index1 = value.indexOf('/');
		int index2 = value.indexOf('/', index1 + 1);
		if (index1 >= 0 && index2 >= 0) {
			String projectId = value.substring(index1 + 1, index2);
			String path = value.substring(index2);
			if (value.startsWith(IScope.DOCUMENT_FOLDER))
				return new DSPathScope(projectId, path, true, false);
			if (value.startsWith(IScope.DOCUMENT))
				return new DSPathScope(projectId, path, false, false);
			if (value.startsWith(IScope.SOURCE_CODE))
				return new DSPathScope(projectId, path, false, true);
		}
		return null;
    }
    
    private String getPersistScope() {
		// A group path wins over everything else. Otherwise a non-empty DS path picks doc_folder,
		// source_code or document, with the folder flag checked first, and only without a DS path
		// does the plain project form apply.
		if (this.scope.getProjectGroupPath() != null)
			return IScope.GROUP + "/" + this.scope.getProjectGroupPath();
		String dspath = JSSharedUtil.removeSlashes(this.scope.getDSPath());
		if (dspath != null && dspath.length() > 0) {
			String typePrefix;
			if (this.scope.isDSFolder()) {
				typePrefix = IScope.DOCUMENT_FOLDER;
			} else if (this.scope.isSourceCodeFolder()) {
				typePrefix = IScope.SOURCE_CODE;
			} else {
				typePrefix = IScope.DOCUMENT;
			}
			return typePrefix + "/" + this.scope.getProjectId() + "/" + dspath;
		}
		return IScope.PROJECT + "/" + this.scope.getProjectId();
    }

    @Override
    public boolean equals(Object object) {
        // Equality needs the inherited equality plus a matching name and definition scope. An
        // argument that is not a JSShortcutData fails the cast and returns false.
        boolean superResult = super.equals(object);
        try {
            JSShortcutData other = (JSShortcutData) object;
            if (!superResult || !JSSharedUtil.areEqual(this.name, other.name) || this.definitionScope != other.definitionScope)
                return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean equalLocation(JSShortcutData other, boolean ignoreParameters) {
        try {
            // When parameters count, an empty map on other is treated as null, while this side's
            // map is compared as stored.
            boolean equalParameters = ignoreParameters ? true : JSSharedUtil.areEqual(this.parameters,
                    other.parameters != null && other.parameters.size() == 0 ? null : other.parameters);
            // The page path must match, then the subpath. A null other throws inside the try and
            // yields false.
            if (!JSSharedUtil.areEqual(this.pagePath, other.pagePath)) {
            	return false;
            }
            if (JSSharedUtil.areEqual(this.subPath, other.subPath) && equalParameters)
                return true;
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
    
    public boolean equalFullPath(@NotNull JSShortcutData other) {
    	return JSSharedUtil.areEqual(getFullPath(), other.getFullPath());
    }

	@NotNull
	public String getFullPath() {
		// Joins with "/" only when both parts are set: "wiki" and "Home" give "wiki/Home". A lone
		// part is returned as is, and both null give "".
		if (this.pagePath == null && this.subPath == null) {
			return "";
		}
		if (this.subPath == null) {
			return this.pagePath;
		} else if (this.pagePath == null) {
			return this.subPath;
		} else {
			return this.pagePath + "/" + this.subPath; 
		}
	}

    @Override
    public Object myClone() {
        // Copies the scalar fields and gives the clone its own parameter maps through the copying
        // setters, but the IExtendedParameter objects and the scope are shared. page,
        // cannotBeRemoved, cannotBeMoved and cannotBeRenamed stay at their defaults.
        JSShortcutData result = new JSShortcutData();
        super.copyValuesTo(result);
        result.name = this.name;
        result.scope = this.scope;
        result.definitionScope = this.definitionScope;
        result.pagePath = this.pagePath;
        result.subPath = this.subPath;
        result.setParameters(this.parameters);
        result.perspective = this.perspective;
        result.setExtendedParameters(this.extendedParameters);
        result.icon = this.icon;
        return result;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    public void setParameters(Map<String,String> parameters) {
    	// Stores a copy, so later changes to the caller's map do not reach this object; null
    	// clears the parameters.
    	this.parameters = parameters == null ? null : new LinkedHashMap<String, String>(parameters);
    }

    public LinkedHashMap<String,String> getParameters() {
		return this.parameters;
	}

    public void setExtendedParameters(Map<String,IExtendedParameter> extendedParameters) {
    	this.extendedParameters = extendedParameters == null ? null : new LinkedHashMap<String, IExtendedParameter>(extendedParameters);
    }

	public LinkedHashMap<String, IExtendedParameter> getExtendedParameters() {
		return this.extendedParameters;
	}

    @Override
    public String toString() {
        return name;
    }

    /*
     * Implementation of virtual methods
     */

    @Override
    public String getUrlHash() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean isVisibleInTopics() {
        return true;
    }

    @Override
    public String getInaccesibleMsg() {
        return null;
    }
   
    @Override
    public IPortalSite getPortalSite() {
        return null;
    }

	/**
	 * Shortcuts objects cannot be a folders.
	 * 
	 * @return false.
	 */
    @Override
    public boolean isFolder() {
        return false;
    }

	/**
	 * Shortcuts objects are not pages.
	 * 
	 * @return false.
	 */
    @Override
    public boolean isPage() {
        return false;
    }

    @Override
    public INode getParent() {
        return null;
    }

	/**
	 * @return the shortcut name.
	 */
	@Override
	@NotNull
	public String getTitleOrName() {
		return this.name;
	}

	/**
	 * Shortcut can return only null.
	 * 
	 * @return null.
	 */
	@Override
	@Nullable
	public String getTitle() {
		return null;
	}

	@Override
	public void setUrlHash(@NotNull String hash) {
		// shortcuts ignore the URL hash
	}

	/**
	 * Shortcuts have no title.
	 * 
	 * @param title new title
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void setTitle(@Nullable String title) {
		throw new UnsupportedOperationException();
	}
}
