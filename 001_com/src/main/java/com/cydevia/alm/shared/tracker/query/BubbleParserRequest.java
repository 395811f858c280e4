/*
 * Serializable request that carries a raw query string to parse. Subclasses can build a combined
 * query by calling appendQuery on a shared builder, which joins the parts with AND.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleParserRequest implements IsSerializable {

	protected String query;

	@Nullable
	public String getQuery() {
		return query;
	}

	@NotNull
	public BubbleParserRequest setQuery(@Nullable String query) {
		this.query = query;
		return this;
	}

	public boolean isEmpty() {
		return StringUtils.isEmptyTrimmed(query);
	}

	@NotNull
	public String getFullQuery() {
		return query != null ? query : "";
	}

	protected void appendQuery(@NotNull StringBuilder query) {
		if(!StringUtils.isEmptyTrimmed(this.query)) {
			appendAndIfNedded(query);
			// A non-blank query is trimmed and wrapped in parentheses: a builder holding "a:1"
			// plus the query " b:2 " gives "a:1 AND (b:2)".
			query.append('(').append(this.query.trim()).append(')');
		}
	}

	protected void appendAndIfNedded(@NotNull StringBuilder query) {
		if (query.length() > 0) {
			query.append(" AND ");
		}
	}
}
