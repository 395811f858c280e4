/*
 * Holds one of three kinds of context data: a text string, a list of JSHat entries, or an
 * insertion-ordered string-to-string map. It exposes them through PortalSite.IContextData. Each
 * one-argument constructor sets only its own field, so the other two getters return null.
 */
package com.cydevia.alm.ui.shared.portal;

import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.portal.internal.shared.navigation.PortalSite;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContextDataWrapper implements PortalSite.IContextData {
    private String textData;
    private ArrayList<JSHat> hatData;
    private LinkedHashMap<String, String> repositories;
    
    /**
     * With no argument, all three fields stay null.
     */
    public ContextDataWrapper() {}
    
    public ContextDataWrapper(String textData) {
        this.textData = textData;
    }
    
    public ContextDataWrapper(ArrayList<JSHat> hatData) {
        this.hatData = hatData;
    }

    public ContextDataWrapper(LinkedHashMap<String, String> repositories) {
        this.repositories = repositories;
    }
    
    public String getTextData() {
        return textData;
    }

    public ArrayList<JSHat> getHatData() {
        return hatData;
    }

    public LinkedHashMap<String, String> getRepositories() {
        return repositories;
    }
}
