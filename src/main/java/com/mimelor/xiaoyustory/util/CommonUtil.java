/*
 * Static helpers used across the app: phone and password validation, url rewriting that
 * percent-encodes spaces or Chinese path segments and appends query parameters, external storage
 * checks, GridView height measurement, status bar height, asset reading, a go-to-top animation and
 * a network and login gate. The class keeps no state; methods read only their arguments, the
 * AppConfig singleton or platform state, so calls need no particular order.
 */
package com.mimelor.xiaoyustory.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.widget.GoTopImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * 常用方法集合类
 * 
 */
public final class CommonUtil {

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNumber(String number) {
		// Digits are checked first so the regex only sees numeric strings; an empty string passes
		// this check but fails the pattern.
		if (!TextUtils.isDigitsOnly(number)) {
			return false;
		}
		// Accepts 11 digits starting with 13 to 19; after 15 any third digit except 4 is allowed,
		// so 13812345678 passes and 15412345678 fails.
		String telRegex = "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$";
		return Pattern.compile(telRegex).matcher(number).matches();
	}

	/**
	 * 验证密码格式
	 * 
	 * @param passWord 密码
	 * @return
	 */
	public static boolean isValidPassword(String passWord) {

		String specialChars = "!@#\\$\\%\\^\\&\\*\\(\\)-=_+,./<>?;'\\\\:\"\\|\\[\\]\\{\\}~";
		// Any space rejects the password; otherwise it must be 6 to 16 characters, each a word
		// character or one listed in specialChars.
		if (passWord.indexOf(" ") >= 0) {
			return false;
		} else {
			String passWordRegex = "^[\\w[" + specialChars + "]]{6,16}$";
			return Pattern.compile(passWordRegex).matcher(passWord).matches();
		}
	}

