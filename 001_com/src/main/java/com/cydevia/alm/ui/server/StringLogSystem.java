/*
 * Collects Velocity log messages in memory, one line per message with a level prefix, and returns
 * the collected text from toString.
 */
package com.cydevia.alm.ui.server;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;
import org.jetbrains.annotations.NotNull;

public class StringLogSystem implements LogSystem {

	private final int lowestLevel;
	@NotNull
	private final StringBuilder builder;

	public StringLogSystem(int lowestLevel) {
		builder = new StringBuilder();
		this.lowestLevel = lowestLevel;
	}

	@Override
	public void init(RuntimeServices rs) throws Exception {
		// no init needed
	}

	@Override
	public void logVelocityMessage(int level, String message) {
		// Messages whose numeric level is below lowestLevel are dropped before any prefix is
		// written.
		if (level < lowestLevel) {
			return;
		}

		switch (level) {
		case LogSystem.DEBUG_ID:
			builder.append("DEBUG ");
			break;
		case LogSystem.INFO_ID:
			builder.append("INFO ");
			break;
		case LogSystem.WARN_ID:
			// Warnings that VelocityFactory marks as ignorable are dropped whole. Messages at any
			// other unlisted level are kept without a prefix.
			if(VelocityFactory.isWarningToIgnore(message)) {
				return;
			}
			builder.append("WARN ");
			break;
		case LogSystem.ERROR_ID:
			builder.append("ERROR ");
			break;
		default:
			break;
		}

		builder.append(message);
		builder.append("\n");
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
