/*
 * compareTo returns 0 for any argument, so all instances compare equal.
 */
package com.cydevia.alm.ui.shared.wiki.template;

public class ProjectTemplateDTO implements Comparable<ProjectTemplateDTO> {

	@Override
	public int compareTo(ProjectTemplateDTO o) {
		return 0;
	}

}
