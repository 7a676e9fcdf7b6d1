package com.mimelor.xiaoyustory.core;

/**
 * Process-wide start state: -1 until WelcomeActivity has run its start-up, then 0. Screens
 * restored by the system into a fresh process see -1 and go back to the start.
 */
public final class AppState {

    private static final AppState INSTANCE = new AppState();

    public int state = -1;

    public static AppState getInstance() {
        return INSTANCE;
    }
}
