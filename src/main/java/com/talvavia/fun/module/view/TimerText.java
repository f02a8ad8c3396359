/*
 * Clickable countdown label. A click while the network is connected and no countdown is running
 * starts a java.util.Timer that ticks once a second. Each tick is posted to a main-thread Handler,
 * which shows the remaining seconds followed by timerText and then decrements the count. When the
 * count reaches zero it restores normalText, cancels the timer and reports completion. A non-null
 * timer field is what marks a countdown as running. reset cancels it from outside without the
 * completion callback.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TimerText extends TextView {
    /**
     * Text shown while idle, restored after a countdown or reset.
     */
    private String normalText = "";
    /**
     * Suffix appended after the seconds count on each tick.
     */
    private String timerText = "";
    private int normalColor = Color.rgb(127,127,127);
    /**
     * A color resource id that is resolved through getResources when used, unlike normalColor,
     * which is already an ARGB value.
     */
    private int availableTextColor = R.color.purple_title_text_color;
    // remaining seconds at which onNearEnd is reported
    private static final int NEAR_END_TIME = 10;
    /**
     * originDuration is the starting count reloaded on every start, and duration is the live
     * count.
     */
    private int duration = 0, originDuration = 0;
    private boolean isTiming = false;
    private Timer timer;
    private Handler handler;
    private OnProgressListener progressListener;

    public TimerText(Context context) {
        super(context);
        init();
    }
    public TimerText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init(){
        // Bound to the main looper so Timer ticks, which run on the timer's own thread, change the
        // view on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetWorkUtil.isNetworkConnected()) {
                    ToastHelper.show("网络没有连接");
                    return;
                }
                // Clicks during a countdown do nothing, because timer stays non-null until
                // completion or reset.
                if (timer == null) {
                    if (progressListener != null) {
                        progressListener.onTimerStart();
                    }
                    startTimer();
                }
            }
        });

        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
    }
    public void setTimerText(String normalText, String timerText){
        this.normalText = normalText;
        this.timerText = timerText;
        setText(normalText);
    }
    /**
     * Must be called before a click starts the countdown. With 0, the first tick goes straight to
     * the completion branch.
     */
    public void setDuration(int duration){
        this.duration = duration;
        this.originDuration = duration;
    }
    public void setStatusAvailable(boolean available){
        setEnabled(available);
        setTextColor(available ? getResources().getColor(availableTextColor):normalColor);
    }

    public void registerOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
    }
    public void reset() {
        this.duration = 0;
        this.isTiming = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setText(normalText);
    }
    private void startTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With originDuration 60, the ticks show 60 down to 1. The 61st tick, about 60 seconds
        // after the click, restores normalText and completes.
        duration = originDuration;
        timer = new Timer();
        isTiming = true;
        // A delay of 0 runs the first tick at once, then one every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (duration > 0) {
                            setTextColor(normalColor);
                            setText(duration+timerText);
                            // This fires on each tick from 10 down to 1, so ten times in a row,
                            // not once.
                            if (duration <= NEAR_END_TIME && progressListener != null) {
                                progressListener.onNearEnd();
                            }
                            duration --;
                        }
                        else {
                            duration=0;
                            isTiming = false;
                            setTextColor(normalColor);
                            setText(normalText);
                            // A tick already queued after reset finds timer null, so
                            // onTimerComplete is not reported a second time.
                            if(timer!=null){
                                timer.cancel();
                                timer = null;
                                if (progressListener != null) {
                                    progressListener.onTimerComplete();
                                }
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    public boolean isTiming(){
        return isTiming;
    }

    /**
     * Callbacks run on the UI thread: start from the click, the other two from the posted ticks.
     */
    public interface OnProgressListener {
        public void onTimerStart();
        public void onNearEnd();
        public void onTimerComplete();
    }
}
