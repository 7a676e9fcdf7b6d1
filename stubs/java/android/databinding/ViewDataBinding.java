/*
 * Stand-in for the android.databinding runtime (not served): small working replacement written
 * from the app's calls. There is no data-binding compiler here: each binding class is written by
 * hand, extends this class and has a public constructor taking the layout's root view (see
 * DataBindingUtil).
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
