/*
 * Builds a relative URL string from path segments, ordered query parameters and an optional
 * fragment. Callers add or remove segments and parameters in any order. toEncodedURL then writes
 * "/seg" for each segment, a trailing slash when the folder flag is set, "?name=value" pairs
 * joined by "&", and "#fragment". Each piece is encoded with the shared static encoder. The path
 * list and parameter map stay null until first used, and the clear methods set them back to null.
 */
package com.cydevia.alm.ui.shared.impl;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EasyURLPartImpl implements EasyURLPart {

	private boolean isFolder;
	/**
	 * Null until the first non-blank part is added; clearPath sets it back to null.
	 */
	private ArrayList<String> pathParts;
	/**
	 * LinkedHashMap keeps the order in which names were first set, so the query string lists them
	 * in that order; setting an existing name again replaces its value without moving it.
	 */
	private LinkedHashMap<String, String> queryParams;
	@Nullable
	private String hash;

	@Override
	public boolean isFolder() {
		return this.isFolder;
	}

	@Override
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	@Override
	public List<String> getPathParts() {
		// Returns a copy so callers cannot change the path; empty if no part was ever added or
		// after clearPath().
		if (this.pathParts == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(this.pathParts);
	}

	@Override
	public void addPathPart(String part) {
		// Null, empty and whitespace-only parts are dropped silently, so they never produce an
		// empty "//" segment.
		if ((part == null) || part.trim().isEmpty()) {
			return;
		}
		if (this.pathParts == null) {
			this.pathParts = new ArrayList<String>();
		}
		this.pathParts.add(part);
	}

	@Override
	public void addPathPartsByList(List<String> parts) {
		if(parts == null) {
			return;
		}
		for(String part : parts) {
			addPathPart(part);
		}
	}

	@Override
	public void addPathParts(String... parts) {
		if ((parts == null) || (parts.length == 0)) {
			return;
		}
		for (String part : parts) {
			addPathPart(part);
		}
	}

	@Override
	public void addPathPartsByPath(String path) {
		if(path == null){
			return;
		}

		// Empty or blank pieces from the split, if any, are discarded by addPathPart.
		String[] splitPath = JSSharedUtil.splitStringSimple(path, "/");
		addPathParts(splitPath);
	}

	@Override
	public void clearPath() {
		this.pathParts = null;
	}

	@Override
	public boolean removeStartingPathPart() {
		if ((this.pathParts == null) || (this.pathParts.size() == 0)) {
			return false;
		}
		this.pathParts.remove(0);
		return true;
	}

	@Override
	public boolean removeEndingPathPart() {
		if ((this.pathParts == null) || (this.pathParts.size() == 0)) {
			return false;
		}
		this.pathParts.remove(this.pathParts.size() - 1);
		return true;
	}

	@Override
	public String getQueryParam(String name) {
		if (this.queryParams == null) {
			return null;
		}
		return this.queryParams.get(name);
	}

	@Override
	public String setQueryParam(String name, String value) {
		// A blank name is rejected; a null value removes the parameter and returns its old value
		// instead of storing null.
		if ((name == null) || name.trim().isEmpty()) {
			throw new IllegalArgumentException("name is null or empty.");
		}
		if (value == null) {
			return removeQueryParam(name);
		}
		if (this.queryParams == null) {
			this.queryParams = new LinkedHashMap<>();
		}
		// Returns the previous value for this name, or null if it was not set.
		return this.queryParams.put(name, value);
	}

	@Override
	public String removeQueryParam(String name) {
		if (this.queryParams == null) {
			return null;
		}
		return this.queryParams.remove(name);
	}

	@Override
	public Map<String, String> getQueryParams() {
		// Unlike getPathParts, returns null rather than an empty map when no parameter was ever
		// set or after clearQueryParams; otherwise returns a copy.
		if (this.queryParams == null) {
			return null;
		}
		return new LinkedHashMap<>(this.queryParams);
	}

	@Override
	public void setQueryParams(Map<String, String> params) {
		// Starts from an empty map, so earlier parameters are discarded; entries with null values
		// end up absent because setQueryParam treats them as removals.
		this.queryParams = new LinkedHashMap<>();
		addQueryParams(params);
	}

	@Override
	public void addQueryParams(Map<String, String> params) {
		// params must not be null; each entry goes through setQueryParam, so a blank key throws
		// IllegalArgumentException partway through, leaving earlier entries applied.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			setQueryParam(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clearQueryParams() {
		this.queryParams = null;
	}

	@Override
	public String toEncodedURL() {
		// Example: parts ["a b", "c"], folder set, params {x="1"}, hash "top" give
		// "/a%20b/c/?x=1#top"; with nothing set and no folder flag the result is "".
		StringBuilder builder = new StringBuilder();
		appendPath(builder);
		appendQuery(builder);
		// A null or blank hash adds no "#".
		if(!StringUtils.isEmptyTrimmed(this.hash)) {
			builder.append('#');
			builder.append(encoder.encodeURLPart(this.hash));
		}
		String url = builder.toString();
		return url;
	}

	private void appendPath(StringBuilder builder) {
		if (this.pathParts != null) {
			for (String part : this.pathParts) {
				builder.append('/');
				appendEncodedPart(builder, part);
			}
		}
		// The trailing slash is written even with no parts, giving "/" for a folder with an empty
		// path.
		if (this.isFolder) {
			builder.append('/');
		}
	}

	private void appendQuery(StringBuilder builder) {
		if ((this.queryParams == null) || (this.queryParams.size() <= 0)) {
			return;
		}
		builder.append('?');

		// Only the first pair is not preceded by "&".
		boolean first = true;
		for (Map.Entry<String, String> entry : this.queryParams.entrySet()) {
			if (first) {
				first = false;
			} else {
				builder.append('&');
			}
			appendEncodedPart(builder, entry.getKey());
			builder.append('=');
			appendEncodedPart(builder, entry.getValue());
		}
	}

	/**
	 * Static and public, so one encoder is shared by every instance and replacing it changes the
	 * output of all of them.
	 */
	public static URLPartEncoder encoder = new URLPartEncoderClient();

	private void appendEncodedPart(StringBuilder builder, String part) {
		builder.append(encoder.encodeURLPart(part));
	}

	@Override
	public void setHash(@NotNull String hash) {
		this.hash = hash;
	}
}
