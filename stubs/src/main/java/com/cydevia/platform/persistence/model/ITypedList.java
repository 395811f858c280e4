// Stand-in for the host's list held in a field of a persistent object, typed by the field.
package com.cydevia.platform.persistence.model;

import java.util.List;

public interface ITypedList extends List {
}
