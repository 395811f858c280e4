package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.core.util.xml.DOMHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builder for providing {@link IWorkflowConfig} programmatically (from the code).
 *
 * This class supports only subset of things you can define in workflow.xml:
 * <ul>
 *     <li>Workflow attributes: prototype, initial-status, initial-action</li>
 *     <li>Actions with transitions and "cleared" fields</li>
 *     <li>Generic action Conditions and Functions with parameters</li>
 * </ul>
 *
 * Example of usage:
 * <pre>{@code
 *  WorkflowConfigBuilder builder = new WorkflowConfigBuilder(); // create builder
 *  builder.addTransition().from("A").to("B"); // add transition from A -> B
 *  builder.addTransition().from("B").to("A"); // add transition from B -> A
 *  builder.addAction().id("multiplied").name("Do amazing thing").addFunction().addParameter("p1", "val1"); // add action
 *  IWorkflowConfig result = builder.getResult(); // return result
 * }</pre>
 */
public class WorkflowConfigBuilder {


    @Nullable
    private String prototype;

    @Nullable
    private String initialStatus;

    @Nullable
    private String initialAction;

    @NotNull
    private List<WorkflowConfigBuilder.ActionBuilder> actionBuilders = new ArrayList<>();

    @NotNull
    private List<WorkflowConfigBuilder.TransitionBuilder> transitionBuilders = new ArrayList<>();

    public WorkflowConfigBuilder() {
    }

    /**
     * Set prototype for workflow configuration.
     * @param prototype prototype of this workflow configuration.
     * @return Workflow Builder for method chaining
     */
    public WorkflowConfigBuilder setPrototype(@Nullable String prototype) {
        this.prototype = prototype;
        return this;
    }

    /**
     * Set initial status for workflow configuration. Initial status decides the status for new Work Items.
     * @param initialStatus ID to Workflow Status.
     * @return Workflow Builder for method chaining
     */
    public WorkflowConfigBuilder setInitialStatus(@Nullable String initialStatus) {
        this.initialStatus = initialStatus;
        return this;
    }

    /**
     * Set initial action for workflow configuration.
     * @param initialAction ID to Workflow Action.
     * @return Workflow Builder for method chaining
     */
    public WorkflowConfigBuilder setInitialAction(@Nullable String initialAction) {
        this.initialAction = initialAction;
        return this;
    }

    /**
     * Build result as {@link IWorkflowConfig}
     * @return Returns final result of Builder as implementation of {@link IWorkflowConfig}
     * @throws Exception Exception thrown on any problem.
     */
    @NotNull
    public IWorkflowConfig getResult() throws Exception {
        // Every call builds a fresh DOM document from the current builder state, so calling
        // getResult twice yields two independent configs, and later changes to the builder affect
        // only later results.
        var doc = DOMHelper.createDocument();
        var rootElement = doc.createElement("workflow");
        doc.appendChild(rootElement);

        // Null attributes are omitted rather than written as empty strings, so unset values stay
        // absent in the resulting workflow element.
        if (prototype != null) {
            rootElement.setAttribute("prototype", prototype);
        }
        if (initialStatus != null) {
            rootElement.setAttribute("initial-status", initialStatus);
        }
        if (initialAction != null) {
            rootElement.setAttribute("initial-action", initialAction);
        }

        // Transitions are written before actions, so a "transitions" element precedes "actions"
        // under the root whenever both exist; the order within each list follows the order of the
        // add calls.
        for (var transitionBuilder : transitionBuilders) {
            transitionBuilder.save(rootElement);
        }

        for (var actionBuilder : actionBuilders) {
            actionBuilder.save(rootElement);
        }
        // The second argument is passed as null; the document built above is the only
        // configuration input.
        return new WorkflowConfig(doc, null);
    }

    /**
     * Add new workflow action
     * @return new instance of action builder
     */
    @NotNull
    public ActionBuilder addAction() {
        // The builder is registered before being returned, so even an action left without id or
        // name is still written as an empty "action" element.
        var actionBuilder = new ActionBuilder();
        actionBuilders.add(actionBuilder);
        return actionBuilder;
    }

    /**
     * Add new workflow transition
     * @return new instance of transition builder.
     */
    @NotNull
    public TransitionBuilder addTransition() {
        // As with actions, a transition is kept even if from, to and action are never set, and is
        // then saved as a bare "transition" element.
        var transitionBuilder = new TransitionBuilder();
        transitionBuilders.add(transitionBuilder);
        return transitionBuilder;
    }

    /**
     * Workflow Action
     */
    public class ActionBuilder {
        private String id;
        private String name;
        @NotNull
        private List<FunctionBuilder> functionBuilders = new ArrayList<>();
        @NotNull
        private List<ConditionBuilder> conditionBuilders = new ArrayList<>();
        @NotNull
        private List<String> clearedFields = new ArrayList<>();

