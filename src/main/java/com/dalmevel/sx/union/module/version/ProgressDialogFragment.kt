/*
 * Hosts a MyProgressDialog inside a DialogFragment so it can be shown and updated through a
 * FragmentManager. onCreate builds the dialog from the hosting activity and makes it
 * non-cancelable, and onCreateDialog returns that same instance. updateProgress reads pd, so
 * calling it before onCreate throws an uninitialized-property error.
 */
package com.dalmevel.sx.union.module.version

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dalmevel.sx.union.weight.MyProgressDialog

class ProgressDialogFragment : DialogFragment() {

    private lateinit var mContext: Context
    private lateinit var pd: MyProgressDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = activity as Context
        pd = MyProgressDialog(mContext)
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return pd
    }

    /**
     * The commit allows state loss, so show does not throw after the host saved its state, and the
     * add runs later, not at once.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    fun updateProgress(progress: Int) {
        pd.setProgress(progress)
    }

}
