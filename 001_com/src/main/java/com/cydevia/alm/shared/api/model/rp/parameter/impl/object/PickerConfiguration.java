/*
 * Holds object picker settings for one ObjectSelectorParameterImpl and applies them together with
 * that parameter's prototype, hidden query and template mode. configurePicker builds the visible
 * query, optionally restricted to the scope's project, and sets sort and columns only when they
 * are given. scope must be assigned before configurePicker, because the visible query reads its
 * project id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.picker.ObjectPicker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Serializable server client compatible. Holds configuration of picker. */
public class PickerConfiguration implements IsSerializable, Serializable {
	// TODO serialize and add within Scopes
	private ObjectSelectorParameterImpl parameter;
	/**
	 * Query the user sees in the picker; createVisibleQuery may combine it with a project
	 * restriction.
	 */
	@Nullable String defaultQuery; 
	@Nullable String defaultSort; 
	String[] columns; 
	/**
	 * When true, the visible query is limited to the scope's project, except for Project and User
	 * prototypes.
	 */
	boolean addCurrentScopeToDefaultQuery = true; 
	Scope scope;  

	public PickerConfiguration(@NotNull ObjectSelectorParameterImpl parameter) {
		this.parameter = parameter;
	}

	// for GWT + Java serialization
	@SuppressWarnings("unused")
	private PickerConfiguration() {
	}

	/**
	 * Copies the settings but not the parameter back-reference, so the target stays bound to its
	 * own parameter; the columns array is shared.
	 */
	public void copyFrom(PickerConfiguration other) {
		this.defaultQuery = other.defaultQuery;
		this.defaultSort = other.defaultSort;
		this.columns = other.columns;
		this.addCurrentScopeToDefaultQuery = other.addCurrentScopeToDefaultQuery;
		this.scope = other.scope;
	}

	void configurePicker(@NotNull ObjectPicker picker) {
		picker.prototype(parameter.prototype);
		picker.visibleQuery(createVisibleQuery());
		picker.hiddenQuery(parameter.allowedObjectsQuery);
		picker.selectTemplates(parameter.selectTemplates);

		if (!StringUtils.isEmptyTrimmed(this.defaultSort)) {
			picker.sort(this.defaultSort);
		}
		if (columns != null && columns.length > 0) {
			picker.columns(columns);
		}
	}

	/**
	 * For example, project id "alpha" with defaultQuery "status:open" gives "project.id:alpha AND
	 * (status:open)", and a blank defaultQuery gives just "project.id:alpha". Without a project
	 * id, with the flag off, or for Project and User prototypes, defaultQuery is returned as is.
	 */
	private @Nullable String createVisibleQuery() {
		String projectId = scope.projectId();
		if (
				projectId != null
				&& addCurrentScopeToDefaultQuery
				&& parameter.prototype != PrototypeEnum.Project
				&& parameter.prototype != PrototypeEnum.User
				) { 
			String projectQuery = "project.id:" + projectId;
			if (StringUtils.isEmptyTrimmed(defaultQuery)) {
				return projectQuery;
			}
			return projectQuery + " AND (" + defaultQuery + ")";
		}
		return this.defaultQuery;
	}
}
