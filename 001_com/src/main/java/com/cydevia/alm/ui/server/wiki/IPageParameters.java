/*
 * Declares read access to wiki page parameters by id: raw identifier strings joined by a
 * separator, escaped display labels, allowed values in both of those forms, and dates formatted
 * for queries.
 */
package com.cydevia.alm.ui.server.wiki;

public interface IPageParameters {

	public abstract String getAsString(String id);

	public abstract String getAsString(String id, String separator);

	public abstract String getDateForQuery(String id);

	public abstract String render(String id, String separator);

	public abstract String render(String id);

	public abstract String renderAllowedValues(String id);

	public abstract String renderAllowedValues(String id, String separator);

	public abstract String getAllowedValuesAsString(String id);

	public abstract String getAllowedValuesAsString(String id, String separator);

}
