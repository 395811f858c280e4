/*
 * Base for conditions aimed at either the merge target or the source.
 */
package com.cydevia.alm.shared.dle.compare.condition;

public abstract class AbstractBidirectionalCondition {

	protected final boolean aboutTarget;

	public AbstractBidirectionalCondition(final boolean aboutTarget) {
		this.aboutTarget = aboutTarget;
	}

}
