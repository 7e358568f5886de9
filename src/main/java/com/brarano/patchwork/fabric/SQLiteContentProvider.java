/*
 * Abstract ContentProvider base that keeps a per-thread Boolean, null until a thread sets it.
 */
package com.brarano.patchwork.fabric;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
