// Stand-in for the host file storage's properties of a resource.
package com.cydevia.subterra.persistence.file;

public interface IResourceProperties {
}
