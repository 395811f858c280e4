/*
 * Declares the contract and shared constants of the index refresher job unit: its job name,
 * localized label, the "index" parameter key, and index and query accessors.
 */
package com.cydevia.alm.reindexer;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJobUnit;

public interface IIndexRefresherJobUnit extends IJobUnit {

	public static final String JOB_NAME = "index.refresher";
	public static final String JOB_LABEL = Localization.getString("cydevia.jobs.index.refresher");

	public static final String INDEX = "index";

	public void setIndex(String index);

	public String getIndex();

	public void setQuery(String query);

	public String getQuery();

}
