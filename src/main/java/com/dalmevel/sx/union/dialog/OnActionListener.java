/*
 * Callback that receives a dialog's user action as a string, such as "ok".
 */
package com.dalmevel.sx.union.dialog;

public interface OnActionListener{
    void onAction(String action);
}
