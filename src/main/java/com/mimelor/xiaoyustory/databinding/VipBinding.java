/*
 * Finds the views of activity_vip once in the constructor: back icon, avatar, nickname, expiry
 * date and product list. The avatar is typed as Fresco's SimpleDraweeView so it can load an image
 * from a URI. The fields are final and ready as soon as the binding exists.
 */
package com.mimelor.xiaoyustory.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mimelor.xiaoyustory.R;

/**
 * Binding of activity_vip (root tag "VipBinding"), written by hand: its views by id.
 */
public class VipBinding extends ViewDataBinding {
    public final ImageView backImageView;
    public final SimpleDraweeView avatarImageView;
    public final TextView nicknameTextView;
    public final TextView expireDateTextView;
    public final RecyclerView productRecyclerView;

    public VipBinding(View root) {
        super(root);
        backImageView = (ImageView) root.findViewById(R.id.back_imageView);
        // The layout must declare this id as a SimpleDraweeView, or the cast throws.
        avatarImageView = (SimpleDraweeView) root.findViewById(R.id.avatar_imageView);
        nicknameTextView = (TextView) root.findViewById(R.id.nickname_textView);
        expireDateTextView = (TextView) root.findViewById(R.id.expire_date_textView);
        productRecyclerView = (RecyclerView) root.findViewById(R.id.product_recyclerView);
    }
}
