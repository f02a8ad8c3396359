/*
 * Feedback screen built entirely in code: a vertical layout with a title, a scrolling list of the
 * user's earlier replies, a text box and a send button. Sending adds the text to the
 * FeedbackAgent, calls sync, clears the box and re-reads the reply list.
 */
package com.talvavia.fun.module.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.BaseActivity;
import com.talvavia.fun.utils.ToastHelper;
import com.umeng.fb.FeedbackAgent;

import java.util.List;

/**
 * The feedback screen opened from the settings: the messages sent so far, a text box and a send
 * button that hands the text to the feedback agent.
 */
public class UMConversationActivity extends BaseActivity {

    private FeedbackAgent mAgent;
    private TextView mHistory;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAgent = new FeedbackAgent(this);

        // Converts 16dp to pixels with the display density, for example 48px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("意见反馈");
        title.setTextSize(20);
        title.setTextColor(getResources().getColor(R.color.purple_title_background_color));
        root.addView(title);

        ScrollView scroll = new ScrollView(this);
        mHistory = new TextView(this);
        mHistory.setTextColor(0xFF333333);
        scroll.addView(mHistory);
        // A height of 0 with weight 1 gives the history all the space the title, input and button
        // leave free, which keeps the input and button at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mInput = new EditText(this);
        mInput.setHint("请输入您的意见或建议");
        root.addView(mInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        root.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        showHistory();
    }

    private void sendFeedback() {
        // The text is trimmed first, so whitespace-only input is rejected with a prompt.
        String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastHelper.show("请输入反馈内容");
            return;
        }
        // The reply is added before sync is called. The box is cleared and the history re-read
        // right away, without waiting for the sync.
        mAgent.addUserReply(text);
        mAgent.sync();
        mInput.setText("");
        showHistory();
        ToastHelper.show("感谢您的反馈");
    }

    private void showHistory() {
        // Replies are joined with a blank line between them; an empty list gives empty text.
        List<String> replies = FeedbackAgent.userReplies();
        mHistory.setText(TextUtils.join("\n\n", replies));
    }
}
