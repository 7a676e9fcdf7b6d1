/*
 * Declares getIndex, a single String key that implementing classes return.
 */
package com.mimelor.xiaoyustory.datas;

/**
 * 索引接口
 */
public interface Indexable {
    String getIndex();
}
