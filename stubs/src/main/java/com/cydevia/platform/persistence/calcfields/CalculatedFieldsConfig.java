// Stand-in for the host's configuration of calculated fields (a context's calculated-fields.xml): each target field and its evaluation.
package com.cydevia.platform.persistence.calcfields;

import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CalculatedFieldsConfig {

    /** One calculated field: the id of the field set and how its value is computed. */
    public static class CalculatedFieldConfig {

        private final String id;
        private final IEvaluator evaluator;

        public CalculatedFieldConfig(String id, IEvaluator evaluator) {
            this.id = id;
            this.evaluator = evaluator;
        }

        public String getId() {
            return id;
        }

        public IEvaluator getEvaluator() {
            return evaluator;
        }
    }

    private final List<CalculatedFieldConfig> calculatedFields = new ArrayList<CalculatedFieldConfig>();

    public List<CalculatedFieldConfig> getCalculatedFields() {
        return Collections.unmodifiableList(calculatedFields);
    }

    /** The calculated fields keyed by the id of the field they set. */
    public Map<String, CalculatedFieldConfig> getCalculatedFieldsMap() {
        Map<String, CalculatedFieldConfig> map = new LinkedHashMap<String, CalculatedFieldConfig>();
        for (CalculatedFieldConfig field : calculatedFields) {
            map.put(field.getId(), field);
        }
        return map;
    }

    public void addCalculatedField(CalculatedFieldConfig field) {
        calculatedFields.add(field);
    }
}
