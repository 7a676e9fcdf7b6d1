/*
 * Builds a centred popup around a DatePicker that lets the user pick a day and writes it, as
 * yyyy-MM-dd, into the TextView passed to the constructor. The constructor inflates the layout,
 * tints the picker's dividers and seeds the picker with today's date. It also installs a change
 * listener that keeps selectedDate and the title (date plus weekday) current. showAt dims the host
 * activity window and shows the popup. The confirm button copies selectedDate into the target view
 * and dismisses, and the dismiss listener restores full window alpha.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mimelor.xiaoyustory.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <P>Description: 日期选择弹窗</P> <Br>
 */
public final class DatePickerPopup implements TimePicker.OnTimeChangedListener {

    /**
     * start datepicker elements
     */
    private DatePicker datePicker = null;

    /**
     * Day chosen so far, always in yyyy-MM-dd form; the title and the confirm button both read it.
     */
    private String selectedDate = null;

    /**
     * Seed date text; when empty, the constructor fills it from the calendar using the zero-based
     * month that Calendar returns.
     */
    private String initialDate = null;


    private Activity activity = null;

    private Long timeOffset = null;

    /**
     * When positive, the earliest allowed day is this many days after now; -9999 and other
     * non-positive values leave the choice unrestricted. It stays -1 here, so the constructor
     * starts at today.
     */
    private int dayOffset = -1;
    private TextView titleView = null;
    /**
     * Last picked date as year-month-day text built from the picker's zero-based month; the
     * confirm button overwrites it with the yyyy-MM-dd selectedDate.
     */
    String result = null;
    private TextView targetView = null;

    private PopupWindow popup = null;

    public DatePickerPopup(Activity activity, TextView targetView) {
        this.activity = activity;
        this.initialDate = null;
        this.targetView = targetView;

        // 加载popwindow的布局
        final View dialogV = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datepicker_layout, null);
        // 创建PopupWindow对象
        this.popup = new PopupWindow();
        // 设置PopupWindow的View
        this.popup.setContentView(dialogV);
        // 设置PopupWindow弹出窗体的宽
        this.popup.setWidth(LayoutParams.WRAP_CONTENT);
        // 设置PopupWindow弹出窗体的高
        this.popup.setHeight(LayoutParams.WRAP_CONTENT);

