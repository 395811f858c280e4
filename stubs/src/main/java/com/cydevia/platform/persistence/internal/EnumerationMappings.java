// Stand-in for the host's enumeration mappings of a context: kept in the context's configuration file (.cydevia/tracker/enumeration-mappings.xml) through the configuration service.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EnumerationMappings {

    public static final String CONFIG_ID = "enumerationMappings";
    public static final String FILE = "tracker/enumeration-mappings.xml";

    private final Map<String, EnumerationMapping> mappings = new LinkedHashMap<String, EnumerationMapping>();

    public Collection<EnumerationMapping> getMappings() {
        return Collections.unmodifiableCollection(new ArrayList<EnumerationMapping>(mappings.values()));
    }

    public EnumerationMapping getMapping(String id) {
        return mappings.get(id);
    }

    public void addMapping(EnumerationMapping mapping) {
        mappings.put(mapping.getId(), mapping);
    }

    public void deleteMapping(EnumerationMapping mapping) {
        mappings.remove(mapping.getId());
    }

    /** The mappings of the context and its parents (the inner one wins for the same id); null where none is configured. */
    public static EnumerationMappings getConfiguration(IContextId contextId, IRepositoryConfigService rcs) {
        register(rcs);
        IConfig config = rcs.getReadConfiguration(CONFIG_ID, contextId);
        return config == null ? null : (EnumerationMappings) config.getData();
    }

    /** The mappings of the context's own file, to be changed and persisted; null where the context has none. */
    public static EnumerationMappings getConfigurationForUpdate(IContextId contextId, IRepositoryConfigService rcs) {
        register(rcs);
        return (EnumerationMappings) rcs.getConfigurationForUpdate(CONFIG_ID, contextId);
    }

    public static void persist(IContextId contextId, IRepositoryConfigService rcs, EnumerationMappings mappings) {
        register(rcs);
        rcs.saveConfiguration(CONFIG_ID, contextId, mappings);
    }

    private static void register(IRepositoryConfigService rcs) {
        if (rcs instanceof RepositoryConfigService) {
            ((RepositoryConfigService) rcs).registerDataHandler(CONFIG_ID, FILE, new DataHandler());
        }
    }

    /** Reads and writes the mappings file: {@code <mappings><mapping id name from to><value from to/></mapping></mappings>}. */
    public static class DataHandler extends AbstractDataHandler {

        @Override
        protected Object processData(InputStream content, ILocation location) throws Exception {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(content);
            EnumerationMappings result = new EnumerationMappings();
            NodeList list = doc.getDocumentElement().getElementsByTagName("mapping");
            for (int i = 0; i < list.getLength(); i++) {
                Element m = (Element) list.item(i);
                EnumerationMapping mapping = new EnumerationMapping(m.getAttribute("id"), m.getAttribute("name"), m.getAttribute("from"), m.getAttribute("to"));
                mapping.setLocation(location);
                NodeList values = m.getElementsByTagName("value");
                for (int j = 0; j < values.getLength(); j++) {
                    Element v = (Element) values.item(j);
                    mapping.addItem(new ValueMapping(v.getAttribute("from"), v.getAttribute("to")));
                }
                result.addMapping(mapping);
            }
            return result;
        }

        @Override
        protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
            EnumerationMappings merged = new EnumerationMappings();
            merged.mappings.putAll(((EnumerationMappings) previousResult).mappings);
            merged.mappings.putAll(((EnumerationMappings) singleConf).mappings);
            return merged;
        }

        @Override
        protected InputStream processConfig(Object data) throws Exception {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("mappings");
            doc.appendChild(root);
            for (EnumerationMapping mapping : ((EnumerationMappings) data).mappings.values()) {
                Element m = doc.createElement("mapping");
                m.setAttribute("id", mapping.getId());
                m.setAttribute("name", mapping.getName() == null ? "" : mapping.getName());
                m.setAttribute("from", mapping.getFromEnumerationId() == null ? "" : mapping.getFromEnumerationId());
                m.setAttribute("to", mapping.getToEnumerationId() == null ? "" : mapping.getToEnumerationId());
                for (ValueMapping item : mapping.getValueMappings()) {
                    Element v = doc.createElement("value");
                    v.setAttribute("from", item.getFrom());
                    v.setAttribute("to", item.getTo());
                    m.appendChild(v);
                }
                root.appendChild(m);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
