/*
 * Matrix export settings built on the shared base class. The rows and the columns are each set in
 * one call with a query, an object list and a revision flag, and the link role is set separately;
 * each of these stays null or false until its setter runs. The inherited single-list accessors
 * throw UnsupportedOperationException, so callers must use the row and column accessors instead.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;
import java.util.Map;

public class MatrixExportConfiguration extends ExportConfiguration implements IMatrixExportConfiguration {
	
	private String rowQuery;
	private IPObjectList rowObjects;
	private boolean revisionRows;
	private String columnQuery;
	private IPObjectList columnObjects;
	private boolean revisionColumns;
	private ILinkRoleOpt linkRole;

    public MatrixExportConfiguration(String charset, List fields, IExportTemplate template, Map params) {
    	super(charset, fields, template, params);
    }
    
    /**
     * Replaces all three row settings together, so a second call overwrites the earlier rows, even
     * with nulls.
     */
    public void setRows(String rowQuery, IPObjectList rowObjects, boolean revisionRows) {
    	this.rowQuery = rowQuery;
    	this.rowObjects = rowObjects;
    	this.revisionRows = revisionRows;
    }
    
    public String getRowQuery() {
    	return rowQuery;
    }
    
    public IPObjectList getRowObjects() {
    	return rowObjects;
    }

    public boolean hasRevisionRows() {
    	return revisionRows;
    }
    
    /**
     * Replaces all three column settings together, in the same way as setRows.
     */
    public void setColumns(String columnQuery, IPObjectList columnObjects, boolean revisionColumns) {
    	this.columnQuery = columnQuery;
    	this.columnObjects = columnObjects;
    	this.revisionColumns = revisionColumns;
    }
    
    public String getColumnQuery() {
    	return columnQuery;
    }
    
    public IPObjectList getColumnObjects() {
    	return columnObjects;
    }
    
    public boolean hasRevisionColumns() {
    	return revisionColumns;
    }
    
    public void setLinkRole(ILinkRoleOpt linkRole) {
    	this.linkRole = linkRole;
    }
    
    public ILinkRoleOpt getLinkRole() {
    	return linkRole;
    }
    
    /**
     * Always throws, because a matrix configuration has no single query; getWorkItems and
     * getWorkItemTree behave the same way.
     */
    @Override
    @Deprecated
	public String getQuery() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
	public IPObjectList getWorkItems() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
    public IPObjectTree getWorkItemTree() {
    	throw new UnsupportedOperationException();
    }

}
