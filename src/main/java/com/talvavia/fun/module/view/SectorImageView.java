/*
 * Draws an 80%-opaque white pie wedge that sweeps clockwise from the top of the view. setAngle
 * stores the sweep, makes the view visible and asks for a redraw. onDraw then builds the bounding
 * rectangle from the view's size on its first sized pass, and draws the wedge in that rectangle.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvavia.fun.utils.LogUtil;

public class SectorImageView extends View{
    private Paint paint;
    private RectF mRectF = null;
    private float mDegress = 0;

    public SectorImageView(Context context){
        super(context);
        init();
    }
    public SectorImageView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        // 255*0.80 truncates to an alpha of 204.
        paint.setColor(Color.argb((int)(255*0.80),255,255,255));
        paint.setAntiAlias(true);
    }

    private void setRect(){
        if(getWidth()==0||getHeight()==0){
            mRectF = null;
            return;
        }
        // The rectangle is created once from the first non-zero size and reused on later draws.
        if(mRectF==null){
            mRectF = new RectF(0,0,getWidth(),getHeight());
        }
    }

    public void setAngle(float degree){
        LogUtil.d("","-----> setAngle");
        setVisibility(VISIBLE);
        mDegress = degree;
        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setRect();
        LogUtil.d("","-----> onDraw degree="+mDegress+" rect="+mRectF);
        if(mRectF==null){
            return;
        }

        // Sweeps under 5 degrees leave the view blank, so an angle of 0 shows nothing.
        if(mDegress<5){
            return;
        }

        // -90 starts at twelve o'clock, and useCenter closes the arc to the centre. For example, a
        // sweep of 90 fills the top-right quarter.
        canvas.drawArc(mRectF,-90,mDegress,true,paint);
    }
}
