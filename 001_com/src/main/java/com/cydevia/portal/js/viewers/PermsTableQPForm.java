/*
 * A table form that pairs a permissions table with a PermForm preview, so that the preview's move
 * controls act on the table's rows.
 */
package com.cydevia.portal.js.viewers;

import com.cydevia.alm.projects.web.js.internal.forms.PermForm;
import com.cydevia.alm.projects.web.js.internal.table.PermsTableAndQP;
import com.cydevia.portal.js.viewers.forms.IPreview;

import org.jetbrains.annotations.NotNull;

public class PermsTableQPForm extends TableQPForm {
	public PermsTableQPForm(@NotNull PermsTableAndQP table, @NotNull IPreview preview) {
		super(table, preview);
	}
	
	/**
	 * Casts the inherited preview and table to PermForm and PermsTableAndQP, and throws
	 * ClassCastException if either has another type. Each callback passes its permId to the table
	 * unchanged.
	 */
	public void addPermMovedCallback() {
		PermForm permForm = (PermForm)preview;
		final PermsTableAndQP permsTable = (PermsTableAndQP)table;
		permForm.setPermMovedCallback(new PermForm.MovePermCallback() {
			@Override
			public void moveUp(@NotNull String permId) {
				permsTable.moveUp(permId);
			}

			@Override
			public void moveDown(@NotNull String permId) {
				permsTable.moveDown(permId);
			}

			@Override
			public boolean canMoveUp(@NotNull String permId) {
				return permsTable.canMoveUp(permId);
			}

			@Override
			public boolean canMoveDown(@NotNull String permId) {
				return permsTable.canMoveDown(permId);
			}
			
			@Override
			public void saveMove(@NotNull String permId) {
				permsTable.saveMove(permId);
			}
		});
	}	
}
