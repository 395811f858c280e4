/*
 * Collects the names of the compiled client permutations found on disk and caches them for client
 * version checks. The set is built on the first call from the deferredjs folders of two modules
 * plus a fixed HostedMode entry, and later calls return that same set.
 */
package com.cydevia.alm.ui.server.rpc;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PermutationHelper
{
	
	/**
	 * Leaves entries named .svn out of the permutation names.
	 */
	private static final class DirFilter implements FilenameFilter
	{

		@Override
		public boolean accept(File dir, String name)
		{
			if (dir.isDirectory() && !(".svn".equals(name)))
			{
				return true;				
			}
			return false;
		}
		
	}
	
	private static Set<String> availablePermutations = null;
	
	
	public static Set<String> getAvailablePermutations()
	{
		if (availablePermutations == null)
		{
			availablePermutations = readPermutations();
		}
		return availablePermutations;
	}
	
	private static Set<String> readPermutations()
	{
		Set<String> permutations = new HashSet<String>(); 
		
		// one for the UI module, the other for the WIKI module
		getPermutations(permutations, "war/com.cydevia.UI/deferredjs/");
		getPermutations(permutations, "war/com.cydevia.WIKI/deferredjs/");
		// Always present, so a client reporting HostedMode passes the version check.
		permutations.add("HostedMode");

		// Read-only because one cached instance is handed to every caller.
		return Collections.unmodifiableSet(permutations);
	}

	private static void getPermutations(Set<String> permutations, String directory)
	{
		String root = null;
		// Any failure to resolve the path is ignored, leaving root null so this folder adds
		// nothing.
		try {
			root = BundleHelper.getPath("com.cydevia.alm.ui", directory);
		} catch (Throwable e) {
		}
		
		if (root != null) {
		    if (!root.endsWith("/"))
		        root = root + "/";

	    	File permutationsRoot = new File(root);
	    	if (permutationsRoot.exists() && permutationsRoot.isDirectory())
	    	{
	    		String [] fileNames = permutationsRoot.list(new DirFilter());
	    		permutations.addAll(Arrays.asList(fileNames));
	    	}
	    }
	}
	
}
