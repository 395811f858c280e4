package com.cydevia.alm.projects;

import com.cydevia.core.util.xml.DOMHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration of creating a new User record as reaction to logging in.
 *
 */
public class AutocreateConfig {
    
    /* Expected data:
    <autocreate xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                xsi:noNamespaceSchemaLocation="autocreate.xsd">
        <enabled>[false-or-true]</enabled>
        <globalRoles>
            <role name="[name1]" />
            <role name="[name2]" />
        </globalRoles>
    </autocreate>
    */
    
    private static final String EL_ENABLED = "enabled";
    private static final String EL_GLOBAL_ROLES = "globalRoles";
    private static final String EL_ROLE = "role";
    private static final String AT_NAME = "name";
    
    /**
     * Starts as true but is always overwritten in the constructor, so this initial value is never
     * observed.
     */
    private boolean enabled = true;
    /**
     * Built lazily on the first call to getGlobalRolesToAdd; null means not yet read from the
     * document.
     */
    private Collection globalRoles = null;
    private final Element rootEl;
    
    
    /**
     * Create an instance based on the input autocreate configuration
     * document.
     * 
     * @param doc not null
     * @throws IllegalArgumentException
     *             when the doc is null
     */
    public AutocreateConfig(Document doc) {
        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }
        
        // The root element is kept so that the role list can be read later, on demand, from the
        // same document.
        rootEl = doc.getDocumentElement();
        Element enabledEl = DOMHelper.getContainedElement(rootEl, EL_ENABLED);
        String enabledStr = enabledEl != null ? DOMHelper.getContainedText(enabledEl) : null;
        // Boolean.valueOf yields true only for "true" in any case; a missing element, null text or
        // any other text gives false.
        enabled = Boolean.valueOf(enabledStr);
    }
    
    
    /**
     * 
     * @return the configuration prescribes that new User records should be
     *         automatically created as reaction to logging in with credentials
     *         unknown to Cydevia.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     *
     * @return zero, one or more global role names to be added
     *         to a newly created User record.
     */
    public Collection getGlobalRolesToAdd() {
        // Double-checked initialization under this instance's lock, so the roles are normally read
        // from the document only once.
        if (globalRoles == null) {
            synchronized (this) {
                if (globalRoles == null) {
                    Collection roles = new ArrayList();
                    Element rolesEl = DOMHelper.getContainedElement(rootEl, EL_GLOBAL_ROLES);
                    // With no globalRoles element the result is an empty collection, not null.
                    if (rolesEl != null) {
                        Collection roleEls = DOMHelper.getContainedElements(rolesEl, EL_ROLE);
                        for (Iterator iter = roleEls.iterator(); iter.hasNext();) {
                            Element roleEl = (Element) iter.next();
                            String role = DOMHelper.getAttributeValue(roleEl, AT_NAME);
                            // A role element without a name attribute is skipped rather than added
                            // as null.
                            if (role != null) {
                                roles.add(role);
                            }
                        }
                    }
                    // Callers get a read-only view, so the cached list cannot be changed through
                    // the returned collection.
                    globalRoles = Collections.unmodifiableCollection(roles);
                }
            }
        }
        return globalRoles;
    }
}
