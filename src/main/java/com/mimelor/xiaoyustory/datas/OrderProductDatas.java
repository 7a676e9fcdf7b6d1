/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.mimelor.xiaoyustory.datas;

public class OrderProductDatas {
}
