/*
 * Adapts an enum option to the approval status type by passing it to DelegatingOption and adds no
 * behaviour of its own.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class ApprovalStatusOpt extends DelegatingOption implements IApprovalStatusOpt
{

	public ApprovalStatusOpt(final IEnumOption option)
	{
		super(option);
	}

}
