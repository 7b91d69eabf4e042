/*
 * Contract for list adapters to clear, replace or append data, then refresh.
 */
package com.evrino.hugo.listener;

import java.util.List;

public interface AdapterInterface {
    void clearDataAndUpdateUI();
    void setDataAndUpdateUI(List<?> list);
    void addDataAndUpdateUI(List<?> list);
    void updateUI();
}
