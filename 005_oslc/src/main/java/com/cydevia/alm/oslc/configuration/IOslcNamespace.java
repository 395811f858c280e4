/*
 * A namespace prefix and the URL it stands for in qualified names.
 */
package com.cydevia.alm.oslc.configuration;

import org.jetbrains.annotations.NotNull;

public interface IOslcNamespace {
	@NotNull
	String getPrefix();

	@NotNull
	String getUrl();
}
