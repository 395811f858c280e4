/*
 * Holds one data set's query in one of two forms: a single Lucene string, or three editable SQL
 * parts (columns, tables and remaining conditions). It writes the active form through the
 * persistor and reads it back through the initializer. Switching type escapes or unescapes the
 * strings and clears the other form's parts. After reading, initialize walks the owning
 * parameter's tree, and a SeparateBy or IntervalField parameter there disables SQL. In the SQL
 * editor, DataSetSqlQueryGenerator interleaves fixed generated text with the user parts; initQuery
 * must run before updateQueries, because it sets the read-only markers that updateQueries reads.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.util.VelocityContextInitializer;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedTextMarker;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSetQuery implements IsSerializable, Serializable
{
	/**
	 * CSS class given to the read-only ranges that hold the generated SQL text in the editor area.
	 */
	private static final String cssClass = "cydevia-rpe-ParameterEditor-datasetQueryArea-generatedSql";
	final static String keyQueryType = "queryType";
	private static final String keyLuceneQuery = "luceneQuery";
	private static final String keySqlColumnsQuery = "sqlColumnsQuery";
	private static final String keySqlTablesQuery = "sqlTablesQuery";
	private static final String keySqlRestQuery = "sqlRestQuery";
	
	/**
	 * Prototypes offered when a SeparateBy parameter is in the tree: the default prototypes
	 * without RichPage.
	 */
	private static ImmutableStrictList<PrototypeEnum> availablePrototypesForSeparateBy;
	{
		// The default list is copied into a mutable list so RichPage can be removed from it
		// without touching the shared default.
		ArrayList<PrototypeEnum> temp = new ArrayList<PrototypeEnum>(DataSetTypesRequest.defaultAvailablePrototypes.asList());
		temp.remove(PrototypeEnum.RichPage);
		availablePrototypesForSeparateBy = new ImmutableStrictList<PrototypeEnum>(temp);
	}
	
	/**
	 * Owning parameter: supplies scope and type to the SQL generator, is the root of the tree
	 * walk, and is notified when the query type changes.
	 */
	DataSetParameterImpl parent;
	
	@NotNull
	QueryType queryType;
	String luceneQuery;
	String sqlColumnsQuery;
	String sqlTablesQuery;
	String sqlRestQuery;
	
	/**
	 * Set back to false by updateBecauseOfChildren, and copied by copyValuesFrom.
	 */
	private boolean isSqlSupported;
	
	/**
	 * Null until initialize or copyValuesFrom sets it; the getter returns it as is.
	 */
	private ImmutableStrictList<PrototypeEnum> availablePrototypes;

	/**
	 * Boundaries of the three read-only generated blocks, set by initQuery on the client and read
	 * by updateQueries; transient, so they are not serialized.
	 */
	private transient SharedTextMarker marker1;
	private transient SharedTextMarker marker2;
	private transient SharedTextMarker marker3;

	private DataSetQuery()
	{
		queryType = QueryType.lucene;
		luceneQuery = "";
		sqlColumnsQuery = "";
		sqlTablesQuery = "";
		sqlRestQuery = "";

		isSqlSupported = true;
	}

	public DataSetQuery(@NotNull DataSetParameterImpl dataSetParameterImpl)
	{
		queryType = QueryType.lucene;
		luceneQuery = "";
		sqlColumnsQuery = "";
		sqlTablesQuery = "";
		sqlRestQuery = "";

		isSqlSupported = true;

		this.parent = dataSetParameterImpl;
	}

	@NotNull
	DataSetQuery myClone(@Nullable DataSetParameterImpl newParent)
	{
		// With no new parent the clone keeps this query's parent; copyValuesFrom then copies every
		// value field except parent.
		DataSetQuery clone = new DataSetQuery(newParent != null ? newParent : this.parent);
		clone.copyValuesFrom(this);
		return clone;
	}

	/**
	 * The availablePrototypes list is shared by reference rather than copied.
	 */
	public void copyValuesFrom(@NotNull DataSetQuery other)
	{
		queryType = other.queryType;
		luceneQuery = other.luceneQuery;
		sqlColumnsQuery = other.sqlColumnsQuery;
		sqlTablesQuery = other.sqlTablesQuery;
		sqlRestQuery = other.sqlRestQuery;
		isSqlSupported = other.isSqlSupported;
		availablePrototypes = other.availablePrototypes;
	}

	/**
	 * Will configure query to be sql based query and set default for placeholders (used when generating documentation)
	 */
	void configureForSqlDocumentation()
	{
		queryType = QueryType.sql;
		luceneQuery = "";
		sqlColumnsQuery = "[sql columns definition]";
		sqlTablesQuery = "[sql tables definition]";
		sqlRestQuery = "[sql conditions definition]";
	}

	/**
	 * Will configure query to be lucene based query and set default for placeholders (used when generating documentation)
	 */
	void configureForLuceneDocumentation()
	{
		queryType = QueryType.lucene;
		luceneQuery = "[lucene query]";
		sqlColumnsQuery = "";
		sqlTablesQuery = "";
		sqlRestQuery = "";
	}

	/**
	 * The type is always written, but only the parts of the active type follow, so a Lucene query
	 * stores no SQL keys and an SQL query stores no Lucene key.
	 */
	void persist(@NotNull RichPageParametersPersistor childParameters)
	{
		childParameters.add(keyQueryType).string(queryType.name());

		if (queryType.isLucene)
		{
			childParameters.add(keyLuceneQuery).formattedString(luceneQuery);
		}
		else
		{
			childParameters.add(keySqlColumnsQuery).formattedString(sqlColumnsQuery);
			childParameters.add(keySqlTablesQuery).formattedString(sqlTablesQuery);
			childParameters.add(keySqlRestQuery).formattedString(sqlRestQuery);
		}
	}

	/**
	 * Always returns true; a bad type name or a missing key keeps the current value instead of
	 * failing.
	 */
	boolean initialize(@NotNull RichPageParametersInitializer childParameters)
	{
		QueryType newQueryType = null;
		try
		{
			// A name that matches no QueryType constant makes valueOf throw
			// IllegalArgumentException, which is swallowed so the type stays as it was.
			newQueryType = QueryType.valueOf(StringUtils.getNotNullTrimmed(childParameters.get(keyQueryType).getString()));
		}
		catch (IllegalArgumentException e)
		{
		}
		if (newQueryType != null)
		{
			queryType = newQueryType;
		}

		luceneQuery = getValue(luceneQuery, childParameters, keyLuceneQuery);
		sqlColumnsQuery = getValue(sqlColumnsQuery, childParameters, keySqlColumnsQuery);
		sqlTablesQuery = getValue(sqlTablesQuery, childParameters, keySqlTablesQuery);
		sqlRestQuery = getValue(sqlRestQuery, childParameters, keySqlRestQuery);

		// Reset to the defaults before the tree walk, which may narrow the list again.
		availablePrototypes = DataSetTypesRequest.defaultAvailablePrototypes;

		// Runs after the stored values are loaded, so a stored SQL query can still be turned into
		// Lucene here.
		updateBecauseOfChildren();
		return true;
	}

	/**
	 * A key the initializer defines replaces the value, trimmed; an undefined key leaves
	 * originalValue.
	 */
	@NotNull
	private String getValue(@NotNull String originalValue, @NotNull RichPageParametersInitializer childParameters, @NotNull String key)
	{
		if (childParameters.getDefinedKeys().contains(key))
		{
			return StringUtils.getNotNullTrimmed(childParameters.get(key).getFormattedString());
		}

		return originalValue;
	}

	/**
	 * The visitor returns false for any DataSetParameter other than parent. The first SeparateBy
	 * or IntervalField found sets shouldContinue to false, and from then on every visit returns
	 * false.
	 */
	private void updateBecauseOfChildren()
	{
		parent.accept(new TreeVisitor<RichPageParameterInternal>()
		{

			private boolean shouldContinue = true;

			@Override
			public boolean visit(@NotNull RichPageParameterInternal parameter)
			{

				if (!shouldContinue)
				{
					return false;
				}

				if ((parameter instanceof DataSetParameter) && parameter != parent)
				{
					return false;
				}

				// SeparateBy both narrows the prototypes and disables SQL; IntervalField only
				// disables SQL.
				if (parameter instanceof SeparateByParameter)
				{
					availablePrototypes = availablePrototypesForSeparateBy;
				}
				if ((parameter instanceof SeparateByParameter) || (parameter instanceof IntervalFieldParameter))
				{
					DataSetQuery.this.isSqlSupported = false;

					// An SQL query becomes Lucene with its three SQL parts cleared; luceneQuery
					// keeps whatever value it already held.
					if (DataSetQuery.this.queryType.isSql)
					{
						DataSetQuery.this.queryType = QueryType.lucene;
						DataSetQuery.this.sqlColumnsQuery = "";
						DataSetQuery.this.sqlTablesQuery = "";
						DataSetQuery.this.sqlRestQuery = "";
					}
					shouldContinue = false;

				}

				return shouldContinue;
			}

		});
	}

	/**
	 * Applies the Velocity escape to all four strings, so the form that is not active is converted
	 * too; a null passes through unchanged.
	 */
	private void switchToVelocity()
	{
		luceneQuery = switchToVelocity(luceneQuery);
		sqlColumnsQuery = switchToVelocity(sqlColumnsQuery);
		sqlTablesQuery = switchToVelocity(sqlTablesQuery);
		sqlRestQuery = switchToVelocity(sqlRestQuery);
	}

	private void switchFromVelocity()
	{
		luceneQuery = switchFromVelocity(luceneQuery);
		sqlColumnsQuery = switchFromVelocity(sqlColumnsQuery);
		sqlTablesQuery = switchFromVelocity(sqlTablesQuery);
		sqlRestQuery = switchFromVelocity(sqlRestQuery);
	}

	@Nullable
	private String switchToVelocity(@Nullable String value)
	{
		return value == null ? null : VelocityContextInitializer.escape(value);
	}

	@Nullable
	private String switchFromVelocity(@Nullable String value)
	{
		return value == null ? null : VelocityContextInitializer.unEscape(value);
	}

	/**
	 * Returns false only when the type is unchanged. Otherwise the strings are escaped or
	 * unescaped as QueryType decides, and the other form's parts are cleared. For example,
	 * switching from Lucene to SQL empties luceneQuery.
	 */
	public boolean switchType(@NotNull QueryType newQueryType)
	{
		if (queryType == newQueryType)
		{
			return false;
		}

		QueryType oldQueryType = queryType;

		if (oldQueryType.isSwitchToVelocity(newQueryType))
		{
			switchToVelocity();
		}
		else if (oldQueryType.isSwitchFromVelocity(newQueryType))
		{
			switchFromVelocity();
		}

		queryType = newQueryType;
		if (queryType.isLucene)
		{
			sqlColumnsQuery = "";
			sqlTablesQuery = "";
			sqlRestQuery = "";
		}
		if (queryType.isSql)
		{
			luceneQuery = "";
		}
		if (queryType != oldQueryType)
		{
			parent.handleQueryScopeOrTypeChange();
		}
		return true;
	}

	@NotNull
	public QueryEditor createEditor(@NotNull UiContext context)
	{
		// The editor class depends on the current type, so a type switch needs a new editor.
		QueryEditor queryEditor = queryType.createEditor(context);
		queryEditor.setValue(this);
		return queryEditor;
	}

	@NotNull
	public String generateSqlQuery()
	{
		return new DataSetSqlQueryGenerator(this).generateSqlQuery();

	}

	public void initQuery(@NotNull SharedHighlightTextArea area)
	{
		if (GWT.isClient())
		{
			DataSetSqlQueryGenerator generator = new DataSetSqlQueryGenerator(this);

			int count1 = numberOfLines(generator.part1);
			int count2 = numberOfLines(generator.getColumnsPart());
			int count3 = numberOfLines(generator.part2);
			int count4 = numberOfLines(generator.getTablesPart());
			int count5 = numberOfLines(generator.part3);

			String generateQueryInUi = generator.generateQueryInUi();

			area.setValue(generateQueryInUi);

			marker1 = mark(area, 0, count1);
			marker2 = mark(area, count1 + count2, count3);
			marker3 = mark(area, count1 + count2 + count3 + count4, count5);
		}
		else
		{
			// Off the client there are no markers: the three parts go on three lines, the layout
			// that updateQueries parses back.
			area.setValue(this.sqlColumnsQuery + "\n" + this.sqlTablesQuery + "\n" + this.sqlRestQuery + "\n");
		}
	}

	/**
	 * Marks whole lines, from column 0 of currentIndent up to column 0 of
	 * currentIndent+numberOfLines.
	 */
	@NotNull
	private SharedTextMarker mark(@NotNull SharedHighlightTextArea area, int currentIndent, int numberOfLines)
	{
		return area.markAsReadOnlyText(currentIndent, 0, currentIndent + numberOfLines, 0, cssClass);

	}

	/**
	 * Counts newlines plus one: "" gives 1 and "a\nb" gives 2.
	 */
	private static int numberOfLines(@NotNull String text)
	{
		return text.length() - text.replace("\n", "").length() + 1;
	}

	/**
	 * Removes at most one trailing newline.
	 */
	private String trimLastEol(@NotNull String value)
	{
		if (value.length() > 0 && value.endsWith("\n"))
		{
			return value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * Each user part is read from the text between two consecutive markers; the last part runs to
	 * the end of the text. The generator stores a part only if its trimmed text differs from the
	 * current value or hint, so an untouched hint is never saved as the query.
	 */
	public void updateQueries(@NotNull SharedHighlightTextArea area)
	{
		if (GWT.isClient())
		{
			DataSetSqlQueryGenerator generator = new DataSetSqlQueryGenerator(this);

			generator.updateColumnsPart(trimLastEol(area.getText(marker1, marker2)));
			generator.updateTablesPart(trimLastEol(area.getText(marker2, marker3)));

			generator.updateRestPart(area.getText(marker3, null));
		}
		else
		{
			String text = area.getValue();
			// The -1 limit keeps trailing empty strings. For example, "a\nb\n\n" is trimmed to
			// "a\nb\n", which splits into "a", "b" and "", giving an empty rest part.
			String[] lines = trimLastEol(text).split("\n", -1);
			// Only exact three-line text is taken; an SQL part holding a newline is ignored.
			if(lines.length == 3)
			{
				this.sqlColumnsQuery = lines[0];
				this.sqlTablesQuery = lines[1];
				this.sqlRestQuery = lines[2];
			}
		}
	}

	/**
	 * hashCode and equals use the type, the four strings and availablePrototypes, but not parent
	 * or isSqlSupported.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((luceneQuery == null) ? 0 : luceneQuery.hashCode());
		result = prime * result + ((queryType == null) ? 0 : queryType.hashCode());
		result = prime * result + ((sqlColumnsQuery == null) ? 0 : sqlColumnsQuery.hashCode());
		result = prime * result + ((sqlRestQuery == null) ? 0 : sqlRestQuery.hashCode());
		result = prime * result + ((sqlTablesQuery == null) ? 0 : sqlTablesQuery.hashCode());
		result = prime * result + ((availablePrototypes == null) ? 0 : availablePrototypes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DataSetQuery other = (DataSetQuery) obj;
		if (ObjectUtils.areEqual(this.luceneQuery, other.luceneQuery) &&
				ObjectUtils.areEqual(this.queryType, other.queryType) &&
				ObjectUtils.areEqual(this.sqlColumnsQuery, other.sqlColumnsQuery) &&
				ObjectUtils.areEqual(this.sqlRestQuery, other.sqlRestQuery) &&
				ObjectUtils.areEqual(this.sqlTablesQuery, other.sqlTablesQuery) &&
				ObjectUtils.areEqual(this.availablePrototypes, other.availablePrototypes))
		{
			return true;
		}
		return false;
	}

	public boolean isSqlSupported()
	{
		return isSqlSupported;
	}

	@NotNull
	public ImmutableStrictList<PrototypeEnum> getAvailablePrototypes()
	{
		return availablePrototypes;
	}

}
