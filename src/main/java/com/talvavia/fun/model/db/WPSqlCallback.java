/*
 * Reports queued database work: success with an optional cursor, or an exception.
 */
package com.talvavia.fun.model.db;

import android.database.Cursor;

public interface WPSqlCallback {

    public void onSuccess(Cursor cursor);

    public void onFail(Exception exception);
}
