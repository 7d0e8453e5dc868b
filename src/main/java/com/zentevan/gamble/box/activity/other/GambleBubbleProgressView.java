/*
 * Draws a horizontal progress bar with a rounded bubble above its tip that shows the percentage.
 * onSizeChanged builds a straight base path inset 30 px from the sides and bottom. The PathMeasure
 * bound to that path gives both the filled length and the bubble's position for the current
 * fraction. setProgress stores a fraction from 0 to 1, rebuilds the label and redraws, and
 * setProgressWithAnim drives that same setter through an animator. onDraw paints the grey track,
 * the coloured filled part, then the bubble and its text.
 */
package com.zentevan.gamble.box.activity.other;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentevan.gamble.box.utility.ResourceUtil;

/**
 * 气泡进度条
 */
public class GambleBubbleProgressView extends View {
    private Paint mPaintProgress;//进度条
    private Paint mPaintBubble;//气泡
    private Paint mPaintProgressStr;//进度文本
    private Path mPathSrc;//进度条路径
    /**
     * Filled segment and bubble shape, both reset and rebuilt on every draw.
     */
    private Path mPathDst;
    private Path mPathBubble;
    private PathMeasure mPathMeasure;

    private int mColorProgressBg;//默认进度条颜色
    private int mColorProgress;//进度条颜色
    private int mColorProgressStr = Color.WHITE;//进度文本颜色
    /**
     * Stroke width of the bar. It is also the gap between the bar's centre line and the bubble's
     * triangle tip.
     */
    private float mProgressHeight = 10;//进度条高度

    /**
     * Filled fraction, expected from 0 to 1, used both for the segment length and to split the
     * label width across the bubble.
     */
    private float mProgress = 0;//当前进度
    private float mBubbleTriangleHeight = 10;//气泡三角高度
    private float mBubbleRectRound = 5;//气泡圆角半径
    //增加进度文本的绘制
    private String mProgressStr = "0%";//要绘制的进度文字
    private float mTextSize = 35;
    private Paint.FontMetricsInt mFontMetricsInt;
    /**
     * Added to the text bounds height, so the bubble is this many pixels taller than the label.
     */
    private float mProgressStrMargin = 20;//进度文本到气泡的间距

    public GambleBubbleProgressView(Context context) {
        this(context, null);
    }

    public GambleBubbleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the paints and paths exist before the first size change or
     * draw.
     */
    public GambleBubbleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化数据
     */
    private void init() {
        mPaintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Round caps extend each end of the bar by half the stroke width, 5 px at the default
        // height.
        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);
        mPaintProgress.setStyle(Paint.Style.STROKE);
        mPaintProgress.setStrokeWidth(mProgressHeight);

        mPaintBubble = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBubble.setStrokeCap(Paint.Cap.ROUND);
        mPaintBubble.setStyle(Paint.Style.FILL);
        mPaintBubble.setStrokeJoin(Paint.Join.ROUND);

        mPaintProgressStr = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintProgressStr.setStrokeWidth(1);
        mPaintProgressStr.setStyle(Paint.Style.FILL);
        mPaintProgressStr.setColor(mColorProgressStr);
        mPaintProgressStr.setTextSize(mTextSize);
        mPaintProgressStr.setTextAlign(Paint.Align.CENTER);

        mPathSrc = new Path();
        mPathDst = new Path();
        mPathBubble = new Path();
        mPathMeasure = new PathMeasure();

