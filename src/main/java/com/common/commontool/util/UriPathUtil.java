/*
 * Looks up the file-system path behind a content Uri by querying its MediaStore DATA column
 * through the ContentResolver, with optional selection filters. It returns the first row's value,
 * or null when there is no cursor or no row; the finally block closes any cursor that was opened.
 */
package com.common.commontool.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * uri实际路径
 */

public final class UriPathUtil {

    public static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider's result has no DATA column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
