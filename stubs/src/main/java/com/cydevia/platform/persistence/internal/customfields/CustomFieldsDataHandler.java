// Stand-in for the host's data handler of custom-fields.xml files (<fields><field id name type description default multi required dependsOn mapping/></fields>): an inner context's field replaces an outer one of the same id.
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomFieldsDataHandler extends AbstractDataHandler {

    private static final class Definition implements ICustomFieldDefinition {
        private final Element el;

        Definition(Element el) {
            this.el = el;
        }

        private String attribute(String name) {
            return el.hasAttribute(name) ? el.getAttribute(name) : null;
        }

        @Override
        public String getId() {
            return attribute("id");
        }

        @Override
        public String getName() {
            return attribute("name");
        }

        @Override
        public String getDescription() {
            return attribute("description");
        }

        @Override
        public String getType() {
            String type = attribute("type");
            return type == null || type.isEmpty() ? "string" : type;
        }

        @Override
        public boolean isMulti() {
            return "true".equals(attribute("multi"));
        }

        @Override
        public String getDefaultValue() {
            return attribute("default");
        }

        @Override
        public boolean isRequired() {
            return "true".equals(attribute("required"));
        }

        @Override
        public String getDependsOn() {
            return attribute("dependsOn");
        }

        @Override
        public String getMapping() {
            return attribute("mapping");
        }
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        Document doc = DOMHelper.parseDocument(content, "UTF-8");
        List<ICustomFieldDefinition> definitions = new ArrayList<ICustomFieldDefinition>();
        for (Element field : DOMHelper.getContainedElements(doc.getDocumentElement(), "field")) {
            definitions.add(new Definition(field));
        }
        return new CustomFieldsConfiguration(definitions);
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        Map<String, ICustomFieldDefinition> merged = new LinkedHashMap<String, ICustomFieldDefinition>();
        for (ICustomFieldDefinition d : ((CustomFieldsConfiguration) previousResult).getCustomFieldDefinitions()) {
            merged.put(d.getId(), d);
        }
        for (ICustomFieldDefinition d : ((CustomFieldsConfiguration) singleConf).getCustomFieldDefinitions()) {
            merged.put(d.getId(), d);
        }
        return new CustomFieldsConfiguration(new ArrayList<ICustomFieldDefinition>(merged.values()));
    }

    /** The data written is the DOM document of the file, as the custom fields designer saves it. */
    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMHelper.writeDocument((Document) data, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
