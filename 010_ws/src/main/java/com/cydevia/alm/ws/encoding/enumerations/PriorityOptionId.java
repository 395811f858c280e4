/*
 * EnumOptionId subtype that only passes its id string to the parent constructor.
 */
package com.cydevia.alm.ws.encoding.enumerations;

public class PriorityOptionId  extends EnumOptionId {

    public PriorityOptionId(String id) {
        super(id);
    }
}
