/*
 * Payload for the repositories wiki macro: the ordered repository list plus the modify-permission
 * and configuration-exists flags the form reads.
 */
package com.cydevia.alm.ui.shared.wiki.repositories;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class RepositoriesData implements WikiMacro.Data
{
	public ArrayList<RepositoryInfo> repositories = new ArrayList<RepositoryInfo>();
	
	public boolean hasModifyPermission;
	
	public boolean configurationExists;
}
