// Stand-in for the host platform's data of one repository revision.
package com.cydevia.platform.service.repository;

public interface IRevisionMetaData {

    /** The revision number as text. */
    String getName();
}
