/*
 * Stand-in for com.mimelor.retrofit (not served): small working replacement written from the
 * app's calls.
 */
package com.mimelor.retrofit;

/** Receives the result of an HttpRequest on the main thread. */
public interface HttpCallback<T> {
    void success(T result);

    void failure(Throwable throwable);
}
