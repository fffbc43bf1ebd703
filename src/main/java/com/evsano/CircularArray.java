/*
 * Cycles forward or backward through a list, wrapping at both ends. m_index holds the position
 * last returned, with -1 meaning none yet; reset restores -1, so the next getNext returns the
 * first item and getPrev the last. A null or empty list makes both methods return null.
 */
package com.evsano;

import java.util.ArrayList;
import java.util.List;

public class CircularArray<T> {

    private List<T> m_items;
    private int m_index;

    public CircularArray(List<T> items) {
        m_items = items;
        if (m_items == null) {
            m_items = new ArrayList<>();
        }
        reset();
    }

    public int size() {
        return m_items.size();
    }

    public void reset() {
        m_index = -1;
    }

    /**
     * Example with [a, b, c]: after reset, calls return a, b, c, then a again; a getPrev right
     * after reset moves to -2, wraps to 2 and returns c.
     */
    public T getNext() {
        m_index++;

        if (m_index >= m_items.size())
            m_index = 0;

        T item = null;
        if (m_index < m_items.size()) {
            item = m_items.get(m_index);
        }

        checkIndex();

        return item;
    }

    public T getPrev() {
        m_index--;

        if (m_index < 0)
            m_index = m_items.size()-1;

        T item = null;
        if ((m_index >= 0) && (m_index < m_items.size())) {
            item = m_items.get(m_index);
        }

        checkIndex();

        return item;

    }


    /**
     * Keeps m_index within -1 to size-1; with an empty list getNext lands on 0 and is brought back
     * to -1 here.
     */
    private void checkIndex() {
        if (m_index < -1) {
            m_index = -1;
        }
        else if (m_index >= m_items.size()) {
            m_index = -1;
        }
    }

}