	/**
	 * 对dataStr中的空格进行转码
	 * 
	 * @param dataStr
	 * @return
	 */
	public static String encodeSpaces(String dataStr) {
		// Example "a b+c": the existing "+" is parked as the placeholder, the space becomes "+"
		// and then "%20", and the placeholder turns back into "+", giving "a%20b+c". Strings with
		// no space come back unchanged.
		if (dataStr.contains(" ")) {
			try {
				String space = URLEncoder.encode(" ", "UTF-8");
				if (dataStr.contains(space)) {
					dataStr = dataStr.replace(space, "<replace_space_char>");
				}
				dataStr = dataStr.replace(" ", URLEncoder.encode(" ", "UTF-8"));
				dataStr = dataStr.replace(space, "%20");
				dataStr = dataStr.replace("<replace_space_char>", space);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return dataStr;
	}

	/**
	 * 判断字符串中是否有中文
	 * 
	 * @param str
	 * @return
	 */
	public static boolean containsChinese(String str) {
		Pattern pat = Pattern.compile("[\\u4e00-\\u9fa5]");
		Matcher mat = pat.matcher(str);
		if (mat.find())
			return true;
		else
			return false;
	}

	/**
	 * 编码url中的文件夹名字
	 * 
	 * @param path
	 * @return
	 */
	public static String encodeUrlPath(String path) {
		String result = "";
		if (path == null) {
			return result;
		}
		if (path.length() <= 0) {
			return result;
		}
		String[] fileDirs = path.split("/");
		if (fileDirs == null || fileDirs.length <= 0) {
			return result;
		}
		String per = "";
		for (int i = 0; i < fileDirs.length; i++) {
			if (!TextUtils.isEmpty(fileDirs[i])) {
				if (i == 0) {
					per = fileDirs[0] + "//";
					result += per;
				} else {
					per = fileDirs[i];
					if (containsChinese(per)) {
						// Segments with a dot are split on dots so only the Chinese pieces, such
						// as a Chinese file name before its extension, are encoded and the dots
						// are kept.
						if (per.contains(".")) {
							String subper = "";
							String[] subfileDirs = per.split("\\.");
							if (subfileDirs == null || subfileDirs.length <= 0) {
								continue;
							}
							for (int j = 0; j < subfileDirs.length; j++) {
								if (containsChinese(subfileDirs[j])) {
									try {
										if (j < subfileDirs.length - 1) {
											subper = URLEncoder.encode(subfileDirs[j], "UTF-8") + ".";
										} else {
											subper = URLEncoder.encode(subfileDirs[j], "UTF-8");
										}
										result += subper;
									} catch (UnsupportedEncodingException e) {
									}
								} else {
									if (j < subfileDirs.length - 1) {
										subper = subfileDirs[j] + ".";
									} else {
										subper = subfileDirs[j];
									}
									result += subper;
								}

							}
							if (i < fileDirs.length - 1) {
								result += "/";
							}
						} else {
							try {
								if (i < fileDirs.length - 1) {
									per = URLEncoder.encode(per, "UTF-8") + "/";
								} else {
									per = URLEncoder.encode(per, "UTF-8");
								}
								result += per;
							} catch (UnsupportedEncodingException e) {
							}
						}
					} else {
						// "/" is added only when the segment is not the last piece, so no trailing
						// slash is produced.
						if (i < fileDirs.length - 1) {
							per = per + "/";
						}
						result += per;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 对视频播放请求链接增加参数
	 * 
	 * @param url
	 * @param param
	 * @return
	 */
	public static String appendParam(String url, String param) {

		if (url == null || TextUtils.isEmpty(url))
			return null;

		url = url.trim();
		if (url.contains("?")) {
			if (url.endsWith("?")) {
				url += param;
			} else if (url.endsWith("&")) {
				url += param;
			} else {
				url += "&";
				url += param;
			}
		} else {
			url += "?";
			url += param;
		}
		url = url.replace("??", "?");
		url = url.replace("&&", "&");
		url = url.replace("?&", "?");
		url = url.replace("&?", "&");
		return url;
	}

	/**
	 * 替配资源库的参数
	 * @param param
	 * @return
	 */
	public static String formatWithConfig(String param) {
		String result = "";
		if (param != null) {
			AppConfig config = AppConfig.getInstance();
			try {
				// param is a format pattern whose first specifier receives the user token from
				// AppConfig; a pattern that fails to format yields "".
				result = String.format(param, config.usertoken);
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}

		}
		return result;
	}

	/**
	 * 返回外置sd卡路径
	 * @return
	 */
	public static String getExternalStoragePath() {

		File sDir = null;
		// Returns the external storage directory only when its state is MEDIA_MOUNTED; otherwise
		// null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			sDir = Environment.getExternalStorageDirectory();
		}

		if (sDir != null) {
			return sDir.toString();
		}
		return null;
	}

	/**
	 * 检测并创建目录
	 * @param dirPath  传入目录路径
	 * @return
	 */
	public static boolean ensureDirectory(String dirPath) {

		boolean result = true;

		if (getExternalStoragePath() == null) {
			return false;
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File destDir = new File(dirPath);
			if (!destDir.exists()) {
				// mkdirs also creates missing parents; the result comes from exists() afterwards,
				// so a failed creation returns false and an existing file at dirPath returns true.
				destDir.mkdirs();
			}

			result = destDir.exists();

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 设置GridView的高度
	 *
	 */
	public static void setGridViewHeight(Context context, GridView gridView) {

		// 获取gridview对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int column = gridView.getNumColumns();
		if (column == 0) {
			return;
		}
		int heightTotal = 0;

		int space = gridView.getVerticalSpacing();
		// Spacing falls back from vertical to horizontal spacing, then to 8dp.
		if (space == 0) {
			space = gridView.getHorizontalSpacing();
		}
		if (space == 0) {
			space = DensityUtils.dp2px(context, 8.0F);
		}

		int countItem = 0;
		// Row count is the item count divided by columns, rounded up: 10 items in 3 columns give 4
		// rows.
		if (listAdapter.getCount() % column > 0)
			countItem = listAdapter.getCount() / column + 1;
		else
			countItem = listAdapter.getCount() / column;

		// One view per row is measured, taken from adapter positions 0 to rows minus one, and its
		// height stands for the whole row.
		for (int i = 0; i < countItem; i++) {
			View listItem = listAdapter.getView(i, null, gridView);
			// 在计算子项View宽高之前,通知它的父容器它的显示方式,如果不通知的话,可能会造成得到的子项View的宽高为0
			listItem.measure(0, 0);
			heightTotal += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// Total height is the measured row heights plus one spacing per row plus a fixed 30
		// pixels.
		params.height = heightTotal + space * countItem + 30;

		gridView.setLayoutParams(params);
	}

	public static int getGridItemHeight(Context context, GridView gridView) {

		// 获取gridview对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return 0;
		}

		int column = gridView.getNumColumns();
		if (column == 0) {
			return 0;
		}
		int heightTotal = 0;

		int space = gridView.getVerticalSpacing();
		if (space == 0) {
			space = gridView.getHorizontalSpacing();
		}
		if (space == 0) {
			space = DensityUtils.dp2px(context, 8.0F);
		}

		int countItem = 0;
		if (listAdapter.getCount() % column > 0)
			countItem = listAdapter.getCount() / column + 1;
		else
			countItem = listAdapter.getCount() / column;

		// Only the first item is measured; with an empty adapter the result is just the spacing.
		if (countItem > 0) {
			View listItem = listAdapter.getView(0, null, gridView);
			// 在计算子项View宽高之前,通知它的父容器它的显示方式,如果不通知的话,可能会造成得到的子项View的宽高为0
			listItem.measure(0, 0);
			heightTotal += listItem.getMeasuredHeight();
		}

		return heightTotal + space;
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0;
		int statusBarHeight = 0;
		try {
			// Reads the internal status_bar_height dimension id by reflection and adds 5dp; any
			// failure falls back to 25dp.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x)
					+ DensityUtils.dp2px(context, 5.0F);
		} catch (Exception e1) {
			statusBarHeight = DensityUtils.dp2px(context, 25.0F);
		}
		// Runs after both branches, so on API 19 and below the value is always replaced by
		// dp2px(context, 0).
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			statusBarHeight = DensityUtils.dp2px(context, 0.0F);
		}
		return statusBarHeight;
	}

	/**
	 * 读取Assets中的文件string
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static String readAssetString(Context context, String name) {
		AssetManager assetManager = context.getApplicationContext().getAssets();
		String result = null;
		try {
			InputStream is = assetManager.open(name);
			if (is != null) {
				// Sizes the buffer from available() and decodes it as UTF-8; any IOException
				// returns null.
				int lenght = is.available();
				// 创建byte数组 
				byte[] buffer = new byte[lenght];
				// 将文件中的数据到buffer中 
				is.read(buffer);
				// 将byte数组转换为String  
				String string = new String(buffer, "UTF-8");
				is.close();
				result = string;
			}
		} catch (IOException e) {

		}
		return result;
	}

	/**
	 * 回到顶部动画
	 * 
	 */
	public static void animateGoTop(Context context, final GoTopImage goTop, final boolean withAlpha) {
		final float density = context.getResources().getDisplayMetrics().density;

		// The set moves the button up 720dp while fading it out over 1000 ms; setFillAfter holds
		// that raised, faded end state.
		TranslateAnimation transAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -720f * density);

		transAnimation.setInterpolator(new LinearInterpolator());

		AlphaAnimation aAnimation = new AlphaAnimation(1.0f, 0.0f);

		AnimationSet aniSet = new AnimationSet(true);

		aniSet.setFillAfter(true);
		aniSet.setDuration(1000);
		aniSet.addAnimation(transAnimation);
		aniSet.addAnimation(aAnimation);

		goTop.startAnimation(aniSet);

		aniSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// With withAlpha a fade-in animation replaces the finished set; in both cases the
				// icon is reset and the view is hidden with GONE.
				if (withAlpha) {
					AlphaAnimation aAnimation = new AlphaAnimation(0.0f, 1.0f);
					goTop.startAnimation(aAnimation);
				}
				goTop.setImgResourse(R.mipmap.icon_top);
				goTop.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 检测网络连接
	 * 
	 */
	public static boolean checkNetworkAndLogin(Context contxt, Activity context) {
		// Returns true only when the network is up and loginWay is not 1; loginWay 1 opens
		// WelcomeActivity with isExitToLogin set, and no network shows a toast.
		if (NetworkUtils.isNetworkAvailable(contxt)) {
			if (AppConfig.getInstance().loginWay == 1) {
				Intent intent = new Intent(context, WelcomeActivity.class);
				intent.putExtra("isExitToLogin", true);
				contxt.startActivity(intent);
				return false;
			}
			return true;
		} else {
			CustomToast.getInstance(contxt).show(contxt.getResources().getString(R.string.network_invalid));
			return false;
		}
	}

	/**
	 * Positive percentages are divided by 100, so 25 gives 0.25; zero and negative values give 0.
	 */
	public static float percentToFloat(int per) {
		float result = 0;
		if (per == 0) {
			return result;
		}
		if (per > 0) {
			result = per / 100f;
		}
		return result;
	}

}
