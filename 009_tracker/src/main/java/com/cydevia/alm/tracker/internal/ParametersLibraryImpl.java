/*
 * Holds the named test parameter definitions of a context, kept sorted, and saves the whole
 * library as the repository configuration "com.cydevia.test.parameters.library" after each add or
 * remove. The context id and test management policy are transient, so they must be supplied
 * through the setters after the library is loaded. Without a context id, changes stay in memory
 * only. Adding a name that is not yet present is guarded by a permission check and a license check
 * while the platform is initialized.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IParametersLibrary;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * POJO for holding test run parameter definitions
 */
public class ParametersLibraryImpl implements IParametersLibrary {

	/**
	 * A name ending with this marker comes from administration. The marker is stripped, so
	 * "browser!!!" adds "browser", and the administration "modify" permission is checked instead
	 * of the test run permission.
	 */
	@NotNull
	public static final String DONE_THRU_ADMINISTRATION_SUFFIX = "!!!";
	
	@NotNull
	private final ArrayList<ParameterDefinitionImpl> parameters;

	private transient IContextId contextId;
	private transient TestManagementPolicy policy;

	public ParametersLibraryImpl() {
		this.parameters = new ArrayList<ParameterDefinitionImpl>();
	}

	public void setContextId(@NotNull IContextId contextId) {
		this.contextId = contextId;
	}

	void setTestManagementPolicy(@NotNull TestManagementPolicy policy) {
		this.policy = policy;
	}

	@Override
	public Iterator<IParameterDefinition> iterator() {
		return asList().iterator();
	}

	@NotNull
	@Override
	public List<IParameterDefinition> asList() {
		// A read-only view over the live list, so it reflects later adds and removes, and its
		// iterator cannot remove entries.
		return Collections.<IParameterDefinition>unmodifiableList(this.parameters);
	}

	@NotNull
	@Override
	public IParameterDefinition add(@NotNull String name) {
		boolean calledFromAdministration = false;
		if(name.endsWith(DONE_THRU_ADMINISTRATION_SUFFIX)) {
			name = name.substring(0, name.length() - DONE_THRU_ADMINISTRATION_SUFFIX.length());
			calledFromAdministration = true;
		}
		
		// Matching is exact and case-sensitive. An existing name returns its definition without
		// any permission check or save.
		for (IParameterDefinition parameter : parameters) {
			if (name.equals(parameter.getName())) {
				return parameter;
			}
		}
		// When the platform is not initialized, a new parameter is added without permission or
		// license checks.
		if(PlatformContext.isInitialized()) {
			ISecurityService ss = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);	
			
			Object permission = calledFromAdministration ? AdministrationPermission.forAction("modify") : ss.constructPermission("com.cydevia.testing.TestRun.addParameterToLibrary");	
			ss.checkPermission((IPermission)permission, contextId);			
						
			// The license check runs after the permission check and is skipped when no policy is
			// set. A user lacking the permission therefore gets the permission error first.
			if(policy != null && !policy.canUseTestParametersInTestSteps()) {
				String user = ss.getCurrentUser(); 
				throw new PermissionDeniedException(user, (IPermission)permission, contextId, String.format("Denied by license for user '%s'.", user));
			}			
		}
		final ParameterDefinitionImpl parameter = new ParameterDefinitionImpl(name);
		parameters.add(parameter);
		// Sorting after each add keeps the list in ParameterDefinitionImpl's natural order before
		// it is saved.
		Collections.sort(parameters);
		save();
		return parameter;
	}

	@Override
	public boolean remove(@NotNull String name) {
		// Removes the first definition with the given name and saves. An unknown name returns
		// false without saving.
		Iterator<ParameterDefinitionImpl> iterator = parameters.iterator();
		while (iterator.hasNext()) {
			IParameterDefinition parameter = iterator.next();
			if (name.equals(parameter.getName())) {
				iterator.remove();
				save();
				return true;
			}
		}
		return false;
	}

	private void save() {
		if (contextId != null) {
			IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
			configService.saveConfiguration("com.cydevia.test.parameters.library", contextId, this);
		}
	}

	void cleanUp() {
		// Drops duplicates by equals and hashCode, keeping the first occurrence, then restores the
		// sort order. Nothing is saved here.
		HashSet<ParameterDefinitionImpl> set = new LinkedHashSet<ParameterDefinitionImpl>(parameters);
		parameters.clear();
		parameters.addAll(set);
		java.util.Collections.sort(parameters);
	}
}
