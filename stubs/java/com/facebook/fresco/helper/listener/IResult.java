/*
 * Stand-in for the Fresco helper com.facebook.fresco.helper (not served): small working
 * replacement written from the app's calls.
 */
package com.facebook.fresco.helper.listener;

public interface IResult<T> {
    void onResult(T result);
}
