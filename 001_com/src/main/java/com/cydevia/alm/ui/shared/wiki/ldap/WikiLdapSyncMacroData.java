/*
 * Holds the settings of an LDAP synchronization wiki macro as public fields, with no logic. These
 * are enable and usage flags, host, bind and base DNs, group and search options, lists of
 * attribute mappings, and whether the viewer may modify them.
 */
package com.cydevia.alm.ui.shared.wiki.ldap;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.List;

public class WikiLdapSyncMacroData implements WikiMacro.Data {
    public boolean enabled;
    public boolean allowedForWebservices;
    public boolean allowedForESignatures;
    
    public String baseDN;
    public String bindDN;
    public List<String> descriptionMappings;
    public List<String> emailMappings;
    public List<String> nameMappings;
    public String groupDN;
    public String groupMemberAttribute;
    public String LDAPHost;
    public String userIdAttribute;
    public String searchFilter;
    public int searchSizeLimit;
    public boolean searchSubTree;
    public boolean hasModifyPermission;
}
