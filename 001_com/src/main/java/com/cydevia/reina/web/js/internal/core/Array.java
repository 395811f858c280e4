/*
 * A generic array-like container with a public length: indexOf and lastIndexOf walk the elements
 * through get(int) and compare them by reference, and the static helpers turn lists and sets into
 * arrays through arrayToArray.
 */
package com.cydevia.reina.web.js.internal.core;

public final class Array<T>
{
    public int length;
    private java.util.List<T> list;

    public void push(T element)
    {
    }

    public T get(int index)
    {
        return null;
    }

    public T get(Object key)
    {
        return null;
    }

    public void set(int index, T value)
    {
    }

    public void set(Object key, T value)
    {
    }

    public <U> U[] toArray()
    {
        return null;
    }

    public int indexOf(Object item, int start)
    {
        // Scans forward from start to length - 1 using ==, not equals; returns -1 on no match or
        // when start >= length.
        for (int i = start; i < length; ++i)
        {
            T elem = get(i);
            if (elem == item)
            {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object item, int start)
    {
        if ((Integer) start != null)
        {
            // Clamps start to the last index, e.g. length 3 and start 10 scans 2, 1, 0; a negative
            // start yields -1.
            start = start >= length ? length - 1 : start;
        }

        for (int i = start; i >= 0; --i)
        {
            T elem = get(i);
            if (elem == item)
            {
                return i;
            }
        }
        return -1;
    }

    public static <U> Array<U> arrayToArray(U[] array)
    {
        return null;
    }

    public static <U> Array<U> listToArray(java.util.List<U> list)
    {
        // Copies the list into an array and delegates to arrayToArray.
        return arrayToArray((U[]) list.toArray());
    }

    public static <U> Array<U> setToArray(java.util.Set<U> set)
    {
        return arrayToArray((U[]) set.toArray());
    }

    public static <U> java.util.List<U> arrayToList(U[] array)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return null;
    }

    public java.util.List<T> toList()
    {
        // Returns the backing list field itself.
        return list;
    }
}
