/*
 * Builds the fixed SQL text that surrounds a query's three user parts. part1 is the select with
 * the table name, part2 the from clause with joins chosen by scope, and part3 the where conditions
 * for scope, templates and subtype. Both outputs join part1, columns, part2, tables, part3 and
 * rest with newlines. The UI form puts a "--"-prefixed localized hint in place of an empty part.
 * The update methods write edited text back into the query's fields. The fixed parts are built
 * once, in the constructor, from the parent's scope and type at that time.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

class DataSetSqlQueryGenerator
{
	final String part1;
	final String part2;
	final String part3;

	private final DataSetQuery query;

	private final SharedLocalization localization;

	public DataSetSqlQueryGenerator(@NotNull DataSetQuery query)
	{
		this.query = query;
		localization = UiContextFactory.getInstance().localization();
		part1 = buildPart1();
		part2 = buildPart2();
		part3 = buildPart3();

	}

	@NotNull
	private String tableName()
	{
		// The table name is the prototype's old API name in upper case, and it prefixes every
		// column reference below.
		return ObjectUtils.notNull(query.parent.type.prototype().oldApiPrototype()).toUpperCase();
	}

	@NotNull
	private String buildPart1()
	{
		StringBuilder part = new StringBuilder();
		part.append("select ").append(tableName()).append(".C_URI");
		return part.toString();
	}

	/**
	 * A global scope gives one line; a project scope adds a PROJECT join; a path starting with "/"
	 * also adds a PROJECTGROUP join, for three lines in all.
	 */
	@NotNull
	private String buildPart2()
	{
		StringBuilder part = new StringBuilder();
		part.append("from ").append(tableName());

		Scope scope = query.parent.scope();
		if (!scope.isGlobal())
		{
			part.append("\n");
			part.append("inner join PROJECT on PROJECT.C_URI = ").append(tableName()).append(".FK_URI_PROJECT");

			String path = scope.path();
			if (path.startsWith("/"))
			{
				part.append("\n");
				part.append("inner join PROJECTGROUP on PROJECTGROUP.C_URI = PROJECT.FK_URI_PROJECTGROUP");
			}
		}
		return part.toString();
	}

	@NotNull
	private String buildPart3()
	{
		StringBuilder part = new StringBuilder();
		part.append("where true");
		Scope scope = query.parent.scope();
		if (!scope.isGlobal())
		{
			String path = scope.path();
			part.append("\n");
			if (path.startsWith("/"))
			{
				// Each "/" becomes "--", so the path "/a/b" becomes "--a--b" inside the LIKE
				// pattern.
				String pathPart = path.replace("/", "--");
				part.append("and PROJECTGROUP.C_URI LIKE 'subterra:data-service:objects:/default/").append(pathPart).append("%${ProjectGroup}Group'");
			}
			else
			{
				part.append("and PROJECT.C_ID = '").append(scope.projectId()).append("'");
			}
		}
		PrototypeEnum prototype = query.parent.type.prototype();
		// For TestRun and Plan, rows with C_ISTEMPLATE set are left out.
		if (prototype == PrototypeEnum.TestRun || prototype == PrototypeEnum.Plan)
		{
			part.append("\n");
			part.append("and C_ISTEMPLATE is NULL");
		}

		String subtype = query.parent.type.subtype();
		if (subtype != null)
		{
			part.append("\n");
			part.append("and ").append(tableName()).append(".C_TYPE = '").append(subtype).append("'");
		}
		return part.toString();
	}

	/**
	 * Compares the trimmed new text with the current part or its hint, and stores it only if they
	 * differ, so an untouched hint never becomes the query.
	 */
	void updateColumnsPart(@NotNull String newValue)
	{
		if (!StringUtils.areEqualTrimmed(getColumnsPart(), newValue))
		{
			query.sqlColumnsQuery = newValue;
		}

	}

	void updateTablesPart(@NotNull String newValue)
	{
		if (!StringUtils.areEqualTrimmed(getTablesPart(), newValue))
		{
			query.sqlTablesQuery = newValue;
		}
	}

	void updateRestPart(@NotNull String newValue)
	{
		if (!StringUtils.areEqualTrimmed(getRestPart(), newValue))
		{
			query.sqlRestQuery = newValue;
		}
	}

	@NotNull
	String getColumnsPart()
	{
		// A blank column part is shown as "--" followed by the localized hint, which is an SQL
		// comment line.
		return !StringUtils.isEmptyTrimmed(query.sqlColumnsQuery)
				? query.sqlColumnsQuery
				: new StringBuilder("--").append(localization.getString("richpages.parameter.dataset.sql.columnsHint")).toString();
	}

	@NotNull
	String getTablesPart()
	{
		return !StringUtils.isEmptyTrimmed(query.sqlTablesQuery)
				? query.sqlTablesQuery
				: new StringBuilder("--").append(localization.getString("richpages.parameter.dataset.sql.tablesHint")).toString();
	}

	@NotNull
	private String getRestPart()
	{
		return !StringUtils.isEmptyTrimmed(query.sqlRestQuery)
				? query.sqlRestQuery
				: new StringBuilder("--").append(localization.getString("richpages.parameter.dataset.sql.restHint")).toString();
	}

	@NotNull
	public String generateQueryInUi()
	{
		return new StringBuilder(part1).append("\n")
				.append(getColumnsPart()).append("\n")
				.append(part2).append("\n")
				.append(getTablesPart()).append("\n")
				.append(part3).append("\n")
				.append(getRestPart())
				.toString();

	}

	/**
	 * Uses the raw parts without hints, so an empty part gives an empty line in the SQL.
	 */
	@NotNull
	public String generateSqlQuery()
	{
		return new StringBuilder(part1).append("\n")
				.append(query.sqlColumnsQuery).append("\n")
				.append(part2).append("\n")
				.append(query.sqlTablesQuery).append("\n")
				.append(part3).append("\n")
				.append(query.sqlRestQuery)
				.toString();
	}

}
