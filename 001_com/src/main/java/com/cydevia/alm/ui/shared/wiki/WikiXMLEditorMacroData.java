/*
 * Data for an XML editor macro: the XML text, its file location in a repository, the parameters,
 * and flags for permission, default data and an existing configuration.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedHashMap;

public class WikiXMLEditorMacroData implements WikiMacro.Data {
    public boolean hasModifyPermission; // has content modify permission
    public String projectId;
    public String pathToRepo;
    public String filename;
    public String xml;
    public String type;
    /**
     * Keeps parameters in insertion order.
     */
    public LinkedHashMap<String, String> params;

    public boolean defaultData;
    public String infoMessage;

    public boolean existConfiguration;
}
