// Stand-in for the host's type of a field of a persistent object (serializable, as baseline reports store field types).
package com.cydevia.subterra.base.data.model;

public interface IType extends java.io.Serializable {
}
