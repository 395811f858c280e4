/*
 * Describes the languages a document offers, serializable both through standard Java serialization
 * and GWT RPC; each language has an optional id and a required label.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LanguagesDefinition extends Serializable, IsSerializable {

	public interface Language extends Serializable, IsSerializable {

		@Nullable
		String getId();

		@NotNull
		String getLabel();
	}

	boolean isDefault();

	@NotNull
	String getDefaultLanguageLabel();

	@NotNull
	List<Language> getLanguages();
}
