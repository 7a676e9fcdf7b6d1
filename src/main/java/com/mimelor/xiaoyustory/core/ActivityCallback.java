package com.mimelor.xiaoyustory.core;

/** Marks a screen or view model that handles its own handler messages. */
public interface ActivityCallback {
}
