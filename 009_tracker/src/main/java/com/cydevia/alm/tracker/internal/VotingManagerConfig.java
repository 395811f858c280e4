package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 *<code>VotingManagerConfig</code> allows to configure the VotingManager
 * 
 */
public class VotingManagerConfig {
	
	public static final String ELM_DISABLED = "disabled";
	public static final String ELM_LIMIT = "user-votes-limit";
	
	private boolean disabled;
	private int limit;
	
	/**
	 * VotingManagerConfig, constructor
	 */
	public VotingManagerConfig() {
		// Defaults used when no file exists or an element is absent or empty.
		this.disabled = false;
		this.limit = 10;
	}
	
	/**
	 * VotingManagerConfig, constructor
	 * @param dom
	 */
	public VotingManagerConfig(Document dom) {
		this();
		parseDocument(dom);
	}
	
	/**
	 * VotingManagerConfig, constructor 
	 * @param in
	 */
	public VotingManagerConfig(InputStream in) {
		this();
		if (in == null) {
			throw new IllegalArgumentException("In can't be null");
		}
		try {
			// The stream is parsed as UTF-8; any parse or value failure becomes a
			// RuntimeException, and the stream is always closed, close errors being ignored.
			Document dom = DOMHelper.parseDocument(in, "UTF-8");
			this.parseDocument(dom);
		} catch (Exception e) {
			throw new RuntimeException("Unable to process.", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

	}
	
	/**
	 * Only the first element of each tag is read, anywhere in the document. Fields absent here
	 * keep the values they held before parsing.
	 */
	private void parseDocument(Document dom) {
		NodeList elmsDis = dom.getElementsByTagName(ELM_DISABLED);
		if (elmsDis.getLength() > 0) {
			String disText = DOMHelper.getContainedText(elmsDis.item(0));
			if (disText != null && disText.length() > 0) {
				// Any text other than "true", ignoring case, means enabled.
				this.disabled = Boolean.valueOf(disText).booleanValue();
			}
		}
		
		NodeList elmsLimit = dom.getElementsByTagName(ELM_LIMIT);
		if (elmsLimit.getLength() > 0) {
			String limitText = DOMHelper.getContainedText(elmsLimit.item(0));
			if (limitText != null && limitText.length() > 0) {
				// A non-numeric limit throws NumberFormatException.
				this.limit = Integer.valueOf(limitText).intValue();
			}
		}
	}
		
	/**
	 * Whether user-voting is disabled.
	 * 
	 * @return status
	 */
	public boolean isDisabled() {
		return this.disabled;
	}
	
	/**
	 * Returns the number of work items a user can vote for
	 * @return limit
	 */
	public int getLimit() {
		return this.limit;
	}
}
