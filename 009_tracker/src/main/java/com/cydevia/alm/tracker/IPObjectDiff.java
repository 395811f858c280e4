/*
 * Describes how an object differs from an earlier version, through added, removed and changed
 * flags plus per-field diffs. The shared ADDED and REMOVED constants are built from the adapter.
 * Each overrides one flag, so every other answer stays false and the field diffs stay empty.
 */
package com.cydevia.alm.tracker;

import com.cydevia.platform.persistence.diff.IFieldDiff;

/**
 * Represents difference between two objects such as a new object vs. an old
 * one.
 */
public interface IPObjectDiff {

    /**
     * Only isAdded returns true here, so isChanged is false and getDiff yields an empty array.
     */
    IPObjectDiff ADDED   = new PObjectDiffAdapter() {
                              @Override
                              public boolean isAdded() {
                                  return true;
                              }
                          };

    IPObjectDiff REMOVED = new PObjectDiffAdapter() {
                              @Override
                              public boolean isRemoved() {
                                  return true;
                              }
                          };

    boolean isAdded();

    boolean isRemoved();

    boolean isChanged();

    /**
     * field diff
     *
     * @return array of diffs in changed fields
     */
    IFieldDiff[] getDiff();

    /**
     * Answers false to every flag and returns a new empty array on each call, so a subclass
     * overrides only the flag it needs.
     */
    static class PObjectDiffAdapter implements IPObjectDiff {

        @Override
        public IFieldDiff[] getDiff() {
            return new IFieldDiff[0];
        }

        @Override
        public boolean isAdded() {
            return false;
        }

        @Override
        public boolean isChanged() {
            return false;
        }

        @Override
        public boolean isRemoved() {
            return false;
        }

    }

}
