/*
 * One page of card results with its return code and total size. It has getters only, and a list
 * that was never filled is null.
 */
package com.mimelor.xiaoyustory.achievement.data;

import java.util.List;

public class CardPageListDatas {
    private String returnCode;
    private int totalSize;
    private List<CardPageList> pageList;

    public String getReturnCode() {
        return returnCode;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public List<CardPageList> getPageList() {
        return pageList;
    }
}