        this.popup.setTouchable(true);
        this.popup.setFocusable(true);
        // A non-null background lets the popup dismiss on outside touch and on the back key on
        // older platform versions.
        this.popup.setBackgroundDrawable(new BitmapDrawable());
        this.popup.setOutsideTouchable(true);
        this.popup.setAnimationStyle(R.style.PopupAnimation1);
        // Every dismissal, including one from an outside touch, undoes the dimming applied in
        // showAt.
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);

            }
        });

        titleView = (TextView) dialogV.findViewById(R.id.date_title);
        titleView.setText(null);

        TextView submitText = (TextView) dialogV.findViewById(R.id.date_submit);
        this.datePicker = (DatePicker) dialogV.findViewById(R.id.datepicker);
        tintDividers(datePicker);

        // The cast assumes the picker sits in a LinearLayout; the margins are raw pixels, not dp.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.datePicker.getLayoutParams();
        // 设置控件上下左右的外边距，单位：像素。
        layoutParams.setMargins(1, 0, 1, 1);
        // Start and end margins exist only from API 17, so there they are set in addition to left
        // and right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(1);
            layoutParams.setMarginEnd(1);
        }
        this.datePicker.setLayoutParams(layoutParams);
        DatePicker dPicker = this.datePicker;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // 初始化当前日期
        Calendar calendar = Calendar.getInstance();
        // With a positive dayOffset the first day shown moves that many days forward, so 2 gives
        // the day after tomorrow.
        if (this.dayOffset > 0) {
            calendar.setTime(new Date(System.currentTimeMillis() + this.dayOffset * 60 * 60 * 1000 * 24));
        }
        this.selectedDate = sdf.format(calendar.getTime());

        if (null == this.initialDate || "".equals(this.initialDate)) {
            // Calendar.MONTH is zero-based and is used as is, so the third month appears as 2 in
            // this string.
            this.initialDate = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String date = this.initialDate;
            calendar = Calendar.getInstance();
            String front = extractPart(date, "-", "index", "front");
            extractPart(date, "-", "index", "back");
            String year = extractPart(front, "-", "index", "front");
            String rest = extractPart(front, "-", "index", "back");
            String month = extractPart(rest, "-", "index", "front");
            String day = extractPart(rest, "-", "index", "back");
            calendar.set(Integer.valueOf(year.trim()), Integer.valueOf(month.trim()) - 1, Integer.valueOf(day.trim()));
        }
        // init sets the starting day and the listener in one call; the listener then fires on each
        // later change.
        dPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int yearx, int month, int day) {
                String retdate = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // When a minimum day is in force, a pick earlier than now plus dayOffset days is
                // rejected. The picker is reset to that minimum, reusing this listener, and the
                // title shows it. With dayOffset 1, picking today snaps back to tomorrow.
                if (DatePickerPopup.this.dayOffset > 0) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(System.currentTimeMillis() + DatePickerPopup.this.dayOffset * 60 * 60 * 1000 * 24));
                    Calendar calendar2 = Calendar.getInstance();
                    // calendar2 holds the picked day with the current time of day, so it is
                    // compared to now plus the offset to the millisecond.
                    calendar2.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
                    if ((System.currentTimeMillis() + DatePickerPopup.this.dayOffset * 60 * 60 * 1000 * 24) > calendar2.getTimeInMillis()) {
                        view.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
                        DatePickerPopup.this.selectedDate = sdf.format(calendar.getTime());
                        DatePickerPopup.this.titleView.setText(DatePickerPopup.this.selectedDate + " " + getWeekday(DatePickerPopup.this.selectedDate));
                    } else {
                        DatePickerPopup.this.selectedDate = sdf.format(calendar2.getTime());
                        DatePickerPopup.this.titleView.setText(DatePickerPopup.this.selectedDate + " " + getWeekday(DatePickerPopup.this.selectedDate));
                    }

                } else if (DatePickerPopup.this.dayOffset == -9999) {
                    // The -9999 case and the default case both accept the picked day unchanged.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
                    DatePickerPopup.this.selectedDate = sdf.format(calendar.getTime());
                    DatePickerPopup.this.titleView.setText(DatePickerPopup.this.selectedDate + " " + getWeekday(DatePickerPopup.this.selectedDate));
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
                    DatePickerPopup.this.selectedDate = sdf.format(calendar.getTime());
                    DatePickerPopup.this.titleView.setText(DatePickerPopup.this.selectedDate + " " + getWeekday(DatePickerPopup.this.selectedDate));
                }

                // month is the zero-based value the picker reports, so result is one lower than
                // selectedDate in the month field and has no zero padding.
                retdate = yearx + "-" + month + "-" + day;

                DatePickerPopup.this.result = retdate;
            }
        });
        // 初始化头部的日期为当前日期
        if (null == this.result) {
            // Until the user changes the date, result holds the initial date string.
            this.result = this.initialDate;
        }
        // The title starts as the selected day plus its weekday, which getWeekday gets by parsing
        // that day back.
        this.titleView.setText(this.selectedDate + " " + getWeekday(this.selectedDate));

        // 单击确定按钮时候返回选定的日期
        submitText.setOnClickListener(confirmClickListener);

    }

    /**
     * Dims the host window to 0.4 alpha, then shows the popup centred in the anchor's window; the
     * dismiss listener restores the alpha.
     */
    public void showAt(View anchorView) {
        setBackgroundAlpha(0.4f);
        this.popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * 用来更改DatePicker的分割线的颜色
     */
    private static void tintDividers(DatePicker picker) {
        //DatePicker的第一个子控件是一个LinearLayout
        LinearLayout llContent = (LinearLayout) picker.getChildAt(0);
        //这个linearlayout中的第一个元素是另一个linearlayout
        LinearLayout llContent1 = (LinearLayout) llContent.getChildAt(0);
        //获取第一个linear再循环
        for (int i = 0; i < llContent1.getChildCount(); i++) {
            // The casts assume the DatePicker's first child is a LinearLayout whose first child
            // holds only NumberPicker columns; any other internal layout throws
            // ClassCastException.
            NumberPicker numberPicker = (NumberPicker) llContent1.getChildAt(i);
            // mSelectionDivider is a private NumberPicker field reached by reflection; if no field
            // has that name, the column keeps its divider.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        // Each column's divider is replaced by a fixed colour; failures are only
                        // logged.
                        pf.set(numberPicker, new ColorDrawable(0xffe4cfa1));
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    } catch (Resources.NotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Stops scanning fields once the divider has been set.
                    break;
                }
            }
        }
    }

    /**
     * Instance field initialisers run before the constructor body, so this listener already exists
     * when the constructor attaches it to the submit button.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            targetView.setText(selectedDate);
            result = selectedDate;
            // dismiss triggers the dismiss listener, which also restores full alpha.
            popup.dismiss();
            setBackgroundAlpha(1f);
        }
    };

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

    }

    /**
     * Sets the alpha of the whole activity window, 0.4 while shown and 1 afterwards;
     * FLAG_DIM_BEHIND is added on each call and never cleared.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = this.activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.activity.getWindow().setAttributes(lp);
    }

    /**
     * Splits src at the first occurrence of afterThis (indexOfPosition "index") or the last one
     * (anything else). It returns the part before it for "front" and the part after it otherwise.
     * For "a-b-c" with "index", front gives "a" and back gives "b-c". The back offset adds one, so
     * afterThis is taken as a single character. If afterThis is absent the result is empty.
     */
    private static String extractPart(String src, String afterThis, String indexOfPosition, String portion) {
        String retPart = "";
        int pos = -1;

        if (indexOfPosition.equalsIgnoreCase("index")) {
            pos = src.indexOf(afterThis);
        } else {
            pos = src.lastIndexOf(afterThis);
        }
        if (portion.equalsIgnoreCase("front")) {
            if (pos != -1) {
                retPart = src.substring(0, pos);
            }
        } else {
            if (pos != -1) {
                retPart = src.substring(pos + 1, src.length());
            }
        }
        return retPart;
    }


    /**
     * Parses a yyyy-MM-dd string and returns the prefix 周 followed by one character for the
     * weekday. If parsing fails, the error is only logged and the calendar keeps the current time,
     * so today's weekday is returned.
     */
    private static String getWeekday(String dateString) {
        String weekday = "周";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekday += "日";
                break;
            case Calendar.MONDAY:
                weekday += "一";
                break;
            case Calendar.TUESDAY:
                weekday += "二";
                break;
            case Calendar.WEDNESDAY:
                weekday += "三";
                break;
            case Calendar.THURSDAY:
                weekday += "四";
                break;
            case Calendar.FRIDAY:
                weekday += "五";
                break;
            case Calendar.SATURDAY:
                weekday += "六";
                break;
        }
        return weekday;
    }
}
