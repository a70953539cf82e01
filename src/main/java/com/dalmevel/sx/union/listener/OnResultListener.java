/*
 * Callback that hands a single string result back to the caller.
 */
package com.dalmevel.sx.union.listener;

public interface OnResultListener {
    void onResult(String result);
}
