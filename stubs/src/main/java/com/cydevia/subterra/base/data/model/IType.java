// Stand-in for the host's type of a field of a persistent object.
package com.cydevia.subterra.base.data.model;

public interface IType {
}
