// Stand-in for the host's data handler of the calculated fields configuration (calculated-fields.xml, <type>-calculated-fields.xml):
// <calculated-fields><calculated-field id="<field>"><sum|multiply|average|min|max><field>…</field><childField>…</childField></…>
// read into a CalculatedFieldsConfig; written from the DOM document the administration saves.
package com.cydevia.platform.persistence.calcfields;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.calcfields.eval.AverageEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MaxEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MinEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MultiplyEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.SumEvaluator;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CalculatedFieldsDataHandler extends DOMDataHandler {

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        CalculatedFieldsConfig config = new CalculatedFieldsConfig();
        for (Element field : DOMHelper.getContainedElements(DOMHelper.parseDocument(content, "UTF-8").getDocumentElement(), "calculated-field")) {
            List<Element> operations = DOMHelper.getContainedElements(field);
            if (operations.size() != 1) {
                throw new RepositoryConfigurationException(location, "The calculated field " + field.getAttribute("id") + " needs one operation", null);
            }
            config.addCalculatedField(new CalculatedFieldsConfig.CalculatedFieldConfig(field.getAttribute("id"), evaluator(operations.get(0), location)));
        }
        return config;
    }

    private static IEvaluator evaluator(Element operation, ILocation location) {
        List<String> fields = new ArrayList<String>();
        List<String> childFields = new ArrayList<String>();
        for (Element source : DOMHelper.getContainedElements(operation)) {
            ("childField".equals(source.getTagName()) ? childFields : fields).add(DOMHelper.getContainedText(source).trim());
        }
        switch (operation.getTagName()) {
        case "sum":
            return new SumEvaluator(fields, childFields);
        case "multiply":
            return new MultiplyEvaluator(fields, childFields);
        case "average":
            return new AverageEvaluator(fields, childFields);
        case "min":
            return new MinEvaluator(fields, childFields);
        case "max":
            return new MaxEvaluator(fields, childFields);
        default:
            throw new RepositoryConfigurationException(location, "Unknown operation " + operation.getTagName(), null);
        }
    }
}
