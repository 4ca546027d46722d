/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean transaction flag.
 */
package com.pridetia.britishradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
