/*
 * Lists hats, works out which hats a user or role may use, and saves a hat's roles configuration.
 * Hat lists come from a repository configuration that is defined on first use over the hats folder
 * and read per context by HatDataHandler, which builds one hat per subfolder from its
 * hat.properties. getAllDefinedHats merges the project hats over the global ones. Role checks read
 * each hat's roles.xml through PDIConfigResolver with rolesDataHandler, which parses the file into
 * roles and serializes a RolesConfig back. When the tracker policy forbids PDI, getDefinedHats
 * returns only the default hat, the availability methods skip role filtering, and
 * getRolesDefinedToHat returns an empty set.
 */
package com.cydevia.alm.projects.web.server;

import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.PDIDataHandler;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.RolesConfig;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Reading and saving hats related data
 */
public class HatService {
	
	
	/**
	 * The services are looked up once, at class load, and shared by all static methods.
	 */
	protected static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	protected static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
	/**
	 * rs also serves as the lock that keeps concurrent callers from defining the same
	 * configuration id twice.
	 */
	private static final IRepositoryConfigService rs  = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
	
	/**
	 * The configuration id under which the hats folder is registered with HatDataHandler.
	 */
	private static final String HAT_CONFIG_ID="com.cydevia.alm.projects.web.server.hatConfigId";
	private static final Logger log = Logger.getLogger(HatService.class);
	public static final String HATS_FOLDER=".cydevia/hats/";


