/*
 * The four list cases an action picks between for a selection.
 */
package com.cydevia.alm.shared.rt.actions.list;

public interface CaseFactory {

	ListCase getNotOnlyXlCase();

	ListCase getOnlyOlCase();

	ListCase getOnlyUlCase();

	ListCase getMixedXlCase();

}
