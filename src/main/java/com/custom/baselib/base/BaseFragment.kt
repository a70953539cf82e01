/*
 * Builds each fragment's screen in code: an optional top bar above a frame that holds the subclass
 * layout with a LoadingLayout overlaid on it, which the show and hide methods switch between
 * loading, empty, error and content. onAttach must run first because every view and dialog is
 * created from mContext. onViewCreated then runs the subclass hooks initViews, initData and
 * onPrepared in that order. Coroutines started through this scope run on the main thread and stop
 * in onDestroy.
 */
package com.custom.baselib.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.custom.baselib.codec.UiUtils
import com.custom.baselib.weight.LoadingDialog
import com.custom.baselib.weight.LoadingLayout
import com.lxj.xpopup.XPopup
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Fragment基类：顶部布局、内容布局与页面状态（LoadingLayout），协程、加载框、提示与跳转
 */
abstract class BaseFragment : Fragment(), CoroutineScope by MainScope() {
  /**
   * Set in onAttach; reading it before the fragment is attached throws
   * UninitializedPropertyAccessException.
   */
  lateinit var mContext: Context
  /** IO线程 */
  val ioDispatcher = Dispatchers.IO
  private var loadingLayout: LoadingLayout? = null
  private var loadingDialog: LoadingDialog? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    mContext = context
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = LinearLayout(mContext).apply { orientation = LinearLayout.VERTICAL }
    // A top layout id of 0 means no top bar, so the content frame is the only child.
    if (getTopLayoutId() != 0) root.addView(inflater.inflate(getTopLayoutId(), root, false))
    val content = FrameLayout(mContext)
    content.addView(inflater.inflate(getLayoutId(), content, false))
    // The overlay sits on top of the inflated content at full size (-1 is MATCH_PARENT) and starts
    // hidden, so the content shows until a state is chosen.
    loadingLayout = LoadingLayout(mContext).also {
      content.addView(it, FrameLayout.LayoutParams(-1, -1))
      it.hideAll()
      it.setEmptyClickListener { onEmptyRetry() }
      it.setErrorClickListener { onErrorRetry() }
    }
    // Height 0 with weight 1 gives the content frame all the space left below the top bar.
    root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
    return root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Created before initViews and initData, so those hooks can already call showLoadingDialog.
    loadingDialog = UiUtils.createLoadingDialog(mContext, "正在加载..")
    initViews()
    initData()
    onPrepared()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels the MainScope and every coroutine launched from it, including requests still waiting
    // on the IO dispatcher.
    cancel()
  }

  abstract fun getLayoutId(): Int
  open fun getTopLayoutId(): Int = 0
  open fun initViews() {}
  open fun initData() {}
  open fun onPrepared() {}
  open fun onEmptyRetry() {}
  open fun onErrorRetry() {}

  fun showLoading() { loadingLayout?.showLoading() }
  fun hideLoading() { loadingLayout?.hideAll() }
  /**
   * Same call as hideLoading: hiding the overlay is what shows the content.
   */
  fun showContent() { loadingLayout?.hideAll() }
  fun showEmpty() { loadingLayout?.showEmpty() }
  fun showError() { loadingLayout?.showError() }

  fun showLoadingDialog() {
    // A null dialog gives null, not false, so nothing is shown before onViewCreated.
    if (loadingDialog?.isShowing == false) loadingDialog?.show()
  }

  fun dismissLoadingDialog() {
    if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
  }

  fun showNormalToast(message: String) {
    Toasty.normal(mContext, message).show()
  }

  fun showConfirmDialog(title: String, content: String, confirmText: String, confirmCallBack: () -> Unit) {
    XPopup.Builder(mContext).asConfirm(title, content, "取消", confirmText, { confirmCallBack() }, null, false).show()
  }

  fun navigateTo(clz: Class<*>) {
    startActivity(Intent(mContext, clz))
  }
}
