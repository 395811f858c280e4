// Stand-in for the host file storage's listener of changed files.
package com.cydevia.subterra.persistence.file;

public interface IFileChangesListener {
}
