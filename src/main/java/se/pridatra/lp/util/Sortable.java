package se.pridatra.lp.util;

/**
 * An item that MathUtil.sortVector / sortArray can order.
 */
public interface Sortable {
    /**
     * Negative, zero or positive as this item sorts before, with or after other under the
     * given sort key.
     */
    int compareBy(Object other, int key);
}
