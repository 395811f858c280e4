/*
 * Builds the work item link role enumeration from repository configuration and attaches link rules
 * to each option. Files are read through a DOM data handler that, for any file other than
 * workitem-link-role-enum.xml, removes every rule element from the options before parsing. Each
 * option element then becomes a LinkRoleOpt holding its generic option data and the rules parsed
 * from its rule children, or no rules. Options are keyed by their id in the map supplied by the
 * base class, and the control key reports that options depend on a type value.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.LinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WiLinkRoleEnumeration extends RepoBasedEnumeration {

    protected static final String TAG_RULE = "rule";
    protected static final String ATTR_FROM = "from";
    protected static final String ATTR_TO = "to";
    protected static final String ATTR_SAME_TYPE = "sameType";
    private static final Logger logger = Logger.getLogger(WiLinkRoleEnumeration.class);

    public WiLinkRoleEnumeration(IRepositoryConfigService rcs, String cfgPath, String enumerationId, IContextId contextId) {
        super(rcs, cfgPath, enumerationId, contextId);
    }

    @Override
    protected DOMDataHandler createCfgDataHandler() {
        return new DOMDataHandler() {
            @Override
            protected Object processData(InputStream content, ILocation location) throws Exception {
                Document document = (Document) super.processData(content, location);

                // Only the file named workitem-link-role-enum.xml keeps its rules; in every other
                // file they are stripped, so they never reach parseOptionElement.
                if (!location.getLastComponent().equals("workitem-link-role-enum.xml")) {
                    Element enumeration = DOMHelper.getContainedElement(document, "enumeration");
                    List<Element> options = DOMHelper.getContainedElements(enumeration, "option");

                    // The flag limits the warning to one per file, however many options carry
                    // rules.
                    boolean warningWriten = false;
                    for (Element option : options) {
                        List<Element> rules = DOMHelper.getContainedElements(option, TAG_RULE);
                        if (rules.size() > 0) {
                            if (!warningWriten) {
                                logger.warn("Rules are not allowed for type specific Work Item link Roles. File: " + location);
                                warningWriten = true;
                            }
                            DOMHelper.removeNodes(rules);
                        }
                    }
                }
                return document;
            }
        };
    }

    @Override
    protected void parseOptionElement(Element optionElement, HashMap optionsMap, Map<String, Integer> seqNumMap) {
        Map<String, String> attributes = DOMHelper.getAttributes(optionElement);
        // Removing id leaves only the remaining attributes for parseOption.
        String id = attributes.remove("id");

        IEnumOption option = parseOption(id, seqNumMap.get(id), attributes);
        List<ILinkRoleOpt.IRule> rules = null;
        List<Element> ruleElements = DOMHelper.getContainedElements(optionElement, TAG_RULE);
        if (ruleElements != null && ruleElements.size() > 0) {
            rules = parseRules(ruleElements);
        }
        option = new LinkRoleOpt(option, rules);

        // A duplicate id replaces the earlier option in the map; the error is only logged.
        if (optionsMap.put(id, option) != null) {
            Logger.getLogger(this).error("The enumeration " + enumerationId + " in context " + getContextId()
                    + "has duplicate options with id " + option.getId());
        }
    }

    private List<ILinkRoleOpt.IRule> parseRules(List<Element> ruleElements) {
        List<ILinkRoleOpt.IRule> result = new ArrayList<ILinkRoleOpt.IRule>();
        for (Element element : ruleElements) {
            Set<String> from = parseTypesList(element.getAttribute(ATTR_FROM));
            // Boolean.valueOf gives false for a missing attribute, since getAttribute returns an
            // empty string then; when sameType is true the to attribute is ignored.
            boolean sameType = Boolean.valueOf(element.getAttribute(ATTR_SAME_TYPE));
            Set<String> to = null;
            if (!sameType) {
                to = parseTypesList(element.getAttribute(ATTR_TO));
            }

            // A rule with sameType true is kept even without any from types.
            if (from == null && to == null && !sameType)  {
                //there no types -> rule is not valid
                continue;
            }

            result.add(new LinkRoleOpt.Rule(from, to, sameType));
        }
        // An empty result becomes null, so the option then carries null rather than an empty list.
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }

    private Set<String> parseTypesList(String typesList) {
        // For example "Task, Defect,," yields the ordered set Task, Defect; blank entries are
        // dropped, and a list with none left returns null.
        String[] splitted = typesList.split(",");
        Set<String> result = new LinkedHashSet<String>();
        for (String string : splitted) {
            if (string != null) {
                string = string.trim();
                if (string.length() > 0) {
                    result.add(string);
                }
            }
        }
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }

    @Override
    protected IEnumOption createTypedWrapper(IEnumOption option) {
        // Wraps a plain option as a LinkRoleOpt with no rules.
        return new LinkRoleOpt(option);
    }

    @Override
    public String getControlKey() {
        return "type";
    }
}
