/*
 * Works out the permission an authentication source grants a login on a persistent object. It maps
 * the object to one or more repository paths, asks the source about each path, and keeps the most
 * restrictive answer. The context service and authentication source are injected through the
 * setters and must be set before the first lookup. When the feature is switched off, or the object
 * type maps to no path, the result is READ_WRITE.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IAuthSrcPermissionService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public class AuthSrcPermissionService implements IAuthSrcPermissionService {

	
	/**
	 * Read once per instance from a system property, which defaults to "true". Only the exact text
	 * "true", in any case, enables it.
	 */
	private boolean ENABLED = Boolean.valueOf(System.getProperty("com.cydevia.platform.persistence.IAuthSrcPermissionService.allowed", "true" ));
	private IContextService ctxService;
	private IAuthenticationSource authenticationSource;
	
	public void setContextService(IContextService ctxService) {
		this.ctxService = ctxService;
	}
	
	public void setAuthenticationSource(IAuthenticationSource authenticationSource) {
		this.authenticationSource = authenticationSource;
	}

	@Override
	public AuthenticationSourcePermission getAuthSrcPermission(String login, IPObject instance) {

		if(ENABLED) {
			String paths[] = getInstancePath(instance);
			if (paths != null) {
				AuthenticationSourcePermission result = AuthenticationSourcePermission.READ_WRITE;
				for(String path : paths) {
					AuthenticationSourcePermission current = authenticationSource.getAuthSrcPermission(path, login);
					// A lower ordinal is treated as more restrictive. The result starts at
					// READ_WRITE and only moves down, so for a module with two candidate paths the
					// stricter one wins.
					if(current.ordinal()<result.ordinal()) {
						result = current;
					}
				}
				return result;
			}
		}
		return AuthenticationSourcePermission.READ_WRITE;
	}

	private String[] getInstancePath(IPObject instance) {
		if (instance instanceof IModule) {
			IModule module = ((IModule)instance);
			String space  = module.getModuleFolder();
			String name = module.getModuleName();

			// A module with no folder is addressed by its name alone under the modules directory.
			String moduleLocation = space!=null ?  (space + "/" + name) : (name);
			String prefix = getContextLocation(instance).getLocationPath()+"/";
			String modulesDirOld = prefix +
								CydeviaProperties.MODULES_DIR_OLD.getLocationPath() + "/" + moduleLocation;
			String modulesDirNew = prefix +
								CydeviaProperties.MODULES_DIR_NEW.getLocationPath() + "/" + moduleLocation;
			// The old and new module directories are both checked unless they resolve to the same
			// path.
			if (modulesDirOld.equals(modulesDirNew)) {
				return new String[] {modulesDirOld};
			} else {
				return new String[] {modulesDirOld, modulesDirNew};
			}
			
		} else if (instance instanceof IWorkItem) {
			IWorkItem workItem = ((IWorkItem)instance);
			// Only stored, resolved work items are mapped. The walk stops at the nearest ancestor
			// named "workitems", and if none exists the method falls through to null.
			if (workItem.isPersisted() && (workItem.isResolved()) ) {
				ILocation location = workItem.getLocation();
				while(location != null && !"workitems".equals(location.getLastComponent())) {
					location = location.getParentLocation();
				}
				if(location!=null) {
					return new String[] {location.getLocationPath()};
				}
			}
		} else if (instance instanceof IWikiPage) {
			IWikiPage wikiPage = ((IWikiPage)instance);
			String pageLocation = wikiPage.getSpaceId() + "/"+ wikiPage.getPageName();
			// A wiki page without a project gets an empty context prefix, so its path starts with
			// "/_wiki".
			String contextLoc = "";
			if(wikiPage.getProject() != null) {
				contextLoc = getContextLocation(instance).getLocationPath();
			}
            return new String[] { contextLoc + "/" + "_wiki" + "/" + pageLocation };
		} else if (instance instanceof IRichPage) {
			IRichPage richPage = ((IRichPage)instance);
			String space  = richPage.getSpaceId();
			String name = richPage.getPageName();
			// A rich page without a space is addressed by its page name only.
			String loc = space!=null ?  (String.format("%s/%s",space, name)) : (name);
			String contextLoc = "";
			if(((IRichPage)instance).getProject() != null) {
				contextLoc = getContextLocation(instance).getLocationPath();
			}
            String path = String.format("%s/%s/%s",contextLoc, CydeviaProperties.RICHPAGE_DIR_NAME.getLocationPath(), loc);
            return new String[] {path};
		}
		
		
		return null;
	}

	/**
	 * A stored object uses its own context id. An unsaved one must be an IUniqueObject with a
	 * project, whose context supplies the location.
	 */
	private ILocation getContextLocation(IPObject instance) {
		IContextId ctxId = null;
		if(instance.isPersisted()) {
			ctxId = instance.getContextId();
		} else {
			IUniqueObject uniqueObject = ((IUniqueObject)instance);
			ctxId = uniqueObject.getProject().getContextId();
		}
		IContext ctx = ctxService.getContextforId(ctxId);
		return ctx.getLocation();
	}

}
