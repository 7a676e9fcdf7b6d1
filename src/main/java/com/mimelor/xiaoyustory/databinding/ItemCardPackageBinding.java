/*
 * Holds the views of one item_card_package row, looked up once when the binding is built from the
 * row's root.
 */
package com.mimelor.xiaoyustory.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * Binding of item_card_package, written by hand: its views by id.
 */
public class ItemCardPackageBinding extends ViewDataBinding {
    public final View cardLayout;
    public final ImageView cardBgImage;
    public final TextView validDateText;

    public ItemCardPackageBinding(View root) {
        super(root);
        // The card layout is the root itself, so a listener set on it covers the whole row.
        cardLayout = root;
        cardBgImage = (ImageView) root.findViewById(R.id.card_bg_image);
        validDateText = (TextView) root.findViewById(R.id.valid_date_text);
    }
}