	/**
	 * A read-only handler: only readLocations is supported, and it treats the first location as
	 * the hats folder and ignores any others.
	 */
	private static final class HatDataHandler implements IDataHandler {
		public Object readLocation(ILocation location, IDataHandlerContext context) {
			throw new UnsupportedOperationException();
		}
		@SuppressWarnings("unchecked")
		public Object readLocations(List locations, IDataHandlerContext context) {
			List hats=new ArrayList<JSHat>();
			if (!locations.isEmpty()) {
				ILocation pdiFolder= (ILocation) locations.get(0);
				try {
					IRepositoryReadOnlyConnection connection = context.getRepositoryService().getReadOnlyConnection(pdiFolder);
					// Each direct sublocation is one hat, identified by its last path component.
					List subLocs = connection.getSubLocations(pdiFolder, false);
					for (int i=0;i<subLocs.size();i++) {
						ILocation subLoc=(ILocation)subLocs.get(i);
						String hatFolder=subLoc.getLastComponent();
						ILocation hatPropertiesFile = subLoc.append("hat.properties");
						Properties hatProperties = new Properties();
						InputStream content = null;
						try {
							// A RuntimeException here leaves the properties empty, so the hat is
							// still added with a null name and icon URL; the finally block closes
							// the stream in every case.
							content = context.getRepositoryService().getReadOnlyConnection(hatPropertiesFile).getContent(hatPropertiesFile);
							hatProperties.load(content);
						}
						catch (RuntimeException e) {
							if (log.isDebugEnabled()) {
								log.debug("Unable to read properties for hat "+hatPropertiesFile, e);
							}
						}
						finally {
							if (content != null) {
								try {
									content.close();
								}
								catch (Exception e) {
									log.debug("Unable to close properties for hat "+hatPropertiesFile, e);
								}
							}
						}
						JSHat hat=new JSHat(hatFolder, hatProperties.getProperty("name"), hatProperties.getProperty("iconURL"));
						//Put the default hat at the beginning
						if (hat.getId()==null) {
							hats.add(0, hat);
						}
						else {
							hats.add(hat);
						}
					}
				}
				catch (Exception e) {
					// A failure while listing the folder is logged, and the hats collected up to
					// that point are kept.
					log.error("Error while getting global hats from "+LocationUtils.getLocationString(pdiFolder), e);
				}
			}
			// No locations, no subfolders, or a failure before the first hat all end in a list
			// holding just the default hat.
			if (hats.isEmpty()) {
				hats.add(createDefaultHat());
			}
			return hats;
		}
		public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
			throw new UnsupportedOperationException();
		}
	}
	
	@NotNull
	public static ArrayList<JSHat> getDefinedHats() {
		return getDefinedHats(ContextId.getGlobalContextId("default"));
	}
	
	/**
	 * Returns the hats defined in the given context. The hats folder is
	 * .cydevia/hats; each subfolder is one hat, described by its hat.properties.
	 * Without PDI only the default hat is returned.
	 */
	@NotNull
	public static ArrayList<JSHat> getDefinedHats(@NotNull IContextId contextId) {
		if (!trackerService.getTrackerPolicy().canUsePDI()) {
			return new ArrayList<JSHat>(Collections.singletonList(createDefaultHat()));
		}
		// The check and the definition run under the lock on rs, so concurrent first calls define
		// the configuration only once.
		synchronized (rs) {
			if (!rs.isConfigurationDefined(HAT_CONFIG_ID)) {
				rs.defineConfiguration(HAT_CONFIG_ID, false, false, HATS_FOLDER, new HatDataHandler());
			}		
		}
		IConfig config = rs.getReadConfiguration(HAT_CONFIG_ID, contextId);
		@SuppressWarnings("unchecked")
		ArrayList<JSHat> list = (ArrayList<JSHat>) config.getData();
		// A null result from the configuration becomes an empty list, which keeps the @NotNull
		// contract.
		return list != null ? list : new ArrayList<JSHat>();
	}
	
	/**
	 * Project hats come first and win over global hats with the same id; two hats that both have a
	 * null id also count as the same hat. For example, project [A, B] and global [B, C] give [A, B
	 * from the project, C].
	 */
	@NotNull
	public static ArrayList<JSHat> getAllDefinedHats(@NotNull IContextId contextId) {
		ArrayList<JSHat> projectHats = getDefinedHats(contextId);
		ArrayList<JSHat> globalHats = getDefinedHats();
		ArrayList<JSHat> allDefinedHats = new ArrayList<JSHat>(projectHats);
		for (JSHat globalHat : globalHats) {
			boolean isRedefinedInProject = false;
			for (JSHat projectHat : projectHats){
				String globalHatId = globalHat.getId();
				String projectHatId =projectHat.getId();
				if (globalHatId != null && projectHatId !=null && globalHatId.equals(projectHatId)){
					isRedefinedInProject = true;
					break;
				} else if (globalHatId == null && projectHatId ==null){
					isRedefinedInProject = true;
					break;
				}
			}
			if (!isRedefinedInProject){
				allDefinedHats.add(globalHat);
			}
		}
		return allDefinedHats;
	}
	
	/**
	 * Parses roles.xml into the role collection of a RolesConfig, or null when there is no
	 * document; writing serializes the given RolesConfig, and null data sets the content to null.
	 */
	private static final PDIDataHandler rolesDataHandler = new PDIDataHandler() {
		public Object parseConfig(Document doc, ILocation location,
				IRepositoryService repositoryService) {
			return doc != null ? new RolesConfig(doc).getRoles() : null;
		}
		@SuppressWarnings("unchecked")
		public void writeLocation(ILocation location, Object data,
				IDataHandlerContext context) {
			RolesConfig config = (RolesConfig) data;
			if (config != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				try {
					DOMHelper.writeDocument(config.serialize(), bout);
				} catch (Exception e) {
					// Serialization errors are rethrown unchecked because writeLocation declares
					// no checked exceptions.
					throw new RuntimeException("[Unexpected problem]", e);
				}
				context.getRepositoryService().getConnection(location).setContent(
						location, new ByteArrayInputStream(bout.toByteArray()));
			} else {
				context.getRepositoryService().getConnection(location).setContent(
						location, null);
			}
		}
	};
	
	public static ArrayList<JSHat> getHatsAvailableToCurrentUser(IContextId contextId) {
		return getHatsAvailableToUser(contextId, securityService.getCurrentUser());
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<JSHat> getHatsAvailableToUser(IContextId contextId, String userId) {
		// With no context only the global hats are considered; with a context, the merged project
		// and global list is used.
		ArrayList<JSHat> definedHats =  contextId == null ? getDefinedHats() : getAllDefinedHats(contextId);
		ArrayList<JSHat> result = definedHats;
		if (!trackerService.getTrackerPolicy().canUsePDI()) {
			return result;
		}
		result = new ArrayList<JSHat>();
		Collection<String> currentUserRoles = new ArrayList<String>();
		// The user's global roles are always included; context roles are added only when a context
		// is given, and a null context is replaced by the global default context when resolving
		// roles.xml.
		currentUserRoles.addAll(securityService.getRolesForUser(userId));
		if (contextId == null) {
			contextId = ContextId.getGlobalContextId("default");
		} else {
			currentUserRoles.addAll(securityService.getContextRolesForUser(userId, contextId));
		}
		for (JSHat hat : definedHats) {
			Set roles = (Set) PDIConfigResolver.resolveComplexConfig(hat.getId(), null, contextId, "/", "roles.xml", rolesDataHandler);
			// A hat whose roles resolve to null is open to everyone; otherwise it is kept when the
			// user holds at least one of its roles. For example, hat roles {admin, lead} with user
			// roles {lead} keep the hat, and user roles {guest} drop it.
			if (roles == null) {
				//if no roles.xml is available then it is reachable by everyone
				result.add(hat);
				continue;
			}
			// The resolved set is copied before retainAll, so the set returned by the resolver is
			// not modified.
			roles=new HashSet<String>(roles);
			roles.retainAll(currentUserRoles);
			if (roles.size()>0){
				result.add(hat);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<JSHat> getHatsAvailableToRole(IContextId contextId, String role) {
		// Works like getHatsAvailableToUser but tests a single role by membership; without PDI it
		// returns a copy of the defined hats.
		ArrayList<JSHat> definedHats =  contextId == null ? getDefinedHats() : getAllDefinedHats(contextId);
		ArrayList<JSHat> result = new ArrayList<JSHat>(definedHats);
		if (!trackerService.getTrackerPolicy().canUsePDI()) {
			return result;
		}
		result = new ArrayList<JSHat>();
		if (contextId == null) {
			contextId = ContextId.getGlobalContextId("default");
		}
		for (JSHat jsHat : definedHats) {
			JSHat hat = jsHat;
			Set roles = (Set) PDIConfigResolver.resolveComplexConfig(hat.getId(), null, contextId, "/", "roles.xml", rolesDataHandler);
			if (roles == null || roles.contains(role)) {
				result.add(hat);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static LinkedHashSet<String> getRolesDefinedToHat(IContextId contextId, String hatId) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		if (!trackerService.getTrackerPolicy().canUsePDI()) {
			return result;
		}
		// A null context is resolved against the global default context.
		if (contextId == null) {
			contextId = ContextId.getGlobalContextId("default");
		}
		return (LinkedHashSet<String>) PDIConfigResolver.resolveComplexConfig(hatId, null, contextId, "/",
				"roles.xml", rolesDataHandler);
	}
	
	/**
	 * Defines the hat-specific configuration once under the lock on rs, with rolesDataHandler as
	 * its writer, then saves the config for the given context; the return value is always null.
	 */
	public static Object saveRolesConfig(String uiRole, IContextId contextId,
			RolesConfig rolesConig) {
		// Each hat gets its own configuration id and file path, e.g. uiRole "dev" gives
		// "dev_roles.xml" under .cydevia/hats/dev/roles.xml.
		String hatConfigId = uiRole + "_" + "roles.xml";
		synchronized (rs) {
			if (!rs.isConfigurationDefined(hatConfigId)) {
				rs.defineConfiguration(hatConfigId, true, false,
						HATS_FOLDER + uiRole + "/" + "roles.xml", rolesDataHandler);
			}
		}
		rs.saveConfiguration(hatConfigId, null, contextId, rolesConig);
		
		return null;
	}

	/**
	 * With PDI, the current user's context roles are tried first, in iteration order. The first
	 * role whose configured default hat is non-blank and also available to that role decides. Next
	 * come the roles from getRolesForUser, each checked with its global default hat against the
	 * global hats. If nothing matches, or PDI is off, the result is the first hat available to the
	 * current user, or null when there is none.
	 */
	public static String getDefaultHatForCurrentUser(IContextId contextId) {
		if (trackerService.getTrackerPolicy().canUsePDI()) {
			String currentUser = securityService.getCurrentUser();
			if (contextId != null) {
				Collection<String> roles = securityService.getContextRolesForUser(currentUser, contextId);
				for (Iterator iter = roles.iterator(); iter.hasNext();) {
					String role = (String) iter.next();
					String defaultHat = securityService.getDefaultHatForContextRole(contextId, role);					
					if (defaultHat != null && defaultHat.trim().length() > 0) {
						List availableHats = getHatsAvailableToRole(contextId, role);
						JSHat hat = findHat(availableHats, defaultHat);
						if (hat != null) return hat.getId(); 
					}
				}
			}
			// This runs even when contextId is null; only the context-role loop above is skipped
			// in that case.
			Collection<String> roles = securityService.getRolesForUser(currentUser, contextId);
			for (Iterator iter = roles.iterator(); iter.hasNext();) {
				String role = (String) iter.next();
				String defaultHat = securityService.getDefaultHatForGlobalRole(role);					
				if (defaultHat != null && defaultHat.trim().length() > 0) {
					List availableHats = getHatsAvailableToRole(null, role);
					JSHat hat = findHat(availableHats, defaultHat);
					if (hat != null) return hat.getId(); 
				}
			}
		}
		List<JSHat> availableHats = getHatsAvailableToCurrentUser(contextId);
		if (availableHats.size() > 0) {
			JSHat hat = availableHats.get(0);
			return hat.getId();
		}
		return null;
	}
	
	/**
	 * Matches hats by exact id; callers pass only a non-blank defaultHat, so a hat with a null id
	 * never matches.
	 */
	private static JSHat findHat(List availableHats, String defaultHat) {
		for (Iterator iter = availableHats.iterator(); iter.hasNext();) {
			JSHat hat = (JSHat) iter.next();
			if (defaultHat.equals(hat.getId())) {
				return hat; 
			}
		}
		return null;
	}
	
	/**
	 * The default hat is built from "_default" with no name and no icon URL.
	 */
	private static JSHat createDefaultHat() {
		return new JSHat("_default", null, null);
	}
}
