/*
 * Carries what the server hands the testing-configuration macro: the stored model, projects,
 * whether a configuration exists, and modify permission.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class WikiTestingConfigurationMacroData implements WikiMacro.Data {

    public TestingConfigurationModel model;
    public ArrayList<JSProject> projects;
    public boolean existsConfiguration;
    public boolean hasModifyPermission;
}
