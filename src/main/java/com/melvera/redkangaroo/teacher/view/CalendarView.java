/*
 * Draws a month grid of 6 rows by 7 columns, Sunday first, under a weekday header, and lets the
 * user press a cell to pick one date or, in multi-select mode, a two-tap range. Each onDraw
 * rebuilds the day numbers from curDate through calculateDate, then paints the pressed and
 * selected backgrounds, then the numbers. Touch handling works off the grid from the last draw.
 * Surface holds sizes and paints, and onLayout must build it once the view has a size, before
 * anything is drawn. One Calendar is shared by all methods and reset with setTime before each use,
 * and the listener receives the range when a tap ends.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * 自定义日历控件
 */
public class CalendarView extends View implements View.OnTouchListener {

    /**
     * 存放当前页所有日期的日
     **/
    private int[] date = new int[42];
    /**
     * 当月第一天在42个格子中开始占位的下标
     **/
    private int curStartIndex;
    /**
     * 当月最后一天在42个格子中结束占位的下标
     **/
    private int curEndIndex;

    /**
     * 当前页日历显示的第一天
     **/
    private Date showFirstDate;
    /**
     * 当前页日历显示的最后一天
     **/
    private Date showLastDate;

    /**
     * 按着时的日期
     **/
    private Date downDate;
    /**
     * 按着时的日期下标
     **/
    private int downIndex;

    /**
     * 当前日期
     **/
    private Date curDate;

    /**
     * Inclusive range highlighted in the grid; onTouch keeps start not after end, and both begin
     * as today, so today's cell is highlighted at first.
     */
    private Date selectedStartDate;
    private Date selectedEndDate;

    /**
     * 日历上今天所在日期
     */
    private Date today;

    /**
     * 日历参数类，存放了绘制日历的尺寸、font、颜色等参数
     **/
    private Surface surface;

