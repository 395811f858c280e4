/*
 * Stores the language list as given and derives the default state and default label from it.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanguagesDefinitionImpl implements LanguagesDefinition {

	public static class LanguageImp implements Language {

		private String id;

		private String label;

		@SuppressWarnings("unused")
		private LanguageImp() {
		}

		public LanguageImp(@Nullable String id, @NotNull String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		@Nullable
		public String getId() {
			return this.id;
		}

		@Override
		@NotNull
		public String getLabel() {
			return this.label;
		}
	}

	private List<Language> languages;

	@SuppressWarnings("unused")
	private LanguagesDefinitionImpl() {
	}

	public LanguagesDefinitionImpl(@NotNull List<Language> languages) {
		// The list is stored, not copied, so later changes by the caller show through
		// getLanguages.
		this.languages = languages;
	}

	@Override
	@NotNull
	public List<Language> getLanguages() {
		return this.languages;
	}

	@Override
	public boolean isDefault() {
		// An empty or single-language list counts as default; two or more languages do not.
		if (this.languages.size() <= 1) {
			return true;
		}
		return false;
	}

	@Override
	@NotNull
	public String getDefaultLanguageLabel() {
		// Takes the label of the first language, so an empty list throws IndexOutOfBoundsException
		// here even though isDefault returns true for it.
		return this.languages.get(0).getLabel();
	}
}
