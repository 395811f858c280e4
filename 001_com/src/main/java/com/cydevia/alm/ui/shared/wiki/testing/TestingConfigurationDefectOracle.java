/*
 * Read-only lookup of the types, fields, severities and link roles a defect may use, three of the
 * four lookups taking a string key.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface TestingConfigurationDefectOracle {
    LinkedHashMap<String, String> getAllowedFields(String string);
    ArrayList<JSTypeOption> getAllowedTypes();
    ArrayList<JSEnumOption> getAllowedSeverities(String string);
    ArrayList<JSLinkRoleOpt> getAllowedLinkRoles(String typeId);
}
