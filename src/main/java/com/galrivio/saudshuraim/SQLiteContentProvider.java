/*
 * Abstract content provider base keeping one Boolean transaction flag per thread.
 */
package com.galrivio.saudshuraim;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