        mColorProgressBg = Color.GRAY;
        // The filled bar and the bubble share one colour resource found by name, while the track
        // stays gray.
        mColorProgress = getResources().getColor(ResourceUtil.getInstance().getResColorByName("gamble_btn"));
        mPaintBubble.setColor(getResources().getColor(ResourceUtil.getInstance().getResColorByName("gamble_btn")));
        // Font metrics are read once here, so changing the text size later would not update the
        // centring in drawBubble.
        mFontMetricsInt = mPaintProgressStr.getFontMetricsInt();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //初始化路径
        mPathSrc.reset();
        // For a 400 x 100 view, the bar runs from (30,70) to (370,70) and is 340 px long.
        mPathSrc.moveTo(30, h - 30);
        mPathSrc.lineTo(w - 30, h - 30);
        mPathMeasure.setPath(mPathSrc, false);//关联 Path
        invalidate();//更新 UI
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
        drawBubble(canvas);
    }

    /**
     * 绘制进度条
     *
     * @param canvas 画布
     */
    private void drawProgress(Canvas canvas) {
        mPathDst.reset();
        //默认进度条
        mPaintProgress.setColor(mColorProgressBg);
        canvas.drawPath(mPathSrc, mPaintProgress);
        //当前进度条
        final float stopD = mPathMeasure.getLength() * mProgress;
        // Passing true starts the segment with a moveTo, which the freshly reset destination path
        // needs.
        mPathMeasure.getSegment(0, stopD, mPathDst, true);
        mPaintProgress.setColor(mColorProgress);
        canvas.drawPath(mPathDst, mPaintProgress);
    }

    /**
     * 绘制气泡
     *
     * @param canvas 画布
     */
    private void drawBubble(Canvas canvas) {
        //计算文本的宽度和高度
        Rect rect = new Rect();
        mPaintProgressStr.getTextBounds(mProgressStr, 0, mProgressStr.length(), rect);
        int progressStrWidth = rect.width();
        int progressStrHeight = (int) (rect.height() + mProgressStrMargin);

        //计算画气泡的坐标
        float[] pos = new float[2];
        float[] tan = new float[2];
        mPathBubble.reset();
        final float stopD = mPathMeasure.getLength() * mProgress;
        // Only pos is used; tan is filled but ignored because the bar is straight.
        mPathMeasure.getPosTan(stopD, pos, tan);
        // The triangle tip sits one bar height above the bar's centre line. Its base lies
        // mBubbleTriangleHeight higher and is 20 px wide by default.
        mPathBubble.moveTo(pos[0], pos[1] - mProgressHeight);
        mPathBubble.lineTo(pos[0] + mBubbleTriangleHeight, pos[1] - mBubbleTriangleHeight - mProgressHeight);
        mPathBubble.lineTo(pos[0] - mBubbleTriangleHeight, pos[1] - mBubbleTriangleHeight - mProgressHeight);
        mPathBubble.close();
        //画矩形
        final RectF rectF = new RectF(pos[0] - mBubbleTriangleHeight - mBubbleRectRound / 2 - progressStrWidth * mProgress,
                pos[1] - mBubbleTriangleHeight - mProgressHeight - progressStrHeight,
                pos[0] + mBubbleTriangleHeight + mBubbleRectRound / 2 + progressStrWidth * (1 - mProgress),
                pos[1] - mBubbleTriangleHeight - mProgressHeight);
        // The label width is split by progress: at 0 it all lies right of the tip, at 1 all left
        // of it. For example, a 60 px label at 0.5 puts 30 px on each side, plus 12.5 px of
        // padding each side (triangle height plus half the corner radius).
        mPathBubble.addRoundRect(rectF, mBubbleRectRound, mBubbleRectRound, Path.Direction.CW);
        canvas.drawPath(mPathBubble, mPaintBubble);

        // Baseline for vertical centring: rect centre, plus half of (bottom minus ascent), minus
        // bottom. The halving is integer division because both metrics are ints.
        float centerY = rectF.centerY() + (mFontMetricsInt.bottom - mFontMetricsInt.ascent) / 2 - mFontMetricsInt.bottom;
        canvas.drawText(mProgressStr, rectF.centerX(), centerY, mPaintProgressStr);//画进度文本
    }


    //=========================================================================== 公开接口

    public void setProgress(float progress) {
        // Takes a fraction, not a percentage. For example, 0.456 becomes (int) 45.6 = 45, so the
        // label reads 45%.
        mProgress = progress;
        int per = (int) (progress * 100);
        mProgressStr = per + "%";
        invalidate();
    }

    public void setProgressWithAnim(float pre, float progress) {
        // ObjectAnimator finds setProgress through the property name progress, so each step calls
        // it and redraws over 2000 ms. The bar first jumps to pre.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "progress", pre, progress);
        anim.setDuration(2000);
        anim.start();
    }

}
