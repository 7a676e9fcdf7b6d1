/*
 * Empty Serializable class with no fields or methods.
 */
package com.mimelor.xiaoyustory.datas.login;

import java.io.Serializable;

public class IndexRecommendTV implements Serializable {
}
