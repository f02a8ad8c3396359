/*
 * Static helpers that each build, fill and show one BaseFullScreenDialog, using either an inflated
 * layout or, for item lists, a LinearLayout built in code. Every helper calls init after
 * setContentView, which sets the width and registers the dialog for clearInstance. Results go back
 * through the three callback interfaces at the end of the file. Each button handler dismisses the
 * dialog before calling the callback, so a callback may open another dialog without the two
 * overlapping. Touching outside, or pressing back, closes a dialog with no callback unless a
 * cancel listener is set, which only showAddMyStoryTipDialog does.
 */
package com.talvavia.fun.module.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.SoftInputController;

public class DialogUtil {
    /**
     * Two-choice picker: the first item reports position 0 and the second reports 1. callback must
     * be non-null, because it is called without a check.
     */
    public static void showHeadImageSelectDialog(Context context, String title, String item01, String item02, final DialogItemCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_headimage_select, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.dialog_select_title);
        TextView text1 = (TextView) rootView.findViewById(R.id.dialog_select_item01);
        TextView text2 = (TextView) rootView.findViewById(R.id.dialog_select_item02);
        titleTx.setText(title);
        text1.setText(item01);
        text2.setText(item02);

        text1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onItemSelect(0);
            }
        } );
        text2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onItemSelect(1);
            }
        } );
        dialog.show();
    }

    /**
     * One-item variant sharing the title and item ids; tapping the item reports position 0.
     */
    public static void showSnapDeleteDialog(Context context, String title, String item01, final DialogItemCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_snap, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.dialog_select_title);
        TextView text1 = (TextView) rootView.findViewById(R.id.dialog_select_item01);
        titleTx.setText(title);
        text1.setText(item01);

        text1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onItemSelect(0);
            }
        } );

        dialog.show();
    }

    /**
     * Confirmation dialog with cancel and sure buttons. Outside touches are ignored so the user
     * has to pick a button, although back still closes it without calling either callback method.
     */
    public static void showTipEnsureDialog(Context context, String tipContent, final DialogButtonCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_tip_ensure, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.init();

        TextView contentTx = (TextView) rootView.findViewById(R.id.dialog_ensure_content);
        TextView cancel = (TextView) rootView.findViewById(R.id.dialog_cancel);
        TextView ensure = (TextView) rootView.findViewById(R.id.dialog_sure);
        contentTx.setText(tipContent);

        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onClickCancel();
            }
        } );

        ensure.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onClickSure();
            }
        } );

        dialog.show();
    }

    /**
     * Same two-button flow as showTipEnsureDialog with an added title, but an outside touch closes
     * it without calling callback.
     */
    public static void showAddStoryTipDialog(Context context, String title, String desc, final DialogButtonCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_add_story_tips, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.title_tx);
        TextView contentTx = (TextView) rootView.findViewById(R.id.content_tx);
        TextView cancel = (TextView) rootView.findViewById(R.id.dialog_cancel);
        TextView ensure = (TextView) rootView.findViewById(R.id.dialog_sure);
        titleTx.setText(title);
        contentTx.setText(desc);

        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onClickCancel();
            }
        } );

        ensure.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onClickSure();
            }
        } );

        dialog.show();
    }

    /**
     * Only a sure button is shown. Here callback may be null, and cancelling by outside touch or
     * back reports onClickCancel.
     */
    public static void showAddMyStoryTipDialog(Context context, String title, String desc, final DialogButtonCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_add_mystory_tips, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.title_tx);
        TextView contentTx = (TextView) rootView.findViewById(R.id.content_tx);
        TextView ensure = (TextView) rootView.findViewById(R.id.dialog_sure);
        titleTx.setText(title);
        contentTx.setText(desc);

        ensure.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onClickSure();
                }
            }
        } );

        dialog.show();

        // 做cancel处理
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) {
                    callback.onClickCancel();
                }
            }
        });
    }

    /**
     * Builds a vertical list with one TextView per entry in items, and callback receives the
     * tapped index. When isFormWeb is true a title row is added on top and rows are 55 dp tall;
     * otherwise there is no title and rows are 60 dp tall. An empty array shows only the optional
     * title.
     */
    public static void showItemSelectDialog(Context context, String[] items, boolean isFormWeb, String title, boolean cancelOutside, final DialogItemCallback callback) {
        LinearLayout rootLay = new LinearLayout(context);
        rootLay.setOrientation(LinearLayout.VERTICAL);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootLay);
        dialog.setCanceledOnTouchOutside(cancelOutside);
        dialog.init();

        if (isFormWeb) {
            TextView titleText = addTitle(context, rootLay);
            titleText.setText(title);
        }

        int len = items.length;
        boolean addLineImage = true;
        for (int i = 0; i < len; i++) {
            // Each row except the last gets a divider. Three items give item, line, item, line,
            // item.
            if (i != len-1) {
                addLineImage = true;
            } else {
                addLineImage = false; // 最后一条不添加分割线
            }
            TextView textView = addItem(context, rootLay, isFormWeb ? 55 : 60, addLineImage);
            textView.setText(items[i]);
            // The index is copied into a final local so each anonymous listener captures its own
            // value.
            final int position = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onItemSelect(position);
                }
            });
        }

        // The extra click listener on the root layout also closes the dialog when a tap lands on
        // the layout's own area rather than on a row.
        if (cancelOutside) {
            rootLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Adds a 52 dp title row followed by a 1 dp divider in the same color as its text. It returns
     * the row so the caller can set its text.
     */
    private static TextView addTitle(Context context, LinearLayout parent) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.rgb(245, 192, 18));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.dialog_item_selector);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 52));
        parent.addView(textView, textParams);

        ImageView image = new ImageView(context);
        image.setBackgroundColor(Color.rgb( 245, 192, 18));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 1));
        parent.addView(image, dividerParams);

        return textView;
    }

    /**
     * Adds one centered row of the given height in dp, plus a 0.5 dp grey divider under it when
     * addLineImage is true, and returns the row.
     */
    private static TextView addItem(Context context, LinearLayout parent, int height, boolean addLineImage) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.dialog_item_selector);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, height));
        parent.addView(textView, textParams);

        if (addLineImage) {
            ImageView image = new ImageView(context);
            image.setBackgroundColor(Color.rgb( 215, 215, 215));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 0.5f));
            parent.addView(image, dividerParams);
        }

        return textView;
    }

    /**
     * Read-only text dialog; the sure button only closes it and nothing is reported back.
     */
    public static void showOurStoryDescDialog(Context context, String title, String desc) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_ourstory_desc, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.title_tx);
        TextView contentTx = (TextView) rootView.findViewById(R.id.content_tx);
        TextView sureTx = (TextView) rootView.findViewById(R.id.sure_bt);
        titleTx.setText(title);
        contentTx.setText(desc);

        sureTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fixed-content tip dialog whose only button closes it.
     */
    public static void showWXShareTipDialog(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_wx_circle_tip, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.init();

        TextView sureTx = (TextView) rootView.findViewById(R.id.wx_sure_bt);

        sureTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Single-line input dialog. It starts with defaultContent and the cursor at its end, and the
     * keyboard is raised after a delay once the dialog is showing. defaultContent must be
     * non-null, because its length sets the cursor. Outside touches are ignored. Sure returns the
     * field text exactly as typed.
     */
    public static void showMsgSendDialog(Context context, String title, String defaultContent, String hint, DialogSendCallback callback) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_set_diaplay_name, null);

        final BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, R.style.dialog_style);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.init();

        TextView titleTx = (TextView) rootView.findViewById(R.id.title_tx);
        final EditText edit = (EditText) rootView.findViewById(R.id.dialog_edit);
        TextView cancel = (TextView) rootView.findViewById(R.id.dialog_cancel);
        TextView ensure = (TextView) rootView.findViewById(R.id.dialog_sure);
        titleTx.setText(title);
        edit.setText(""+defaultContent);
        edit.setHint(hint);
        edit.setSelection(defaultContent.length());

        // A final copy is needed because the anonymous listeners below cannot capture the
        // non-final parameter.
        final DialogSendCallback tempCallback = callback;
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tempCallback.onClickCancel();
            }
        } );

        ensure.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tempCallback.onClickSure(edit.getText().toString());
            }
        } );

        dialog.show();

        SoftInputController.showSoftInputDelay(context, edit);
    }

    /**
     * 回调点击结果
     */
    public interface DialogItemCallback {
        /**
         * position is the zero-based index of the tapped item in the order it was shown.
         */
        void onItemSelect(int position);
    }

    public interface DialogButtonCallback {
        void onClickCancel();
        void onClickSure();
    }

    /**
     * Like DialogButtonCallback, but sure carries the text the user entered.
     */
    public interface DialogSendCallback {
        void onClickCancel();
        void onClickSure(String content);
    }
}