    /**
     * Scratch Calendar shared by nearly every method; each user first calls setTime because the
     * previous user leaves it on an arbitrary day.
     */
    private Calendar calendar;
    /**
     * Multi-select state: false while waiting for the tap that closes a range, true once a range
     * has been reported, so the next tap starts a new one.
     */
    private boolean completed = false;
    private boolean isSelectMore = false;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context) {
        super(context);
        init();
    }

    /**
     * 初始化参数
     */
    private void init() {
        // The four fields start as one Date object; later code only reassigns these references and
        // never mutates a Date, so they diverge without affecting one another.
        today = selectedEndDate = selectedStartDate = curDate = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        surface = new Surface();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Density must be stored before Surface.init runs from onLayout, because the border stroke
        // width is derived from it.
        surface.density = dm.density;
        setBackgroundColor(surface.bgColor);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to EXACTLY; a size is taken from the parent only when the
        // parent gave an exact size, otherwise the last Surface size is kept, which is 0 before
        // any exact measure.
        int width = MeasureSpec.EXACTLY;
        int height = MeasureSpec.EXACTLY;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            surface.width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            surface.height = MeasureSpec.getSize(heightMeasureSpec);
        }
        int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(surface.width, width);
        int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(surface.height, height);
        setMeasuredDimension(finalWidthMeasureSpec, finalHeightMeasureSpec);
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d("rk", "[onLayout] changed:" + (changed ? "new size" : "not change") + " left:" + left + " top:" + top + " right:"
                + right + " bottom:" + bottom);
        // Sizes and paints are recomputed only when the bounds change; onDraw uses paints and the
        // grid path that exist only after this has run once.
        if (changed) {
            surface.init();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("rk", "onDraw");
        canvas.drawPath(surface.boxPath, surface.borderPaint);
        // The weekday baseline sits three quarters down the header row, and each label is centred
        // in its column by subtracting its measured width from the cell width.
        float y = surface.monthHeight + surface.weekHeight * 3 / 4f;
        for (int i = 0; i < surface.weekText.length; i++) {
            float x = i * surface.cellWidth + (surface.cellWidth - surface.weekPaint.measureText(surface.weekText[i])) / 2f;
            canvas.drawText(surface.weekText[i], x, y, surface.weekPaint);
        }
        // The grid is recomputed on every draw, so a month change only needs invalidate;
        // backgrounds go before text so the numbers stay on top.
        calculateDate();
        drawDownOrSelectedBg(canvas);

        calendar.setTime(curDate);
        // Year and 0-based month are concatenated only to test whether the shown month is today's
        // month.
        String currDate = new StringBuilder().append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH)).toString();
        int todayIndex = -1;
        calendar.setTime(today);
        String todayDate = new StringBuilder().append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH)).toString();
        if (currDate.equals(todayDate)) {
            // Today's cell is its day-of-month offset from the cell of day 1; e.g. a month
            // starting on Wednesday has curStartIndex 3, so the 10th lands at index 12, row 2,
            // column 6.
            todayIndex = calendar.get(Calendar.DATE) + curStartIndex - 1;
        }

        for (int i = 0; i < 42; i++) {
            int color = surface.textColor;
            // Days outside the shown month are greyed with the border colour, and today's colour
            // overrides either colour.
            if (isLastMonth(i)) {
                color = surface.borderColor;
            } else if (isNextMonth(i)) {
                color = surface.borderColor;
            }
            if (todayIndex != -1 && i == todayIndex) {
                color = surface.todayNumberColor;
            }
            drawCellText(canvas, i, date[i] + "", color);
        }
        super.onDraw(canvas);
    }

    /**
     * 计算日历日期
     */
    private void calculateDate() {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the first column is Sunday, so
        // day 1 goes at index DAY_OF_WEEK - 1.
        calendar.setTime(curDate);
        calendar.set(Calendar.DATE, 1);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d("rk", "day in week:" + day);
        // A month starting on Sunday is pushed to index 7, the second row, so the first row always
        // shows previous-month days and curStartIndex is always 1 to 7.
        if (day == 1) {
            day = 8;
        }
        curStartIndex = day - 1;
        date[curStartIndex] = 1;
        int d = 0;
        if (curStartIndex > 0) {
            // Setting DATE to 0 rolls the lenient Calendar back to the last day of the previous
            // month, and its length is counted down leftward; e.g. curStartIndex 3 after a 31-day
            // month gives 29, 30, 31.
            calendar.set(Calendar.DATE, 0);
            d = calendar.get(Calendar.DATE);

            for (int i = curStartIndex - 1; i >= 0; i--) {
                date[i] = d;
                d--;
            }
            // The Calendar is still in the previous month here, so this yields the date of the
            // first cell.
            calendar.set(Calendar.DATE, date[0]);
        }
        showFirstDate = calendar.getTime();

        calendar.setTime(curDate);
        // Adding a month and then setting DATE to 0 lands on the last day of the shown month, so d
        // becomes its number of days.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 0);
        d = calendar.get(Calendar.DATE);
        for (int i = 1; i < d; i++) {
            date[curStartIndex + i] = i + 1;
        }
        // curEndIndex is one past the month's last day, and isNextMonth relies on that with >=;
        // with curStartIndex 3 and 30 days it is 33, and cells 33 to 41 get 1 to 9.
        curEndIndex = curStartIndex + d;

        for (int i = curStartIndex + d; i < 42; i++) {
            date[i] = i - (curStartIndex + d) + 1;
        }
        // Moving one day puts the Calendar into the next month before the last cell's day is
        // applied; curStartIndex is at most 7 and a month has at most 31 days, so curEndIndex is
        // at most 38 and this branch is always taken.
        if (curEndIndex < 42) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.DATE, date[41]);
        showLastDate = calendar.getTime();
    }

    /**
     * 绘制指定位置单元格文字
     */
    private void drawCellText(Canvas canvas, int position, String text, int color) {
        // Column and row are 1-based; the text is centred in its cell, with its baseline three
        // quarters down the cell, below the header.
        int x = getXByIndex(position);
        int y = getYByIndex(position);
        surface.datePaint.setColor(color);
        float offsetY = surface.monthHeight + surface.weekHeight;
        float startY = offsetY + (y - 1) * surface.cellHeight + surface.cellHeight * 3 / 4f;
        canvas.drawText((text), (x - 1) * surface.cellWidth + (surface.cellWidth - surface.datePaint.measureText(text)) / 2f,
                startY, surface.datePaint);
    }

    /**
     * 绘制单元格背景
     */
    private void drawCellBg(Canvas canvas, int position, int color) {
        int x = getXByIndex(position);
        int y = getYByIndex(position);
        surface.cellBgPaint.setColor(color);
        // The rectangle is inset by the border width only on its left and top, so those grid lines
        // stay visible; its right and bottom reach the cell's edge.
        float offsetX = (x - 1) * surface.cellWidth;
        float borderWidth = offsetX + surface.borderWidth;
        float offsetY = surface.monthHeight + surface.weekHeight;
        float borderHeight = offsetY + (y - 1) * surface.cellHeight + surface.borderWidth;

        float borderWidth2 = borderWidth + surface.cellWidth - surface.borderWidth;
        float borderHeight2 = borderHeight + surface.cellHeight - surface.borderWidth;
        canvas.drawRect(borderWidth, borderHeight, borderWidth2, borderHeight2, surface.cellBgPaint);
    }

    /**
     * 绘制按着和选中的日期背景
     */
    private void drawDownOrSelectedBg(Canvas canvas) {
        // The pressed cell is tinted first; downDate stays set after the finger lifts, so the tint
        // remains until the next press.
        if (downDate != null) {
            drawCellBg(canvas, downIndex, surface.cellDownColor);
        }

        // Nothing is highlighted when the whole range lies outside the span from the first cell to
        // the last.
        if (selectedEndDate.before(showFirstDate) || selectedStartDate.after(showLastDate)) {
            return;
        }

        // Start and end indices are searched in three segments, each with the Calendar set to the
        // month its cells belong to, and the search stops once the end is found. An unfound start
        // means the range began before the first cell (index 0), and an unfound end means it runs
        // past the last cell (index 41).
        int[] result = {-1, -1};
        calendar.setTime(curDate);
        calendar.add(Calendar.MONTH, -1);
        findSelectedIndex(0, curStartIndex, calendar, result);
        if (result[1] == -1) {
            calendar.setTime(curDate);
            findSelectedIndex(curStartIndex, curEndIndex, calendar, result);
        }
        if (result[1] == -1) {
            calendar.setTime(curDate);
            calendar.add(Calendar.MONTH, 1);
            findSelectedIndex(curEndIndex, 42, calendar, result);
        }
        if (result[0] == -1) {
            result[0] = 0;
        }
        if (result[1] == -1) {
            result[1] = 41;
        }
        for (int index = result[0]; index <= result[1]; index++) {
            drawCellBg(canvas, index, surface.cellSelectedColor);
        }
    }

    /**
     * Builds each cell's Date by setting its day in the given month and matches by exact equality,
     * which holds because cell dates and selected dates all keep the time of day taken from
     * curDate; breaking on the end leaves result[1] set, so the caller skips the later segments.
     */
    private void findSelectedIndex(int index, int max, Calendar calendar, int[] result) {
        for (; index < max; index++) {
            calendar.set(Calendar.DATE, date[index]);
            Date d = calendar.getTime();
            if (d.compareTo(selectedStartDate) == 0) {
                result[0] = index;
            }
            if (d.compareTo(selectedEndDate) == 0) {
                result[1] = index;
                break;
            }
        }
    }

    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    public Date getSelectedEndDate() {
        return selectedEndDate;
    }

    /**
     * 判断是否是上个月的日期
     */
    private boolean isLastMonth(int index) {
        return (index < curStartIndex);
    }

    /**
     * 判断是否是下个月的日期
     */
    private boolean isNextMonth(int index) {
        // Because curEndIndex is exclusive, the cell at it already holds next month's day 1.
        return (index >= curEndIndex);
    }

    /**
     * 下标转单元格x
     */
    private int getXByIndex(int index) {
        // Index to 1-based column; e.g. index 9 gives column 3 here and row 2 in getYByIndex.
        return (index % 7 + 1);
    }

    /**
     * 下标转单元格y
     */
    private int getYByIndex(int index) {
        return (index / 7 + 1);
    }

    public String getYearAndmonth() {
        // Calendar.MONTH is 0-based, hence the +1, and the month part is not zero-padded.
        calendar.setTime(curDate);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        return y + "-" + (m + 1);
    }

    /**
     * 点击日历左翻
     */
    public String clickLeftMonth() {
        // Subtracting a month clamps the day when needed (the 31st can become the 30th); only the
        // year and month of curDate matter, because calculateDate resets the day to 1.
        calendar.setTime(curDate);
        calendar.add(Calendar.MONTH, -1);
        curDate = calendar.getTime();
        invalidate();

        return getYearAndmonth();
    }

    /**
     * 点击日历右翻
     */
    public String clickRightMonth() {
        calendar.setTime(curDate);
        calendar.add(Calendar.MONTH, 1);
        curDate = calendar.getTime();
        invalidate();

        return getYearAndmonth();
    }

    public void setCalendarData(Date date) {
        calendar.setTime(date);

        invalidate();
    }

    public void getCalendatData() {
        calendar.getTime();
    }

    public boolean isSelectMore() {
        return isSelectMore;
    }

    public void setSelectMore(boolean isSelectMore) {
        this.isSelectMore = isSelectMore;
    }

    /**
     * 根据坐标设置选择的日期
     */
    private void setSelectedDateByCoor(float x, float y) {
        // A touch in the header leaves downDate null, so the following ACTION_UP does nothing.
        if (y > (surface.monthHeight + surface.weekHeight)) {// 日历非标题栏
            // Column and row are 1-based from the touch point; e.g. x at 2.5 cell widths in the
            // second row gives col 3, row 2, and downIndex 9.
            int col = (int) (Math.floor((x / surface.cellWidth)) + 1);
            int row = (int) (Math.floor((y - (surface.monthHeight + surface.weekHeight)) / surface.cellHeight) + 1);
            downIndex = col + ((row - 1) * 7) - 1;
            Log.d("rk", "downIndex:" + downIndex);
            // The day number alone is ambiguous, so the month comes from whether the index falls
            // before day 1 or after the month's last day, using the grid from the last draw.
            calendar.setTime(curDate);
            if (isLastMonth(downIndex)) {
                calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonth(downIndex)) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DATE, date[downIndex]);
            downDate = calendar.getTime();
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for every event keeps this view receiving the gesture, so the ACTION_UP
        // arrives after the ACTION_DOWN that set downDate.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 按下绘制按下特效
                downDate = null;
                setSelectedDateByCoor(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP: // 弹起是回调
                // In multi-select mode taps alternate: with completed false a tap closes the range
                // against the current start, swapping the ends if it is earlier, and reports it;
                // the next tap collapses the range to that date without a callback. Single-select
                // mode reports every tap as a one-day range. The listener is called with no null
                // check, so one must be set first.
                if (downDate != null) {
                    if (isSelectMore) {
                        if (completed == false) {
                            if (downDate.before(selectedStartDate)) {
                                selectedEndDate = selectedStartDate;
                                selectedStartDate = downDate;
                            } else {
                                selectedEndDate = downDate;
                            }
                            completed = true;
                            onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
                        } else {
                            selectedEndDate = selectedStartDate = downDate;
                            completed = false;
                        }
                    } else {
                        selectedEndDate = selectedStartDate = downDate;
                        onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 日历参数
     */
    private class Surface {
        /**
         * Colours, sizes and paints for drawing; the sizes stay 0 and the paints null until init
         * runs with width and height set.
         */
        public int bgColor = Color.parseColor("#FFFFFF");
        private int textColor = Color.BLACK;
        private int btnColor = Color.parseColor("#666666");
        private int borderColor = Color.parseColor("#CCCCCC");
        public int todayNumberColor = Color.RED;
        public int cellDownColor = Color.parseColor("#CCFFFF");
        public int cellSelectedColor = Color.parseColor("#99CCFF");
        public float density;
        public int width;
        public int height;
        public String[] weekText = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        public Paint borderPaint;
        public Paint monthPaint;
        public Paint weekPaint;
        public Paint datePaint;
        public Paint monthChangeBtnPaint;
        public Paint cellBgPaint;
        public float cellWidth;
        public float weekHeight;
        public float cellHeight;
        public float monthHeight;
        public float borderWidth;
        public Path boxPath;

        public void init() {
            // The header takes 0.91 of a seventh of the height and six rows share the rest; e.g.
            // height 700 gives weekHeight 91 and cellHeight 101.5, and width 700 gives cellWidth
            // 100.
            float boxHeight = height / 7f;
            monthHeight = 0;
            weekHeight = (float) ((boxHeight + 0.3f * boxHeight) * 0.7);
            cellHeight = (height - monthHeight - weekHeight) / 6f;
            cellWidth = width / 7f;

            borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            // The border is half a density unit but at least 1 pixel, e.g. 1.5 at density 3.
            borderWidth = (float) (0.5 * density);
            borderWidth = borderWidth < 1 ? 1 : borderWidth;
            borderPaint.setStrokeWidth(borderWidth);

            monthPaint = new Paint();
            monthPaint.setColor(textColor);
            monthPaint.setAntiAlias(true);

            // 取宽和高中大的一个作为字体大小的基准
            float fontSize = cellWidth > cellHeight ? cellWidth : cellHeight;
            float textSize = fontSize * 0.2f;
            Log.d("rk", "text size:" + textSize);
            monthPaint.setTextSize(textSize);
            monthPaint.setTypeface(Typeface.DEFAULT_BOLD);

            weekPaint = new Paint();
            weekPaint.setColor(textColor); // 字体颜色和月份一致
            weekPaint.setAntiAlias(true);
            // Weekday and date text use 15% of the base, e.g. about 15.2 when cellHeight 101.5 is
            // the larger.
            weekPaint.setTextSize(fontSize * 0.15f);
            weekPaint.setTypeface(Typeface.DEFAULT_BOLD);

            datePaint = new Paint();
            datePaint.setColor(textColor);
            datePaint.setAntiAlias(true);
            datePaint.setTextSize(fontSize * 0.15f);
            datePaint.setTypeface(Typeface.DEFAULT_BOLD);

            // The path starts at the origin, so its first segment is the top edge; then come the
            // line under the header, five lines between rows and six between columns. The outer
            // left, right and bottom edges are not part of the path.
            boxPath = new Path();
            boxPath.rLineTo(width, 0);
            boxPath.moveTo(0, monthHeight + weekHeight);
            boxPath.rLineTo(width, 0);
            for (int i = 1; i < 6; i++) {
                boxPath.moveTo(0, monthHeight + weekHeight + i * cellHeight);
                boxPath.rLineTo(width, 0);
                boxPath.moveTo(i * cellWidth, monthHeight);
                boxPath.rLineTo(0, height - monthHeight);
            }
            boxPath.moveTo(6 * cellWidth, monthHeight);
            boxPath.rLineTo(0, height - monthHeight);

            monthChangeBtnPaint = new Paint();
            monthChangeBtnPaint.setAntiAlias(true);
            monthChangeBtnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            monthChangeBtnPaint.setColor(btnColor);

            cellBgPaint = new Paint();
            cellBgPaint.setAntiAlias(true);
            cellBgPaint.setStyle(Paint.Style.FILL);
            cellBgPaint.setColor(cellSelectedColor);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private OnItemClickListener onItemClickListener;

    /**
     * Receives the inclusive range plus the tapped date; in single-select mode all three are the
     * same Date.
     */
    public interface OnItemClickListener {
        public void OnItemClick(Date selectStartDate, Date selectEndDate, Date clickDate);
    }
}
