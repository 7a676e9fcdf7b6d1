/*
 * Stand-in for the android.databinding runtime (not served): small working replacement written
 * from the app's calls. Inflates a layout and hands back its binding.
 *
 * Which binding class belongs to a layout: the class <app package>.databinding.<Name>, where
 * <Name> is the String tag of the layout's root view (android:tag="VipBinding"), the way
 * <data class="VipBinding"> names it in a data-binding build; a root view without a String tag
 * gives the default name, the layout's file name in CamelCase plus "Binding" (item_card_package
 * -> ItemCardPackageBinding). The class extends ViewDataBinding and has a public constructor
 * taking the root view.
 */
package android.databinding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return bind(activity, content.getChildAt(0), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        View root = attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return bind(inflater.getContext(), root, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(Context context, View root, int layoutId) {
        String name;
        if (root.getTag() instanceof String) {
            name = (String) root.getTag();
        } else {
            StringBuilder camel = new StringBuilder();
            for (String word : context.getResources().getResourceEntryName(layoutId).split("_")) {
                camel.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            name = camel + "Binding";
        }
        try {
            return (T) Class.forName(context.getPackageName() + ".databinding." + name)
                    .getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("no binding class for layout " + layoutId, e);
        }
    }
}
