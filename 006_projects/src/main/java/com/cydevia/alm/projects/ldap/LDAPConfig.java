/*
 * Holds the LDAP connection settings and user attribute mappings read from an XML configuration
 * document, plus a bind password passed in separately. Each single-value getter looks up an
 * element of that name under the root through getSimpleValue, which turns a missing or blank
 * element into null, so unset boolean settings read as false. The name, email and description
 * mapping lists come from child elements of a "mappings" element and are parsed on first request
 * and cached. Instances are built directly or fetched from the repository configuration service
 * through getInstance.
 */
package com.cydevia.alm.projects.ldap;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LDAPConfig {

    public static final String MAPPING_CONTROL_CHAR = "%";

    /**
     * Used whenever the configured limit is missing, not a number, or not positive.
     */
    private static final int DEFAULT_SEARCH_SIZE_LIMIT = 2000;
    
    private static final String CONFIG_ID = "ldap";
    private static final String EL_ENABLED = "enabled";
    private static final String EL_ALLOWED_FOR_WEBSERVICES = "allowedForWebservices";
    private static final String EL_ALLOWED_FOR_E_SIGNATURES = "allowedForESignatures";
    private static final String EL_LDAP_HOST = "ldapHost";
    private static final String EL_BASE_DN = "baseDN";
    private static final String EL_USER_ID_ATTRIBUTE = "userIdAttribute";
    private static final String EL_SEARCH_SUBTREE = "searchSubtree";
    private static final String EL_SEARCH_FILTER = "searchFilter";
    private static final String EL_SEARCH_SIZE_LIMIT = "searchSizeLimit";
    private static final String EL_BIND_DN = "bindDN";
    private static final String EL_GOUP_DN = "groupDN";
    private static final String EL_GROUP_MEMBER_ATTRIBUTE = "groupMemberAttribute";
    
    private static final String EL_MAPPINGS = "mappings";
    private static final String EL_MAPPING = "mapping";
    private static final String EL_NAME_MAPPINGS = "nameMappings";
    private static final String EL_EMAIL_MAPPINGS = "emailMappings";
    private static final String EL_DESCRIPTION_MAPPINGS = "descriptionMappings";
    
    /**
     * The mappings element is resolved once in the constructor and may be null, in which case
     * every mapping getter returns an empty list.
     */
    private Element rootEl;
    private Element mappingsEl;
    
    /**
     * Lazily filled caches; null means the list has not been read yet, and after the first read
     * the same instance is returned every time.
     */
    private List<String> nameMappings;
    private List<String> emailMappings;
    private List<String> descriptionMappings;
    private String bindPassword;
    
    /**
     * The password is kept apart from the document, so getBindPassword never reads the XML.
     */
    public LDAPConfig(Document config, String bindPassword) {
        this.rootEl = config.getDocumentElement();
        this.mappingsEl = DOMHelper.getContainedElement(rootEl, EL_MAPPINGS);
        this.bindPassword = bindPassword;
    }
    
    /**
     * Casts the data of the "ldap" configuration in the global "default" context, so a
     * ClassCastException follows if the stored data is of another type.
     */
    @NotNull
    public static LDAPConfig getInstance(@NotNull IRepositoryConfigService configService) {
        return (LDAPConfig) configService.getReadConfiguration(CONFIG_ID, ContextId.getGlobalContextId(
                "default")).getData();
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a missing, blank or
     * misspelled value reads as false.
     */
    public boolean isEnabled() {
        return Boolean.valueOf(getSimpleValue(EL_ENABLED));
    }

    public boolean isAllowedForWebservices() {
        return Boolean.valueOf(getSimpleValue(EL_ALLOWED_FOR_WEBSERVICES));
    }

    public boolean isAllowedForESignatures() {
        return Boolean.valueOf(getSimpleValue(EL_ALLOWED_FOR_E_SIGNATURES));
    }

    public String getLDAPHost() {
        return getSimpleValue(EL_LDAP_HOST);
    }
    
    public String getBaseDN() {
        return getSimpleValue(EL_BASE_DN);
    }

    public String getUserIdAttribute() {
        return getSimpleValue(EL_USER_ID_ATTRIBUTE);
    }
    
    public boolean getSearchSubtree() {
        return Boolean.valueOf(getSimpleValue(EL_SEARCH_SUBTREE));
    }

    public String getSearchFilter() {
        return getSimpleValue(EL_SEARCH_FILTER);
    }

    /**
     * Examples: "500" returns 500; "0" or "-3" logs an error and returns 2000; "abc" logs the
     * NumberFormatException and returns 2000; a missing element returns 2000 without logging.
     */
    public int getSearchSizeLimit() {
        String s = getSimpleValue(EL_SEARCH_SIZE_LIMIT);
        int limit = -1;
        if(s != null) {
            try {
                limit = Integer.parseInt(s);
                if(limit <= 0) {
                    Logger.getLogger(this).error("Invalid LDAP search size limit: " + s);
                }
            } catch (NumberFormatException e) {
                Logger.getLogger(this).error("Invalid LDAP search size limit: " + s, e);
            }
        }
        return limit > 0 ? limit : DEFAULT_SEARCH_SIZE_LIMIT;
    }

    public String getGroupDN() {
        return getSimpleValue(EL_GOUP_DN);
    }
    
    public String getGroupMemberAttribute() {
        return getSimpleValue(EL_GROUP_MEMBER_ATTRIBUTE);
    }
    
    public String getBindDN() {
        return getSimpleValue(EL_BIND_DN);
    }

    public String getBindPassword() {
        return bindPassword;
    }

    /**
     * Text made only of whitespace becomes null, while non-blank text is returned untrimmed.
     */
    private String getSimpleValue(String name) {
        Element el = DOMHelper.getContainedElement(rootEl, name);
        if(el != null) {
            String value = DOMHelper.getContainedText(el);
            if(value.trim().length() == 0) {
                value = null;
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * Parses on the first call only; a missing nameMappings element inside mappings gives an empty
     * list, which is then cached like any other result.
     */
    public List<String> getNameMappings() {
        if(nameMappings == null) {
            if(mappingsEl != null) {
                nameMappings = parseMappingsCfg(DOMHelper.getContainedElement(mappingsEl, EL_NAME_MAPPINGS));
            } else {
                nameMappings = Collections.emptyList();
            }
        }
        return nameMappings;
    }
    
    public List<String> getEmailMappings() {
        if(emailMappings == null) {
            if(mappingsEl != null) {
                emailMappings = parseMappingsCfg(DOMHelper.getContainedElement(mappingsEl, EL_EMAIL_MAPPINGS));
            } else {
                emailMappings = Collections.emptyList();
            }
        }
        return emailMappings;
    }

    public List<String> getDescriptionMappings() {
        if(descriptionMappings == null) {
            if(mappingsEl != null) {
                descriptionMappings = parseMappingsCfg(DOMHelper.getContainedElement(mappingsEl, EL_DESCRIPTION_MAPPINGS));
            } else {
                descriptionMappings = Collections.emptyList();
            }
        }
        return descriptionMappings;
    }
    
    /**
     * Keeps the mapping elements in document order, drops those with blank text, and does not trim
     * the text it keeps; a null parent gives an empty list.
     */
    private static List<String> parseMappingsCfg(Element parentEl) {
        List<String> mappings = new ArrayList<String>();
        if(parentEl != null) {
            List<Element> elements = DOMHelper.getContainedElements(parentEl, EL_MAPPING);
            for (Element element : elements) {
                String text = DOMHelper.getContainedText(element);
                if(text != null && text.trim().length() > 0) {
                    mappings.add(text);
                }
            }
            return mappings;
        } else {
            return mappings;
        }
    }
    
}
