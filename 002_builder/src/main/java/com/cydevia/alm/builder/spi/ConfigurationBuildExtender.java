package com.cydevia.alm.builder.spi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigurationBuildExtender {
	
	private String hooks;
	private IBuildExtender service;
	
	public ConfigurationBuildExtender() {
	}

	public String getHooks() {
		return hooks;
	}

	/**
	 * Hook names are separated by space or comma; unknown names throw. Runs of separators and
	 * leading or trailing spaces are ignored, so "A, B" gives two hooks.
	 */
	public Set getHooksSet() {
		if (hooks == null) {
			// Immutable; callers must not add to it.
			return Collections.EMPTY_SET;
		}
		Set ret = new HashSet();
		String[] hooksArray = hooks.trim().split("[ ,]+");
		for (String hookName : hooksArray) {
			IBuildExtenderRepository.Hook hook = IBuildExtenderRepository.Hook.fromString(hookName);
			ret.add(hook);
		}
		return ret;
	}

	public void setHooks(String hooks) {
		this.hooks = hooks;
	}

	public IBuildExtender getService() {
		return service;
	}

	public void setService(IBuildExtender service) {
		this.service = service;
	}

}
