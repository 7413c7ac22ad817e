/*
 * GridView that turns vertical drags at either end into a pull-to-show gesture at the top and a
 * pull-to-load gesture at the bottom, both reported through an AutoLoadCallBack. Callers keep the
 * public fields current. mFirstIndex, mLastIndex and mCount tell whether the grid is at its top or
 * bottom, and mIsMoveRecored and mIsMoveLast enable each gesture. After the tracking, each event
 * is passed on to GridView's own handling.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.obtatec.gamehall.logic.BestChoiceAdaper;

public class HeadViewGridView extends GridView
{
    /**
     * Set once a start Y for a top pull has been recorded; cleared on ACTION_UP.
     */
    private boolean mIsRecored;
    private boolean mIsRecoredLast;
    /**
     * True while a bottom pull has passed its threshold and the next page waits for the finger to
     * lift.
     */
    private boolean mIsAdd;
    private int mStartY;
    /**
     * Tracks whether the callback was last told to show the head view, so show and hide are sent
     * only when the state changes.
     */
    private boolean mIsShow;
    public boolean mIsMoveRecored;
    public boolean mIsMoveLast;
    public int mFirstIndex;
    private int mLastY;
    public int mLastIndex;
    public int mCount;

    public HeadViewGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Recording can start here on ACTION_DOWN or, if the grid reaches its top
                // mid-drag, on the first qualifying ACTION_MOVE.
                if (mFirstIndex == 0 && !mIsRecored && mIsMoveRecored)
                {
                    mIsRecored = true;
                    mStartY = (int) ev.getRawY();
                }
                if (mLastIndex == mCount && !mIsRecoredLast
                        && mIsMoveLast
                        && mIsAdd == false)
                {
                    mIsRecoredLast = true;
                    mLastY = (int) ev.getRawY();
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // On release, the reported offset is reset to 0 and a shown head view is hidden.
                // The next page loads only if a bottom pull was armed and the callback is not
                // already loading.
                mIsRecored = false;
                mIsRecoredLast = false;
                if (mCallBack != null)
                {
                    mCallBack.setGridView(0);
                    if(mIsShow){
                        mIsShow = false;
                        mCallBack.hideHeadView();
                    }
                    
                    if(mIsAdd && !mCallBack.getIsLoading()){
                        mCallBack.next();
                        mIsAdd = false;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
            {
                int tempY = (int) ev.getRawY();
                if (!mIsRecored && mFirstIndex == 0
                        && mIsMoveRecored)
                {
                    mIsRecored = true;
                    mStartY = tempY;
                }
               
                if(mFirstIndex == 0 && mIsRecored){
                    if(mCallBack == null){
                        return super.onTouchEvent(ev);
                    }
                    
                    // Reports the raw pull distance in pixels. Pulling from y 300 to 390 reports
                    // 90, which reaches the 80 px threshold and shows the head view; easing back
                    // to 350 hides it again.
                    mCallBack.setGridView(tempY - mStartY);
                    if (tempY - mStartY >= 80)
                    {
                        if(mIsShow == false){
                            mIsShow = true;
                            mCallBack.showHeadView();
                        }
                    }else{
                        if(mIsShow){
                            mIsShow = false;
                            mCallBack.hideHeadView();
                        }
                    }
                }
                
                
                if (!mIsRecoredLast && mLastIndex == mCount
                        && mIsMoveLast && mIsAdd == false)
                {
                    mIsRecoredLast = true;
                    mLastY = tempY;
                }
                
                if(mLastIndex == mCount && mIsRecoredLast)
                {
                    // Bottom pulls measure upward distance. Moving from y 900 to 830 gives 70,
                    // past the 60 px threshold, so the footer is flagged and mIsAdd is set.
                    // Dragging back under 60 clears both, unless the callback is loading.
                    if(mLastY - tempY >= 60){
                        if(mCallBack != null && mIsAdd == false && !mCallBack.getIsLoading()){
                            mCallBack.setGridViewBottom(true);
                            mIsAdd = true;
                        }
                    }else
                    {
                        if (mCallBack != null && mIsAdd == true && !mCallBack.getIsLoading()) {
                            mCallBack.setGridViewBottom(false);
                            mIsAdd = false;
                        }
                    }
                }
                
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private BestChoiceAdaper.AutoLoadCallBack mCallBack;

    /**
     * Without a callback, the bottom tracking still updates its flags but reports nothing, and a
     * top pull hands the event straight to GridView.
     */
    public void setCallback(BestChoiceAdaper.AutoLoadCallBack callback)
    {
        mCallBack = callback;
    }
    
    public BestChoiceAdaper.AutoLoadCallBack getCallBack(){
        return mCallBack;
    }
}
