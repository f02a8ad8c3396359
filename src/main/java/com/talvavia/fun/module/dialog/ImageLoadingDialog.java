/*
 * Loading dialog with its own style and layout. The back key cancels it, but a touch outside does
 * not.
 */
package com.talvavia.fun.module.dialog;

import android.app.Dialog;
import android.content.Context;

import com.talvavia.fun.R;

/**
 * Shown while an image loads; back closes it.
 */
public class ImageLoadingDialog extends Dialog {

    public ImageLoadingDialog(Context context) {
        super(context, R.style.ImageloadingDialogStyle);
        setContentView(R.layout.dialog_imageloading);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
