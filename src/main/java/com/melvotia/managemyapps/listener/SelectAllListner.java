/*
 * Callback through which the adapter reports whether every entry is selected.
 */
package com.melvotia.managemyapps.listener;

public interface SelectAllListner {
    void isSelected(boolean b);
}
