// Stand-in for the host file storage's description of a revision.
package com.cydevia.subterra.persistence.file;

public interface IRevisionMetaData {
}
