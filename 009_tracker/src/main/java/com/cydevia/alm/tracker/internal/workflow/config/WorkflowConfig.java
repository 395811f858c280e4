/*
 * Reads a workflow definition from an XML document and writes it back out as XML. The model holds
 * an initial status, an optional initial action id, an ordered set of transitions and a map of
 * actions keyed by id. The document constructors call initWithDocument, which reads the root
 * attributes before the actions so that the prototype is known when each action is built. The
 * model can also be edited through the setters, the live collections and the factory methods.
 * serializeToXML first runs verify, which checks that the initial status is set and that the
 * initial action and every transition refer to defined action ids.
 */
package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.IOperation;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.tracker.workflow.config.VerificationException;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the parsed or built workflow. Transitions and actions are kept in insertion-ordered
 * collections, so serialization writes them in the order they were read or added.
 */
public class WorkflowConfig implements IWorkflowConfig {

    /**
     * Tag and attribute names are shared by the parser and the serializer. Changing one changes
     * both the format that is accepted and the format that is written.
     */
    @NotNull private static final String ROLE_ATTR = "role";
    @NotNull private static final String WORKFLOW_TAG = "workflow";
    @NotNull private static final String INITIAL_STATUS = "initial-status";
    @NotNull private static final String INITIAL_ACTION_ID = "initial-action";
    @NotNull private static final String PROTOTYPE = "prototype";
    @NotNull private static final String TRANSITIONS_TAG = "transitions";
    @NotNull private static final String ACTIONS_TAG = "actions";
    @NotNull private static final String TRANSITION_TAG = "transition";
    @NotNull private static final String ACTION_TAG = "action";
    @NotNull public static final String ROLES_TAG = "roles";
    @NotNull public static final String ROLE_TAG = "role";
    @NotNull public static final String CONDITIONS_TAG = "conditions";
    @NotNull public static final String CONDITION_TAG = "condition";
    @NotNull public static final String FUNCTIONS_TAG = "functions";
    @NotNull public static final String FUNCTION_TAG = "function";
    @NotNull private static final String PARAM_TAG = "param";
    @NotNull private static final String VALUE_ATTR = "value";
    @NotNull private static final String FROM_ATTR = "from";
    @NotNull private static final String TO_ATTR = "to";
    @NotNull private static final String ACTION_ATTR = "action";
    @NotNull private static final String ID_ATTR = "id";
    @NotNull public static final String NAME_ATTR = "name";
    @NotNull public static final String SIGNATURES_TAG = "signatures";
    @NotNull public static final String SIGNATURE_POLICY_TAG = "signature-policy";
    @NotNull public static final String AUTO_SIGNATURE_TAG = "auto-signature";
    @NotNull public static final String SIGNER_ROLE_ATTR = "signer-role";
    @NotNull public static final String REQUIRED_TAG = "required";
    @NotNull public static final String CLEARED_TAG = "cleared";
    @NotNull public static final String FIELD_TAG = "field";
    /**
     * Stays null until a non-empty attribute is read or setInitialStatus is called.
     * getInitialStatus reports null as an empty string, while verify rejects it.
     */
    private String initialStatus;
    /**
     * Optional. When it is set, verify requires it to be a key in actions.
     */
    @Nullable private String initialActionId;
    private Set<ITransition> transitions;
    private Map<String, IAction> actions;
    /**
     * Not final because initWithDocument replaces the constructor's value. It is handed to every
     * ActionBuilder, both while parsing and in createAction.
     */
    private String prototype;
    /**
     * Copied into each action built from the document. The prototype-only constructor leaves it
     * null.
     */
    @Nullable private final String logMessage;

    /**
     * Creates an empty workflow for editing in code. There is no initial status yet, so verify and
     * serializeToXML throw until setInitialStatus is called.
     */
    public WorkflowConfig(@NotNull String prototype) {
        this.prototype = prototype;
        this.logMessage = null;
        initialStatus = null;
        transitions = new LinkedHashSet<ITransition>();
        actions = new LinkedHashMap<String, IAction>();
    }

    public WorkflowConfig(@NotNull InputStream stream) throws Exception {
        this(stream, null);
    }

    /**
     * Parses the stream, which parseDocument always closes, and then builds the model from the
     * resulting document.
     */
    public WorkflowConfig(@NotNull InputStream stream, @Nullable String logMessage) throws Exception {
        this(parseDocument(stream), logMessage);
    }

