/*
 * Exposes a workflow signature's values as typed fields. Two fields override their getters to read
 * from the legacy IWorkflowSignature methods instead of by name. The target status becomes an enum
 * option scoped to the signature's project, and the transition revision never comes back null. The
 * signatures list and signature state use the generic proxies. get(String) resolves ids through
 * WorkflowSignatureFieldsEnum and returns an UndefinedField for unknown ids.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOption;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.signatures.SignaturesField;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureFields;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkflowSignatureFields extends AbstractFields implements WorkflowSignatureFields {

    @NotNull
    private final ProxyEnumOptionField targetStatus;
    @NotNull
    private final ProxyStringField transitionRevision;
    @NotNull
    private final ProxySignaturesField signatures;
    @NotNull
    private final ProxyEnumOptionField signatureState;

    public ProxyWorkflowSignatureFields(@NotNull IWorkflowObject workflowObject, @NotNull IWorkflowSignature workflowSignature,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkflowSignatureFieldsEnum.values());

        // The anonymous subclass still passes id and object to the base constructor. Its get()
        // override, however, reads getTargetStatus directly rather than going through the base
        // field's value lookup.
        this.targetStatus = new ProxyEnumOptionField(WorkflowSignatureFieldsEnum.targetStatus.name(), (IHasValues) workflowSignature, workflowObject,
                transaction) {
            @Override
            public @Nullable EnumOption get() {
                IStatusOpt targetStatus = workflowSignature.getTargetStatus();
                // A signature with no target status yields null rather than an option.
                if (targetStatus != null) {
                    String projectId = workflowSignature.getProjectId();
                    // The enumeration reference is built from the status's enum id, within the
                    // scope of the signature's project. notNull presumes getEnumId is set whenever
                    // a target status exists.
                    EnumerationReference enumerationReference = new EnumerationReference(ObjectUtils.notNull(targetStatus.getEnumId()), null,
                            new ScopeFactoryImpl().project(projectId));
                    return new ProxyEnumOption(targetStatus, enumerationReference, transaction);
                }
                return null;
            }
        };

        this.transitionRevision = new ProxyStringField(WorkflowSignatureFieldsEnum.transitionRevision.name(), (IHasValues) workflowSignature, transaction) {
            @Override
            public @NotNull String get() {
                String transitionRevision = workflowSignature.getTransitionRevision();
                // Null, and any value isEmptyTrimmed reports as empty, become the empty string, so
                // callers never get null. Other values are returned exactly as stored, without
                // trimming.
                return transitionRevision == null || StringUtils.isEmptyTrimmed(transitionRevision) ? "" : transitionRevision;
            }
        };

        // Signatures in this list get the workflow object as their container, not the workflow
        // signature they are read from.
        this.signatures = new ProxySignaturesField(WorkflowSignatureFieldsEnum.signatures.name(), (IHasValues) workflowSignature, workflowObject,
                transaction);

        this.signatureState = new ProxyEnumOptionField(WorkflowSignatureFieldsEnum.signatureState.name(), (IHasValues) workflowSignature, workflowObject,
                transaction);
    }

    @Override
    public @NotNull Field get(@NotNull String id) {
        try {
            return WorkflowSignatureFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    public @NotNull EnumOptionField targetStatus() {
        return targetStatus;
    }

    @Override
    public @NotNull StringField transitionRevision() {
        return transitionRevision;
    }

    @Override
    public @NotNull SignaturesField signatures() {
        return signatures;
    }

    @Override
    public @NotNull EnumOptionField signatureState() {
        return signatureState;
    }
}
