/*
 * A non-cancelable dialog that shows a progress bar out of 100, which callers update through
 * setProgress.
 */
package com.dalmevel.sx.union.weight

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import com.dalmevel.sx.union.R

class MyProgressDialog(context: Context, themeResId: Int = R.style.MyDialogStyle) :
        Dialog(context, themeResId) {

    /**
     * This stays null until onCreate runs, so setProgress calls made before the dialog is first
     * shown are ignored.
     */
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_my_progress_dialog, null)
        progressBar = view.findViewById<ProgressBar>(R.id.item_pb)
        // With a max of 100, progress reads as a percentage. ProgressBar clamps values outside 0
        // to 100.
        progressBar?.max = 100
        setContentView(view)
    }

    public fun setProgress(progress: Int){
        progressBar?.progress = progress
    }
}