    /**
     * logMessage is assigned before initWithDocument, because processActionElements reads the
     * field for every action it builds.
     */
    public WorkflowConfig(@NotNull Document doc, @Nullable String logMessage) throws Exception {
        this.logMessage = logMessage;
        initWithDocument(doc);
    }

    @Override
    @NotNull
    public String getPrototype() {
        return prototype;
    }

    @NotNull
    private static Document parseDocument(@NotNull final InputStream stream) throws Exception {
        // The finally block closes the stream whether parsing returns or throws. An IOException
        // from close is swallowed, so it cannot replace the parse result or the parse exception.
        try {
            return DOMHelper.parseDocument(stream, null);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    private void initWithDocument(@NotNull Document doc) {
        Element root = doc.getDocumentElement();
        // This order matters: processActionElements passes the prototype field to each builder, so
        // it must be read before the actions are processed.
        prototype = getPrototype(root);
        initialStatus = getInitialStatus(root);
        initialActionId = getInitialActionId(root);
        // If either container element is absent and getContainedElement gives null, the process
        // methods return an empty collection instead.
        Element transElm = DOMHelper.getContainedElement(root, TRANSITIONS_TAG);
        transitions = processTransElements(transElm);
        Element actionsElm = DOMHelper.getContainedElement(root, ACTIONS_TAG);
        actions = processActionElements(actionsElm);
    }

    @NotNull
    private static String getPrototype(@NotNull final Element root) {
        // If ObjectUtils.emptyString treats the attribute as empty, the prototype falls back to
        // WorkItem.
        String prototype = DOMHelper.getAttributeValue(root, WorkflowConfig.PROTOTYPE);
        if (!ObjectUtils.emptyString(prototype)) {
            return prototype;
        }
        return "WorkItem";
    }

    @Nullable
    private static String getInitialStatus(@NotNull final Element root) {
        // Empty values are turned into null, so verify reports an unset initial status.
        String status = DOMHelper.getAttributeValue(root, WorkflowConfig.INITIAL_STATUS);
        if (!ObjectUtils.emptyString(status)) {
            return status;
        }
        return null;
    }

    @Nullable
    private static String getInitialActionId(@NotNull final Element root) {
        // As with the status, an empty value becomes null, which means there is no initial action.
        String actionId = DOMHelper.getAttributeValue(root, WorkflowConfig.INITIAL_ACTION_ID);
        if (!ObjectUtils.emptyString(actionId)) {
            return actionId;
        }
        return null;
    }

    /**
     * Builds transitions in document order. Each transition element needs from, to and action. A
     * single missing attribute aborts the whole parse with IllegalArgumentException, and no
     * partial set is returned.
     */
    private static Set<ITransition> processTransElements(@Nullable final Element transElm) {
        Set<ITransition> transisions = new LinkedHashSet<ITransition>();
        if (transElm != null) {
            final List transElms = DOMHelper.getContainedElements(transElm, TRANSITION_TAG);
            for (final Iterator iter = transElms.iterator(); iter.hasNext();) {
                final Element trans = (Element) iter.next();
                final String from = DOMHelper.getAttributeValue(trans, FROM_ATTR);
                final String to = DOMHelper.getAttributeValue(trans, TO_ATTR);
                final String action = DOMHelper.getAttributeValue(trans, ACTION_ATTR);
                if (from == null || to == null || action == null) {
                    throw new IllegalArgumentException("Missing required attribute.");
                }
                transisions.add(new Transition(from, to, action));
            }
        }
        return transisions;
    }

    @NotNull
    private Map<String, IAction> processActionElements(@Nullable Element actionsElm) {
        Map<String, IAction> actions = new LinkedHashMap<String, IAction>();
        if (actionsElm != null) {
            List<Element> actElms = DOMHelper.getContainedElements(actionsElm, ACTION_TAG);
            for (Element actElm : actElms) {
                final String id = DOMHelper.getAttributeValue(actElm, ID_ATTR);
                if (id == null) {
                    throw new IllegalArgumentException("Missing required attribute id");
                }
                Action.ActionBuilder builder = new Action.ActionBuilder().prototype(prototype).id(id);

                // The name attribute is not checked here, so whatever getAttributeValue returns
                // goes to the builder unchanged.
                builder.name(DOMHelper.getAttributeValue(actElm, NAME_ATTR));

                builder.signatures(getSignatures(actElm));

                // Roles, conditions and functions become empty sets when their container element
                // is absent.
                builder.roles(getRoles(DOMHelper.getContainedElement(actElm, ROLES_TAG)));

                builder.conditions(getOperations(
                        DOMHelper.getContainedElement(actElm, CONDITIONS_TAG),
                        CONDITION_TAG));

                builder.functions(getOperations(DOMHelper.getContainedElement(actElm,
                        FUNCTIONS_TAG), FUNCTION_TAG));

                // Unlike roles and operations, required and cleared are passed as null when their
                // element is absent, because getFields returns null in that case.
                builder.required(getFields(DOMHelper.getContainedElement(actElm, REQUIRED_TAG)));
                builder.cleared(getFields(DOMHelper.getContainedElement(actElm, CLEARED_TAG)));

                builder.logMessage(logMessage);

                actions.put(id, builder.build());
            }
        }
        return actions;
    }

    @NotNull
    private IActionSignaturesConfiguration getSignatures(@NotNull Element actElm) {
        Element signaturesTag = DOMHelper.getContainedElement(actElm, SIGNATURES_TAG);
        boolean signaturesEnabled = false;
        boolean autoSignatureEnabled = false;
        String signerRole = null;
        IOperation policy = null;

        if (signaturesTag != null) {
            signaturesEnabled = true;
            Element signaturePolicyTag = DOMHelper.getContainedElement(signaturesTag, SIGNATURE_POLICY_TAG);
            if (signaturePolicyTag != null) {
                policy = getOperation(signaturePolicyTag);
            }
            Element autoSignatureTag = DOMHelper.getContainedElement(signaturesTag, AUTO_SIGNATURE_TAG);
            if (autoSignatureTag != null) {
                autoSignatureEnabled = true;
                signerRole = DOMHelper.getAttributeValue(autoSignatureTag, SIGNER_ROLE_ATTR);
            }
        }

        return new ActionSignatures(signaturesEnabled, new ActionSignatures.AutoSignature(autoSignatureEnabled, signerRole), policy);
    }

    /**
     * Returns null rather than an empty set when the element is absent. Each field element must
     * carry a name, and duplicate names collapse into one entry.
     */
    @Nullable private static Set<String> getFields(@Nullable Element collectionElement) {
        if (collectionElement == null) {
            return null;
        }
        List fieldElms = DOMHelper.getContainedElements(collectionElement, FIELD_TAG);
        Set fields = new LinkedHashSet();
        Iterator iter = fieldElms.iterator();
        while (iter.hasNext()) {
            final Element elm = (Element) iter.next();
            String name = DOMHelper.getAttributeValue(elm, NAME_ATTR);
            if (name == null) {
                throw new IllegalArgumentException("Missing required attribute name");
            }
            fields.add(name);
        }
        return fields;
    }

    @NotNull
    private static Set<String> getRoles(@Nullable Element rolesElement) {
        if (rolesElement == null) {
            return new LinkedHashSet<String>();
        }
        Set roles = new LinkedHashSet();
        List roleElms = DOMHelper.getContainedElements(rolesElement, ROLE_TAG);
        Iterator iter = roleElms.iterator();
        while (iter.hasNext()) {
            final Element roleElm = (Element) iter.next();
            String name = DOMHelper.getAttributeValue(roleElm, NAME_ATTR);
            if (name == null) {
                throw new IllegalArgumentException("Missing required attribute.");
            }
            roles.add(name);
        }
        return roles;
    }

    @NotNull
    private static Set<IOperation> getOperations(@Nullable Element operationsElement, @Nullable String operationTag) {
        if (operationsElement == null) {
            return new LinkedHashSet<IOperation>();
        }
        Set<IOperation> ops = new LinkedHashSet<IOperation>();
        for (Element operElm : DOMHelper.getContainedElements(operationsElement, operationTag)) {
            ops.add(getOperation(operElm));
        }
        return ops;
    }

    @NotNull
    private static IOperation getOperation(@NotNull final Element operElm) {
        String name = DOMHelper.getAttributeValue(operElm, NAME_ATTR);
        if (name == null) {
            throw new IllegalArgumentException("Missing required attribute.");
        }
        List paramElms = DOMHelper.getContainedElements(operElm, PARAM_TAG);
        Map params = new LinkedHashMap();
        for (final Iterator iterator = paramElms.iterator(); iterator.hasNext();) {
            final Element param = (Element) iterator.next();
            String parName = DOMHelper.getAttributeValue(param, NAME_ATTR);
            String parValue = DOMHelper.getAttributeValue(param, VALUE_ATTR);
            params.put(parName, parValue);
        }
        return new Operation(name, params);
    }

    // The config API

    @Override
    @NotNull
    public String getInitialStatus() {
        // Callers see an empty string rather than null for an unset status. serializeToXML never
        // reaches this with null, because verify runs first.
        return initialStatus != null ? initialStatus : "";
    }

    @Override
    public void setInitialStatus(@NotNull String status) {
        this.initialStatus = status;
    }

    @Override
    @Nullable
    public String getInitialActionId() {
        return initialActionId;
    }

    @Override
    public void setInitialActionId(@Nullable String actionId) {
        this.initialActionId = actionId;
    }

    @Override
    @NotNull
    public Set<ITransition> getTransitions() {
        // Returns the field itself, so changes made by callers change this workflow's transitions
        // directly.
        return transitions;
    }

    @Override
    @Nullable
    public IAction getAction(@NotNull String actionId) {
        // Gives null when no action has this id, including actions made by createAction and never
        // put into the map.
        return actions.get(actionId);
    }

    @Override
    public void verify(@NotNull IContributionsManager contribs) throws VerificationException {
        if (initialStatus == null) {
            throw new VerificationException(Localization.getString("core.workflow.message.initialStatusNull"));

        }

        if (initialActionId != null) {
            if (!actions.containsKey(initialActionId)) {
                throw new VerificationException(Localization.getString("core.workflow.message.initialActionUndefined",
                        new String[] { initialActionId }));
            }
        }

        for (ITransition trans : transitions) {
            if (!actions.containsKey(trans.getActionId())) {
                throw new VerificationException(Localization.getString("core.workflow.message.actionUndefined",
                        new String[] { trans.getActionId() }));
            }
        }
        for (IAction action : actions.values()) {
            action.verify(contribs);
        }
    }

    @Override
    @NotNull
    public Collection<IAction> getActions() {
        // A live view of the map's values in insertion order, which serializeActions follows.
        return actions.values();
    }

    @Override
    @NotNull
    public Map<String, IAction> getActionsMap() {
        // Returns the live map. Putting an action here is how getAction and verify come to see it.
        return actions;
    }

    @Override
    @NotNull
    public Document serializeToXML(@NotNull IContributionsManager contribs) throws VerificationException {
        // Verification comes first, so an invalid model throws VerificationException and no
        // document is built. A ParserConfigurationException from createDocument is rethrown
        // unchecked.
        verify(contribs);
        try {
            Document doc = DOMHelper.createDocument();
            Element rootElm = doc.createElement(WORKFLOW_TAG);
            doc.appendChild(rootElm);
            rootElm.setAttribute(INITIAL_STATUS, getInitialStatus());
            rootElm.setAttribute(PROTOTYPE, getPrototype());
            // The initial-action attribute is written only when it is set. This matches the
            // parser, which treats an empty value as no initial action.
            if (getInitialActionId() != null) {
                rootElm.setAttribute(INITIAL_ACTION_ID, getInitialActionId());
            }

            Element transitionsElm = doc.createElement(TRANSITIONS_TAG);
            rootElm.appendChild(transitionsElm);
            serializeTransitions(transitionsElm);

            Element actionsElm = doc.createElement(ACTIONS_TAG);
            rootElm.appendChild(actionsElm);
            serializeActions(actionsElm);

            return doc;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    private void serializeTransitions(@NotNull Element transitionsElm) {
        for (ITransition trans : getTransitions()) {
            Element transElm = transitionsElm.getOwnerDocument().createElement(TRANSITION_TAG);
            transitionsElm.appendChild(transElm);
            transElm.setAttribute(FROM_ATTR, trans.getFromState());
            transElm.setAttribute(TO_ATTR, trans.getToState());
            transElm.setAttribute(ACTION_ATTR, trans.getActionId());
        }
    }

    /**
     * Writes each action's children in this order: signatures, roles, required, cleared,
     * conditions, functions. The parser looks each child up by its tag.
     */
    private void serializeActions(@NotNull Element actionsElm) {
        for (IAction action : getActions()) {
            Element actionElm = actionsElm.getOwnerDocument().createElement(ACTION_TAG);
            actionsElm.appendChild(actionElm);
            actionElm.setAttribute(ID_ATTR, action.getId());
            actionElm.setAttribute(NAME_ATTR, action.getName());

            serializeSignatures(actionElm, action.getSignaturesConfiguration());
            serializeStringSet(actionElm, ROLES_TAG, ROLE_TAG, action.getRoles());
            serializeStringSet(actionElm, REQUIRED_TAG, FIELD_TAG, action.getRequired());
            serializeStringSet(actionElm, CLEARED_TAG, FIELD_TAG, action.getCleared());
            serializeOperations(actionElm, CONDITIONS_TAG, CONDITION_TAG, action.getConditions());
            serializeOperations(actionElm, FUNCTIONS_TAG, FUNCTION_TAG, action.getFunctions());
        }
    }

    /**
     * A null or empty set produces no wrapper element. So an empty required set written here reads
     * back as null through getFields.
     */
    private static void serializeStringSet(@NotNull Element parent, @NotNull String rootName, @NotNull String rowName, @Nullable Set<String> values) {
        if (values == null || values.size() == 0) {
            return;
        }
        Document doc = parent.getOwnerDocument();
        Element rootElm = doc.createElement(rootName);
        parent.appendChild(rootElm);
        for (String value : values) {
            Element rowElm = doc.createElement(rowName);
            rootElm.appendChild(rowElm);
            rowElm.setAttribute(NAME_ATTR, value);
        }
    }

    private static void serializeOperations(
            @NotNull Element parent,
            @NotNull String rootName,
            @NotNull String rowName,
            @Nullable Set<IOperation> ops) {
        // As with string sets, no conditions or functions element is written for an empty set, and
        // parsing turns an absent element back into an empty set.
        if (ops == null || ops.size() == 0) {
            return;
        }
        Element rootElm = DOMHelper.createChildElement(parent, rootName);
        for (IOperation op : ops) {
            serializeOperation(rootElm, rowName, op);
        }
    }

    /**
     * rowName chooses the element tag, which lets the same code write condition, function and
     * signature-policy elements that getOperation can read back.
     */
    private static void serializeOperation(@NotNull Element parent, @NotNull String rowName, @NotNull IOperation op) {
        Element rowElm = DOMHelper.createChildElement(parent, rowName);
        rowElm.setAttribute(NAME_ATTR, op.getName());
        serializeParams(rowElm, op.getParams());
    }

    /**
     * Writes one param element per entry, in map iteration order, with name and value attributes.
     */
    private static void serializeParams(@NotNull Element parentElm, @Nullable Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        Document doc = parentElm.getOwnerDocument();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Element paramElm = doc.createElement(PARAM_TAG);
            parentElm.appendChild(paramElm);
            paramElm.setAttribute(NAME_ATTR, entry.getKey());
            paramElm.setAttribute(VALUE_ATTR, entry.getValue());
        }
    }

    /**
     * Mirrors getSignatures. Nothing is written when signatures are disabled. The policy and
     * auto-signature elements are added only when present, and signer-role is omitted when it is
     * null.
     */
    private void serializeSignatures(@NotNull Element parent, @NotNull IActionSignaturesConfiguration signatures) {
        if (signatures.areSignaturesEnabled()) {
            Element signaturesTag = DOMHelper.createChildElement(parent, SIGNATURES_TAG);

            IOperation policy = signatures.getSignaturePolicy();
            if (policy != null) {
                serializeOperation(signaturesTag, SIGNATURE_POLICY_TAG, policy);
            }
            IActionSignaturesConfiguration.IAutoSignatureConfiguration autoSignature = signatures.getAutoSignatureConfiguration();
            if (autoSignature.isEnabled()) {
                Element autoSignatureTag = DOMHelper.createChildElement(signaturesTag, AUTO_SIGNATURE_TAG);
                String signerRole = autoSignature.getSignerRole();
                if (signerRole != null) {
                    autoSignatureTag.setAttribute(SIGNER_ROLE_ATTR, signerRole);
                }
            }
        }
    }

    @Override
    @NotNull
    public IAction createAction(@NotNull String id, @NotNull String name) {
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder().prototype(prototype).id(id).name(name);
        return actionBuilder.build();
    }

    @Override
    @NotNull
    public IOperation createOperation(@NotNull String name, @NotNull Map<String, String> arguments) {
        // Only builds the operation. Attaching it to an action is left to the caller.
        return new Operation(name, arguments);
    }

    @Override
    @NotNull
    public ITransition createTransition(@NotNull String from, @NotNull String to, @NotNull String actionId) {
        // Does not add the transition to this workflow. The caller adds it through getTransitions.
        return new Transition(from, to, actionId);
    }

    @Override
    @Nullable
    public IAction getTransitionAction(@Nullable String sourceStatusId, @NotNull String targetStatusId)
    {
        for (ITransition transaction : getTransitions()) {
            if (transaction.getToState().equals(targetStatusId) && transaction.getFromState().equals(sourceStatusId)) {
                return getAction(transaction.getActionId());
            }
        }
        return null;
    }
}
