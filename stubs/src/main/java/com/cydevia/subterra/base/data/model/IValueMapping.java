// Stand-in for the host's one pair of a relation mapping: a value of the from-type and the value of the to-type it maps to.
package com.cydevia.subterra.base.data.model;

public interface IValueMapping {

    String getFrom();

    String getTo();
}
