package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interface provides common functions to work with parsed URL parts. It has
 * ability to add/remove url parameters/parts and manipulate them easily.
 */
public interface EasyURLPart extends HasEncodedUrl, IsSerializable {
	/**
	 * Common operations on a parsed URL's path segments, folder flag and query parameters.
	 */
	List<String> getPathParts();

	void addPathPart(String part);

	void addPathPartsByList(List<String> parts);

	void addPathParts(String... parts);

	void addPathPartsByPath(String path);

	void clearPath();

	boolean removeStartingPathPart();

	boolean removeEndingPathPart();

	boolean isFolder();

	void setFolder(boolean folder);
    
    void setHash(@NotNull String hash);

	String getQueryParam(String name);

	/**
	 * Returns a String value alongside the update; implementations decide its meaning.
	 */
	String setQueryParam(String name, String value);

	String removeQueryParam(String name);

	Map<String,String> getQueryParams();

    void setQueryParams(Map<String,String> params);

	void addQueryParams(Map<String, String> params);

	void clearQueryParams();
}
