package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;


import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * This function reset approvals to 'waiting'.
 * </p>
 * 
 * <p>
 *  Example:
 *  </p>
 *  
 * <pre><code>
 *  &lt;action id="reviewrejected" name="reviewRejected" hideFromUI="true" icon="reject">
 *    <!-- additional actions here -->
 *    &lt;function id="ResetApprovalsStatus"/>
 *  &lt;/action>
 *  
 *  </code></pre>
 *  
 */
public class ResetApprovalsStatus implements IFunction<IWorkItem> {

	
	@Override
	public void execute(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
		
		IWorkItem wi = context.getTarget(); 
		// Every approval is set to the project's "waiting" option regardless of its current
		// status; changes are not saved here.
		IApprovalStatusOpt waiting = (IApprovalStatusOpt) wi.getProject().getApprovalStatusEnum().wrapOption("waiting");
		for (IApprovalStruct approval: wi.getApprovals()) {
			approval.setStatus(waiting);
		}
		
	}
}
