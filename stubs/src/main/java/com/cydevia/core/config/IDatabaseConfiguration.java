// Stand-in for the host's settings of the database the index keeps.
package com.cydevia.core.config;

public interface IDatabaseConfiguration {

    /** The address of the internal PostgreSQL database; empty or null where the embedded H2 database is used. */
    String internalPG();

    /** Whether the keys of the objects' rows are their URIs as text (else numbers). */
    boolean useStringPKs();

    /** Whether the structure links of the objects are kept in the newer tables. */
    boolean useNewStructTables();
}
