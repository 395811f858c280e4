package com.cydevia.alm.reports.server;

/**
 * A report of the reports configuration: id, name, path of its definition below ".reports" and
 * the calculation it runs.
 */
public class ReportDefinition {

    public final String id;
    public final String name;
    public final String path;
    public final String calculation;

    /**
     * Values are stored as given; none is checked for null.
     */
    public ReportDefinition(String id, String name, String path, String calculation) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.calculation = calculation;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getCalculation() {
        return calculation;
    }
}
