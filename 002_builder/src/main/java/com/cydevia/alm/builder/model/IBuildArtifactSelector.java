package com.cydevia.alm.builder.model;

/**
 * Descriptor of the referenced upstream build artifacts.
 * 
 */
public interface IBuildArtifactSelector {

	/**
	 * Wildcard matching any value; a null selector field also matches everything.
	 */
	public static final String MATCH_ALL = "*";
	
	/**
	 * Returns the groupId of the referenced artifacts.<br>
	 * May be <code>null</code> to apply this artifact selector to artifacts with any groupId.<br>
	 * May include wildcards.
	 *  
	 * @return String 
	 */
	public String getGroupId();
	
	/**
	 * Returns the artifactId of the referenced artifacts.<br>
	 * May be <code>null</code> to apply this artifact selector to artifacts with any artifactId.<br>
	 * May include wildcards.
	 *  
	 * @return String 
	 */
	public String getArtifactId();
	
	/**
	 * Returns the repository tag of the referenced artifacts.<br>
	 * May be <code>null</code> to apply this artifact selector to artifacts in any repository.<br>
	 * May include wildcards.
	 * 
	 * @return String
	 */
	public String getRepositoryTag();
}