        @NotNull
        public ActionBuilder id(@Nullable String id) {
            this.id = id;
            return this;
        }

        @NotNull
        public ActionBuilder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        /**
         * Duplicate field IDs are not filtered; adding the same field twice writes two "field"
         * elements.
         */
        @NotNull
        public ActionBuilder addClearedField(@NotNull String fieldId) {
            clearedFields.add(fieldId);
            return this;
        }

        @NotNull
        public FunctionBuilder addFunction() {
            var functionBuilder = new FunctionBuilder();
            functionBuilders.add(functionBuilder);
            return functionBuilder;
        }

        @NotNull
        public ConditionBuilder addCondition() {
            var conditionBuilder = new ConditionBuilder();
            conditionBuilders.add(conditionBuilder);
            return conditionBuilder;
        }

        /**
         * All actions share one "actions" element under the root, created by the first action
         * saved; each action then gets its own new "action" child.
         */
        private void save(@NotNull Element rootElement) {
            var actionsElement = DOMHelper.getOrCreateChildElement(rootElement, "actions");
            var actionElement = DOMHelper.createChildElement(actionsElement, "action");
            if (id != null) {
                actionElement.setAttribute("id", id);
            }
            if (name != null) {
                actionElement.setAttribute("name", name);
            }

            // The "cleared" element is written only when at least one field was added, so an
            // action with no cleared fields has no empty "cleared" element.
            if (!clearedFields.isEmpty()) {
                var clearedElement = DOMHelper.createChildElement(actionElement, "cleared");
                for (var clearedField : clearedFields) {
                    var fieldElement = DOMHelper.createChildElement(clearedElement, "field");
                    fieldElement.setAttribute("name", clearedField);
                }
            }

            // Conditions are saved before functions, so within an action the "conditions" element
            // comes before "functions" when both exist.
            for (var conditionBuilder : conditionBuilders) {
                conditionBuilder.save(actionElement);
            }

            for (var functionBuilder : functionBuilders) {
                functionBuilder.save(actionElement);
            }

        }
    }

    /**
     * Transition
     */
    public class TransitionBuilder {
        private String action;
        private String from;
        private String to;

        @NotNull
        public TransitionBuilder action(@Nullable String action) {
            this.action = action;
            return this;
        }

        @NotNull
        public TransitionBuilder from(@Nullable String from) {
            this.from = from;
            return this;
        }

        @NotNull
        public TransitionBuilder to(@Nullable String to) {
            this.to = to;
            return this;
        }

        private void save(@NotNull Element rootElement) {
            // All transitions share a single "transitions" element, created by the first
            // transition saved.
            var transitionsElement = DOMHelper.getOrCreateChildElement(rootElement, "transitions");
            var transitionElement = DOMHelper.createChildElement(transitionsElement, "transition");
            if (action != null) {
                transitionElement.setAttribute("action", action);
            }
            if (from != null) {
                transitionElement.setAttribute("from", from);
            }
            if (to != null) {
                transitionElement.setAttribute("to", to);
            }
        }
    }


    /**
     * Generic builder for Function and Conditions (with parameters)
     */
    public class OperationBuilder {

        private String name;

        /**
         * A LinkedHashMap keeps parameters in insertion order for the written "param" elements;
         * adding a parameter with an existing name replaces its value in place rather than writing
         * a second element.
         */
        @NotNull
        private Map<String,String> parameters = new LinkedHashMap<>();

        @NotNull
        private String parentTag;

        @NotNull
        private String tag;

        protected OperationBuilder(@NotNull String parentTag, @NotNull String tag) {
            this.parentTag = parentTag;
            this.tag = tag;
        }

        @NotNull
        public OperationBuilder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NotNull
        public OperationBuilder addParameter(@NotNull String name, @NotNull String value) {
            parameters.put(name, value);
            return this;
        }

        protected void save(@NotNull Element actionElement) {
            // One container element per action and tag kind: e.g. two functions on one action give
            // one "functions" element with two "function" children.
            var functionsElement = DOMHelper.getOrCreateChildElement(actionElement, parentTag);
            var functionElement = DOMHelper.createChildElement(functionsElement, tag);

            if (name != null) {
                functionElement.setAttribute("name", name);
            }

            for (var entry : parameters.entrySet()) {
                var paramElement = DOMHelper.createChildElement(functionElement, "param");
                paramElement.setAttribute("name", entry.getKey());
                paramElement.setAttribute("value", entry.getValue());
            }
        }

    }

    /**
     * Function builder
     */
    public class FunctionBuilder extends OperationBuilder {
        public FunctionBuilder() {
            super("functions", "function");
        }
    }

    /**
     * Condition builder
     */
    public class ConditionBuilder extends OperationBuilder {
        public ConditionBuilder() {
            super("conditions", "condition");
        }
    }

}
