// Stand-in for the pull-to-refresh layout's Pullable (not served): small replacement written from the app's calls.
package com.handmark.pulltorefresh.library;

/** A content view that tells PullToRefreshLayout when it is scrolled to its end. */
public interface Pullable {
    boolean canPullUp();
}
