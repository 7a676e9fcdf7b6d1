/*
 * Shows the images in the shared ImageSelection as full-screen zoomable pages in a pager and lets
 * the user delete the page on screen. initData builds one PhotoView per selected bitmap, in
 * selection order, and hands them to PhotoPagerAdapter. The page listener keeps currentIndex on
 * the visible page. The delete handler removes that index from both the selection and the view
 * list so the two stay aligned. Deleting the last remaining image clears the selection, sends a
 * broadcast and closes the screen.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;

import java.util.ArrayList;

import util.AppConfig;
import util.ImageSelection;
import util.Utils;

import zoom.PhotoView;
import zoom.ViewPagerFixed;

public class GalleryActivity extends BaseActivity {
  private Intent intent = null;
  private ImageView backButton = null;
  private Button sendButton = null;
  private ImageView deleteButton = null;
  /**
   * Index of the page on screen. It is written when the start page is set and on each
   * onPageSelected, and the delete handler reads it.
   */
  private int currentIndex = 0;
  private int position;
  /**
   * One view per selected image, in the same order as ImageSelection.images. It stays null when
   * the selection is empty, and the adapter then reports zero pages.
   */
  private ArrayList<View> photoViews = null;
  private ViewPagerFixed viewPager = null;
  private PhotoPagerAdapter pagerAdapter = null;
  private Context context = null;

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    Utils.setWindowFlags(this);
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_gallery;
  }

  @Override
  protected final void initView() {
    super.initView();
    // Registration with AppConfig is undone in onDestroy.
    AppConfig.getInstance().register(this);
    context = this;
    intent = getIntent();
    // Integer.parseInt throws NumberFormatException for a non-numeric "position" extra. An absent
    // extra leaves position at 0.
    if (intent.getStringExtra("position") != null) {
      position = Integer.parseInt(intent.getStringExtra("position"));
    }
  }

  @Override
  protected final void initData() {
    super.initData();
    backButton = (ImageView) findViewById(R.id.gallery_back);
    sendButton = (Button) findViewById(R.id.send_button);
    // The finish button is hidden, yet its label and clickable state are still set below from the
    // selection size.
    sendButton.setVisibility(View.GONE);
    deleteButton = (ImageView) findViewById(R.id.gallery_del);

    if (ImageSelection.getInstance().images.size() > 0) {
      // The label is the "finish" string followed by count and limit, so 3 selected with maxCount
      // 9 ends in "(3/9)".
      sendButton.setText(Utils.getStringByName("finish") + "(" + ImageSelection.getInstance().images.size() + "/"
          + AppConfig.getInstance().maxCount + ")");
      sendButton.setPressed(true);
      sendButton.setClickable(true);
      sendButton.setTextColor(Color.WHITE);
    } else {
      sendButton.setPressed(false);
      sendButton.setClickable(false);
      sendButton.setTextColor(Color.parseColor("#E1E0DE"));
    }

    viewPager = (ViewPagerFixed) findViewById(Utils.getIdByName("gallery01"));
    for (int i = 0; i < ImageSelection.getInstance().images.size(); i++) {
      Bitmap map = ImageSelection.getInstance().images.get(i).getBitmap();
      // The list is created inside the loop, so no list exists when there are no images.
      if (photoViews == null) {
        photoViews = new ArrayList<>();
      }
      PhotoView photoView = new PhotoView(this);
      photoView.setBackgroundColor(Color.BLACK);
      photoView.setImageBitmap(map);
      photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
      photoViews.add(photoView);
    }
    pagerAdapter = new PhotoPagerAdapter(photoViews);
    viewPager.setAdapter(pagerAdapter);

    // The gap between pages comes from the ui_10_dip dimension, looked up by name through
    // Utils.resources.
    viewPager.setPageMargin(this.getResources().getDimensionPixelOffset(
        Utils.resources.getIdentifier("ui_10_dip", "dimen", Utils.packageName)));
    // The first page shown comes from the int extra "ID", default 0. This is separate from the
    // "position" string extra. currentIndex is set here too: the page listener is attached later.
    int id = intent.getIntExtra("ID", 0);
    viewPager.setCurrentItem(currentIndex = id);
  }

  @Override
  protected final void initListener() {
    super.initListener();
    backButton.setOnClickListener(new BackClickListener());
    sendButton.setOnClickListener(new AdviseClickListener());
    deleteButton.setOnClickListener(new DeleteClickListener());
    viewPager.setOnPageChangeListener(pageChangeListener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppConfig.getInstance().unregister(this);
  }

  /**
   * Reuses the intent that opened this screen, retargeted at AdviseActivity, so its extras travel
   * on. The gallery finishes, so going back from AdviseActivity does not return here.
   */
  private final class AdviseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      GalleryActivity.this.finish();
      intent.setClass(context, AdviseActivity.class);
      startActivity(intent);
    }
  }

  private final class DeleteClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      if (photoViews == null) {
        return;
      }
      // With one view left, the whole selection is emptied instead of removing by index. A
      // "data.broadcast.action" broadcast goes out before the screen closes.
      if (photoViews.size() == 1) {
        ImageSelection.getInstance().images.clear();
        ImageSelection.getInstance().selectedCount = 0;
        sendButton.setText(Utils.getStringByName("finish") + "(" + ImageSelection.getInstance().images.size() + "/"
            + AppConfig.getInstance().maxCount + ")");
        Intent intent = new Intent("data.broadcast.action");
        GalleryActivity.this.sendBroadcast(intent);
        GalleryActivity.this.finish();
      } else {
        // Removes the same index from the shared selection and from photoViews so both lists stay
        // aligned by position. currentIndex is the page shown: the "ID" page until onPageSelected
        // reports another.
        ImageSelection.getInstance().images.remove(currentIndex);
        ImageSelection.getInstance().selectedCount--;
        // Pages are detached and rebuilt. getItemPosition returns POSITION_NONE, so
        // notifyDataSetChanged re-creates every page from the shortened list.
        viewPager.removeAllViews();
        photoViews.remove(currentIndex);
        pagerAdapter.views = photoViews;
        // count must follow views, because destroyItem and instantiateItem index with position %
        // count.
        pagerAdapter.count = photoViews != null ? photoViews.size() : 0;
        sendButton.setText(Utils.getStringByName("finish") + "(" + ImageSelection.getInstance().images.size() + "/"
            + AppConfig.getInstance().maxCount + ")");
        pagerAdapter.notifyDataSetChanged();
      }
    }
  }

  private final class BackClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      GalleryActivity.this.finish();
    }
  }

  /**
   * Keeps currentIndex on the page the user settles on. The scroll callbacks are not needed for
   * that.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public final void onPageSelected(int arg0) {
      currentIndex = arg0;
    }

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public final void onPageScrollStateChanged(int arg0) {

    }
  };

  /**
   * Serves the prebuilt views directly as page keys. instantiateItem adds the view at position
   * modulo count and returns it, and isViewFromObject compares identity. count is kept by hand in
   * step with views.
   */
  final class PhotoPagerAdapter extends PagerAdapter {
    int count;
    ArrayList<View> views;

    public PhotoPagerAdapter(ArrayList<View> views) {
      this.views = views;
      count = views == null ? 0 : views.size();
    }

    @Override
    public final void destroyItem(View container, int position, Object object) {
      ((ViewPagerFixed) container).removeView(views.get(position % count));
    }

    @Override
    public final void finishUpdate(View container) {

    }

    @Override
    public final int getCount() {
      return count;
    }

    @Override
    public final Object instantiateItem(View container, int position) {
      // Any exception from addView is swallowed, and the view is still returned as the page key.
      try {
        ((ViewPagerFixed) container).addView(views.get(position % count), 0);
      } catch (Exception e) {

      }
      return views.get(position % count);
    }

    @Override
    public final int getItemPosition(Object object) {

      // Marks every page as changed, so after a delete notifyDataSetChanged drops and re-adds all
      // of them.
      return POSITION_NONE;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
}
