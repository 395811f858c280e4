/*
 * Static helpers that apply persistence, initialization and cloning across id-keyed maps of rich
 * page parameters, plus a recursive cleanup of whitespace nodes in an HTML tree. Persisting and
 * initializing both walk the map's ids and pair each parameter with the persistor or initializer
 * for that id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RichPageParameterUtil {
    
    /**
     * Null values are skipped. For each remaining id, the persistor receives the id, label and
     * type, and the parameter then writes its own content into the returned child persistor.
     */
    public static void persistPageParametersFromMap(@NotNull ReadOnlyStrictMap<String, ? extends RichPageParameterInternal> parameters,
            @NotNull RichPageParametersPersistor persistor) {
        for (String id : parameters.keySet()) {
            RichPageParameterInternal parameter = parameters.get(id);
            if (parameter != null) {
                parameter.persist(persistor.add(id, parameter.label(), parameter.getType()));
            }
        }
    }
    
    public static @NotNull <T extends RichPageParameterInternal> StrictMap<String, T> initializePageParametersFromMap(
            @NotNull RichPageParametersInitializer initializer, @NotNull ReadOnlyStrictMap<String, T> parametersDefinition) {
        StrictMap<String, T> parameters = new StrictMapImpl<String, T>();
        for (String id : parametersDefinition.keySet()) {
            T p = parametersDefinition.get(id);
            // Works on a clone so that the definition map stays as it was. The unchecked cast
            // assumes myClone returns the definition's own class.
            p = (T) p.myClone();
            
            RichPageParameterInitializer parameterInitializer = initializer.get(id);
            // With no initializer for this id, the clone keeps the definition's values.
            if (parameterInitializer != null) {
                p.initialize(parameterInitializer);
            }
            
            parameters.put(id, p);
        }
        return parameters;
    }
    
    public static @NotNull <T extends RichPageParameter> StrictMap<String, RichPageParameterInternal> cloneParametersMap(@NotNull ReadOnlyStrictMap<String, T> parameters) {
        StrictMap<String, RichPageParameterInternal> result = new StrictMapImpl<String, RichPageParameterInternal>();
        for (Map.Entry<String, T> entry : parameters.entrySet()) {
            // Every value must implement RichPageParameterInternal, or this cast throws
            // ClassCastException.
            result.put(entry.getKey(), ((RichPageParameterInternal) entry.getValue()).myClone());
        }
        return result;
    }
    
    /**
     * Recurses depth first, then removes nodes that HtmlUtils.isOnlyIgnoredWhiteSpaceNode accepts.
     * It removes them only from elements with at least one element child, so an element holding
     * just text keeps its whitespace.
     */
    public static void cleanUpParameters(@NotNull HtmlElement htmlElement) {
        boolean someChildElement = false;
        for (HtmlNode child : htmlElement.getChildNodes()) {
            if (child.isElement()) {
                someChildElement = true;
                cleanUpParameters((HtmlElement) child);
            }
        }
        
        if (someChildElement) {
            // Loops over toArrayList() rather than the live child list, because removeFromParent
            // changes the children while the loop runs.
            for (HtmlNode child : htmlElement.getChildNodes().toArrayList()) {
                if (HtmlUtils.isOnlyIgnoredWhiteSpaceNode(child)) {
                    child.removeFromParent();
                }
            }
        }
    }
}
