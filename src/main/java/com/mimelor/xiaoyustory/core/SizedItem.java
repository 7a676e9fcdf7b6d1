package com.mimelor.xiaoyustory.core;

/** Marks an adapter whose items have a computed size. */
public interface SizedItem {
}
