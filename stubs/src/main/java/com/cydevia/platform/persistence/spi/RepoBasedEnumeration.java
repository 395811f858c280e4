// Stand-in for the host's enumeration read from a configuration file of the context: .cydevia/<cfgPath>/<enumeration id>-enum.xml, <enumeration><option id=".." name=".." default="true" .../></enumeration>; a file "<type>-<enumeration id>-enum.xml" gives the options for that type (the controlling value).
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepoBasedEnumeration extends AbstractEnumeration {

    private final IRepositoryConfigService rcs;
    private final String cfgPath;
    private final IContextId contextId;

    public RepoBasedEnumeration(IRepositoryConfigService rcs, String cfgPath, String enumerationId, IContextId contextId) {
        super(enumerationId);
        this.rcs = rcs;
        this.cfgPath = cfgPath;
        this.contextId = contextId;
    }

    public IContextId getContextId() {
        return contextId;
    }

    /** The handler that reads the file; subclasses may check or change the document. */
    protected DOMDataHandler createCfgDataHandler() {
        return new DOMDataHandler();
    }

    /** The options in file order. */
    protected Comparator getComparator() {
        return new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return Integer.compare(((IEnumOption) a).getSequenceNumber(), ((IEnumOption) b).getSequenceNumber());
            }
        };
    }

    /** The option of the element, wrapped by createTypedWrapper, put under its id. */
    protected void parseOptionElement(Element optionElement, HashMap optionsMap, Map<String, Integer> seqNumMap) {
        Map<String, String> attributes = DOMHelper.getAttributes(optionElement);
        String id = attributes.remove("id");
        optionsMap.put(id, createTypedWrapper(parseOption(id, seqNumMap.get(id), attributes)));
    }

    /** A plain option: the "name" attribute is its name (the id without one), all attributes are its properties. */
    protected IEnumOption parseOption(String id, Integer sequenceNumber, Map<String, String> attributes) {
        Properties properties = new Properties();
        properties.putAll(attributes);
        String name = attributes.get("name");
        return new EnumOption(enumerationId, id, name != null ? name : id, sequenceNumber != null ? sequenceNumber : 0, false, properties);
    }

    /** Plain options unless a subclass wraps them. */
    @Override
    protected IEnumOption createTypedWrapper(IEnumOption option) {
        return option;
    }

    private String fileName() {
        String file = enumerationId + "-enum.xml";
        return cfgPath == null || cfgPath.isEmpty() ? file : cfgPath + "/" + file;
    }

    /** The options of the innermost file for the controlling value (null: the plain file), sorted. */
    private List options(String controlValue) {
        String configId = "enumeration:" + fileName();
        ((RepositoryConfigService) rcs).registerDataHandler(configId, fileName(), createCfgDataHandler());
        IConfig config = rcs.getReadConfiguration(configId, controlValue, contextId);
        Document doc = config == null ? null : (Document) config.getData();
        if (doc == null) {
            return Collections.emptyList();
        }
        List<Element> elements = DOMHelper.getContainedElements(doc.getDocumentElement(), "option");
        Map<String, Integer> seqNumMap = new HashMap<>();
        for (Element e : elements) {
            seqNumMap.put(e.getAttribute("id"), seqNumMap.size());
        }
        HashMap optionsMap = new LinkedHashMap();
        for (Element e : elements) {
            parseOptionElement(e, optionsMap, seqNumMap);
        }
        List result = new ArrayList(optionsMap.values());
        Collections.sort(result, getComparator());
        return result;
    }

    @Override
    protected Collection getAllSortedOptions() {
        return options(null);
    }

    @Override
    protected List getAvailableOptions(String controlValue) {
        return options(controlValue);
    }

    /** The option marked default="true", or null. */
    @Override
    public IEnumOption getDefaultOption(String controlValue) {
        for (Object o : options(controlValue)) {
            if (((IEnumOption) o).isDefault()) {
                return (IEnumOption) o;
            }
        }
        return null;
    }
}
