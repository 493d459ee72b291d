/*
 * Shows one day as yyyy-MM-dd between prev and next controls inflated from a layout. It starts on
 * today's local midnight, and each control moves the shown day by exactly 24 hours, with mLastDate
 * keeping the day shown before the step.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.core.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTitleView extends RelativeLayout{

    private RelativeLayout mPrev, mNext;
    private TextView mDate;

    private View mBaseView;
    private Context mContext;

    private long mQryDate;		// 查询日期凌晨时间 
    private long mLastDate;		// 上次日期，用于标记是否变换
    /**
     * 86,400,000 ms fits in an int and is widened when added to the long mQryDate.
     */
    private final int mDayUsec = 24 * 3600 * 1000;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DateTitleView(Context context){
        super(context);
        mContext = context;
        initView();
    }


    public DateTitleView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        initView();
    }


    //初始化布局
    private void initView(){
        if(mContext==null) return;

        // Inflates the layout with this view as its root, so the returned view is this one and the
        // lookups below find its children.
        mBaseView = LayoutInflater.from(mContext).inflate(R.layout.fragment_date_title,this);
        mDate = (TextView) mBaseView.findViewById(R.id.date);
        mPrev = (RelativeLayout) mBaseView.findViewById(R.id.prev);
        mNext = (RelativeLayout) mBaseView.findViewById(R.id.next);

        mPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                goToPrevPage();
            }
        });

        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });
        init();
    }

    private void init() {
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        // setSeconds(0) leaves the milliseconds, so dividing and multiplying by 1000 drops them;
        // e.g. 12:00:00.123 becomes 12:00:00.000 of the same day.
        mQryDate = (date.getTime() / 1000) * 1000;
        date.setTime(mQryDate);
        mDate.setText(mFormat.format(date));
    }

    public void goToPrevPage(){
        // Keeps the day shown before the step.
        mLastDate = mQryDate;
        mQryDate -= mDayUsec;
        Date date = new Date();
        date.setTime(mQryDate);
        mDate.setText(mFormat.format(date));
    }

    public void goToNextPage(){
        mLastDate = mQryDate;
        mQryDate += mDayUsec;
        Date date = new Date();
        date.setTime(mQryDate);
        mDate.setText(mFormat.format(date));
    }
}
