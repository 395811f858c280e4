/*
 * Carries the data a project template dialog reads: the templates, the IDs that already exist and
 * the user licenses a template can be tied to.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.shared.JSUserLicense;

import java.util.List;
import java.util.Set;

public class ProjectTemplatesDTO implements IsSerializable {
    public List<JSProjectTemplate> templates;
    public Set<String> existingIDs;
    public List<JSUserLicense> userLicenses;
}
