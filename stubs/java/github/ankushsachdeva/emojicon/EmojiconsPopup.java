/*
 * Stands for the emoji library's EmojiconsPopup. Small replacement written from the app's callers:
 * a PopupWindow at the bottom of the root view with a grid of emoji (the emoticon block
 * U+1F600..U+1F64F) and a backspace button.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * Only this one block is offered, in a single grid; the library's popup spreads many more
     * emoji over category pages with a recents tab.
     */
    private static final int FIRST_EMOJI = 0x1F600;
    private static final int LAST_EMOJI = 0x1F64F;

    private final View mRootView;
    private final EmojiconGridView mGrid;
    private OnEmojiconBackspaceClickedListener mBackspaceListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        mRootView = rootView;

        Emojicon[] emojicons = new Emojicon[LAST_EMOJI - FIRST_EMOJI + 1];
        for (int i = 0; i < emojicons.length; i++) {
            emojicons[i] = Emojicon.fromCodePoint(FIRST_EMOJI + i);
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mGrid = new EmojiconGridView(context, emojicons);
        content.addView(mGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        backspace.setPadding(pad * 2, pad, pad * 2, pad);
        // Each tap fires the listener once; the library's backspace key also keeps repeating while
        // it is held down.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackspaceListener != null) {
                    mBackspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        content.addView(backspace, params);

        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        mGrid.setOnEmojiconClickedListener(listener);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        mBackspaceListener = listener;
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void showAtBottom() {
        showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
    }
}
