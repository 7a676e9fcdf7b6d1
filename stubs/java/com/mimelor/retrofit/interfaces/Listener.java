/*
 * Stand-in for com.mimelor.retrofit (not served): small working replacement written from the
 * app's calls. Subclasses override what they need and may call super.
 */
package com.mimelor.retrofit.interfaces;

/** Receives the result of an HttpRequest on the main thread. */
public abstract class Listener<T> {
    public void onSuccess(T data) {
    }

    public void onError(Throwable e) {
    }
}
