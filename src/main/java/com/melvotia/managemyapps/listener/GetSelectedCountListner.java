/*
 * Callback through which the adapter reports how many entries are selected.
 */
package com.melvotia.managemyapps.listener;

public interface GetSelectedCountListner {
    void selectedItemCount(int count, boolean updateTotalCount);
}
