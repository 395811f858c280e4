// Stand-in for the host's type of fields holding a code (a value from a code list).
package com.cydevia.subterra.base.data.model;

public interface ICodeType extends IType {
}
