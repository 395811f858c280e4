/*
 * Resets signatures in a document's workflow. Without target.status.id, every signature group that
 * is not closed is reset. With it, only the group tied to that status is reset. The document is
 * prepared for modification first and saved afterwards.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * This function reset verdict of signatures to <code>null</code>.
 * </p>
 * <p>
 *  Example:
 *  </p>
 *  
 * <pre><code>
 *  &lt;action id="reset-signatures" name="Reset signatures" hideFromUI="true">
 *    &lt;function id="ResetSignaturesVerdict"/>
 *  &lt;/action>
 *  &lt;action id="reset-signature" name="Reset signature">
 *    &lt;function id="ResetSignaturesVerdict">
 *        &lt;target.status.id>draft&lt;/target.status.id>
 *    &lt;/function>
 *  &lt;/action>  
 *  </code></pre>
 *  
 */
public class ResetSignaturesVerdictFunction implements IFunction<IModule> {

	@NotNull
	private static final String TARGET_STATUS_ID = "target.status.id"; //$NON-NLS-1$

	public ResetSignaturesVerdictFunction() {
	}

	@Override
	public void execute(@NotNull ICallContext<IModule> context, @NotNull IArguments arguments) {
		// A null default selects the branch that resets all open groups.
		String targetStatus = arguments.getAsString(TARGET_STATUS_ID, null);
		// The prepared instance is used throughout, so the final save stores the resets made
		// through its signatures manager.
		IModule module = context.prepareObjectForModification(context.getTarget());
		IDocumentWorkflowSignaturesManager signaturesManager = module.getWorkflowSignaturesManager();
		List<IDocumentWorkflowSignature> contexts = signaturesManager.getSortedWorkflowSignatures();
		if (targetStatus == null) {
			for (IDocumentWorkflowSignature sContext : contexts) {
				if (!sContext.isClosed()) {
					sContext.resetSignatures();
				}
			}
		} else {
			// The status id is resolved through the document's "status" field; if no signature
			// group exists for that status, the method returns without saving.
			IStatusOpt targetStatusOpt = (IStatusOpt) module.getEnumerationOptionForField("status", targetStatus); //$NON-NLS-1$
			IDocumentWorkflowSignature sContext = signaturesManager.getWorkflowSignature(targetStatusOpt);
			if (sContext == null) {
				return;
			}
			sContext.resetSignatures();
		}
		// Reached in the reset-all branch even when every group was closed and nothing was reset.
		module.save();
	}

}
