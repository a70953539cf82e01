/*
 * Base activity that sets the shared activity_base layout and inflates the subclass content into
 * frame_container, plus optional top and bottom layouts. It also sets up the loading layout, the
 * loading dialog, the title bar and the status bar, and then runs the subclass hooks in a fixed
 * order. It offers helpers for toasts, XPopup dialogs and starting other activities. The activity
 * is itself a MainScope coroutine scope, which is cancelled in onDestroy.
 */
package com.custom.baselib.base

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.custom.baselib.R
import com.custom.baselib.codec.AppIconHelper
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.UiUtils
import com.custom.baselib.weight.LoadingDialog
import com.custom.baselib.weight.LoadingLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.CenterListPopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_base.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Activity基类
 */
abstract class BaseActivity : FragmentActivity(), CoroutineScope by MainScope() {
  /**
   * This is assigned in onCreate before initBaseViews. Reading it before onCreate throws, because
   * it is lateinit.
   */
  lateinit var mContext: Context
  private var loadingLayout : LoadingLayout? = null
  private var loadingDialog : LoadingDialog? = null
  /**
   * Both views are looked up in initBaseViews and are null if the layout has no view with that id.
   * Subclasses can read them but not replace them.
   */
  protected var saveTextView : TextView? = null
    private set
  protected var closeImageView : ImageView? = null
    private set

  /**
   * The hooks run in this order: readIntentExtras, then base views, initViews, initData, init,
   * initListeners and loadData. So extras are read before any view code, and the subclass content
   * is already inflated when initViews runs.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This must come before initBaseViews, which relies on frame_container, top_container and
    // bottom_container from this layout.
    setContentView(R.layout.activity_base)
    mContext = this
    readIntentExtras()
    initBaseViews() //初始化基本控件
    initViews()
    initData()
    init()
    initListeners()
    loadData()
  }
  override fun onResume() {
    super.onResume()
    // This runs on every resume, including the first one right after onCreate.
    onResumeData()
  }
  open fun readIntentExtras() {}
  open fun initData() {}
  open fun initListeners() {}
  open fun loadData() {}
  open fun onResumeData() {}
  /**
   * The flag is only read through isSwipeBackEnabled, which subclasses can also override.
   */
  private var swipeBackEnabled = true
  open fun isSwipeBackEnabled() = swipeBackEnabled
  fun setSwipeBackEnable(enable: Boolean) { swipeBackEnabled = enable }
  fun showBack(show: Boolean) { title_iv_back.visibility = if (show) View.VISIBLE else View.GONE }
  fun refreshAppIcon(){
    //动态更改应用图标
    LogUtils.logObject("页面关闭 ：：：： 走到initShowAppIcon这里")
    // Example: old is blank and new is a holiday alias, so the icon switches from splashActivity
    // to new and new is stored as old. If old is a holiday alias and new is not, the icon switches
    // back to splashActivity. If both hold the same holiday alias, nothing happens.
    val oldType = KeyValueStore.getStringValue(AppIconHelper.oldIconAlias)
    val newType = KeyValueStore.getStringValue(AppIconHelper.newIconAlias)
    LogUtils.logObject("initShowAppIcon oldType:$oldType")
    LogUtils.logObject("initShowAppIcon newType:$newType")
    if (AppIconHelper.isHolidayIcon(newType)){
      if (AppIconHelper.isBlank(oldType) || oldType != newType) {
        val oldComponentName = if (AppIconHelper.isBlank(oldType)) AppIconHelper.splashActivity else oldType
        // old is stored before the switch, so the next call sees equal values and does not switch
        // again.
        KeyValueStore.putString(AppIconHelper.oldIconAlias, newType) //更新老的图标
        AppIconHelper.switchIcon(this, newType,oldComponentName)
      }
    }else if (AppIconHelper.isHolidayIcon(oldType)){
      val newComponentName = AppIconHelper.splashActivity
      KeyValueStore.putString(AppIconHelper.oldIconAlias, newComponentName) //更新老的图标
      AppIconHelper.switchIcon(this, newComponentName, oldType)
    }
  }
  /**
   * 初始化BaseView
   */
  private fun initBaseViews(){
    // The view is inflated against frame_container with attachToRoot false, so it gets that
    // parent's layout params. It is then added explicitly.
    val view = layoutInflater.inflate(
      getContentLayoutId(),
      frame_container,
      false
    )
    frame_container.addView(view)
    loadingLayout = findViewById(R.id.loading_layout)
    // Every loading-layout state starts hidden. The retry listeners below forward to overridable
    // hooks.
    resetLoading()
    loadingLayout?.setEmptyClickListener {
      onEmptyRetry()
    }
    loadingLayout?.setErrorClickListener {
      onErrorRetry()
    }
    // The title is hidden unless a subclass overrides isTitleVisible. setTitleText shows it again
    // later.
    if (! isTitleVisible()) {
      title_tv.visibility = View.GONE
    }
    title_iv_back.setOnClickListener {
      finishActivity()
    }

    // The dialog is created once here. updateLoadingMessage replaces it with a rebuilt one.
    loadingDialog = UiUtils.createLoadingDialog(mContext,"正在加载..")

    setTransparentStatusBar()
    // This assigns systemUiVisibility rather than adding to it. On API 23 and above, the flags set
    // by setTransparentStatusBar end up as LIGHT_STATUS_BAR or LAYOUT_FULLSCREEN, without
    // LAYOUT_STABLE.
    setStatusBarStyle()
    // 获取保存按钮
    saveTextView = findViewById(R.id.tv_save)

    // 添加顶部布局：上下布局同样的处理方式
    if(0 != getTopLayoutId() ) {
      val topView: View = layoutInflater.inflate(
        getTopLayoutId(),
        top_container,
        false
      )
      top_container.addView(topView)
    }

    //添加底部布局
    if(0 != getBottomLayoutId() ) {
      val bottomView: View = layoutInflater.inflate(
        getBottomLayoutId(),
        bottom_container,
        false
      )
      bottom_container.addView(bottomView)
    }

    // 获取关闭按钮
    closeImageView = findViewById(R.id.title_iv_close)
  }

  /**
   * On 5.0 and above, the window draws its own transparent status bar while content lays out
   * beneath it. Older versions fall back to the translucent-status flag.
   */
  private fun setTransparentStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.statusBarColor = Color.TRANSPARENT
    } else {
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
  }
  /**
   * 重置布局状态
   */
  protected fun resetLoading(){
    loadingLayout?.hideAll()
  }
  /**
   * 隐藏系统加载框
   */
  fun dismissLoadingDialog(){
    // The isShowing check means repeated calls do nothing once the dialog is hidden.
    if(loadingDialog!=null && loadingDialog!!.isShowing)
      loadingDialog!!.dismiss()
  }
  /**
   * 显示系统加载框
   */
  fun showLoadingDialog(){
    // The dialog is only shown if it is not already showing, so repeated calls never stack.
    if(loadingDialog!=null && !loadingDialog!!.isShowing)
      loadingDialog!!.show()
  }
  /**初始化基础视图**/
  protected open fun initViews() {}
  /**初始化数据 必须在initViews后**/
  protected abstract fun init()
  /**
   * 初始化布局内容资源
   */
  protected abstract fun getContentLayoutId(): Int
  /**
   * By default the title is hidden and there are no top or bottom layouts.
   */
  protected open fun isTitleVisible():Boolean = false
  protected open fun getTopLayoutId():Int = 0
  protected open fun getBottomLayoutId():Int = 0
  protected open fun onEmptyRetry() {}
  protected open fun onErrorRetry() {}
  override fun onDestroy() {
    super.onDestroy()
    // Cancelling the MainScope stops every coroutine launched from this activity when it is
    // destroyed.
    cancel() //取消协程
  }

  protected fun setStatusBarStyle(){
    // Dark status-bar icons need API 23. On 5.0 to 6.0 the bar gets a semi-transparent dark color
    // instead, so light icons stay readable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0+支持状态栏图标黑色（需要android:clipToPadding="true"和全屏一起用才生效）
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0-6.0
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
      window.statusBarColor = Color.parseColor("#80000000") // 5.0+设置半透明状态栏
    }
  }

  protected fun setFullScreenLayout(){
    // This replaces all flags, so it drops the light-status-bar flag set by setStatusBarStyle.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
  }

  /**
   * =====================协程相关=====================
   */
  val mainDispatcher = Dispatchers.Main// 主线程
  val ioDispatcher = Dispatchers.IO// IO线程


  fun setTopCardVisible(visible:Boolean){
    val topVisibility = if(visible) View.VISIBLE else View.GONE
    top_cd.visibility = topVisibility
  }
  protected fun setTopCardElevation(elevation: Float){
    top_cd.elevation = elevation
  }
  fun setTitleText(title:String){
    if (title_tv != null) {
      // This makes the title visible even when isTitleVisible returned false.
      if (title_tv.visibility != View.VISIBLE) title_tv.visibility = View.VISIBLE
      title_tv.text = title
    }
  }

  /**通过Class跳转界面**/
  fun openActivity(clz: Class<*>) {
    // This delegates with no extras, so the started activity gets a plain intent.
    openActivity(clz, null)
  }
  /**含有Bundle通过Class跳转界面**/
  protected fun openActivity(clz: Class<*>, extras: Bundle?) {
    val intent = Intent()
    // The explicit class target means no intent resolution happens. Extras are attached only when
    // a bundle is given.
    intent.setClass(this, clz)
    if (extras != null) {
      intent.putExtras(extras)
    }
    startActivity(intent)
  }

  protected open fun finishActivity() {
    // The title back button calls this, so overriding it changes what back-button taps do.
    finish()
  }

  /** 正常提示 */
  fun toastNormal(message : String ?= null , @StringRes resId : Int ?= null) {
    // If both arguments are given, two toasts are shown. If neither is given, nothing is shown.
    if (message != null) Toasty.normal(this, message).show()
    if (resId != null) Toasty.normal(this, resId).show()
  }
  /** 错误提示 */
  fun toastError(message : String ?= null , @StringRes resId : Int ?= null) {
    if (message != null) Toasty.error(this, message).show()
    if (resId != null) Toasty.error(this, resId).show()
  }

  /**
   * 更新加载框提示文字
   */
  fun updateLoadingMessage(msg: String) {
      // Replaces the dialog with a newly built one; a shown dialog is dismissed and the new one
      // shown in its place. If there is no dialog, loadingDialog stays null.
      val showing = loadingDialog?.isShowing == true
      dismissLoadingDialog()
      loadingDialog = loadingDialog?.getBuilder()?.apply { setMessage(msg) }?.build()
      if (showing) showLoadingDialog()
  }

  protected fun setFlag(fullscreen: Boolean) {
  }

  /**
   * 显示确认弹窗
   */
  fun showConfirmPopup(content: String, confirmCallBack: () -> Unit): ConfirmPopupView {
    // The popup is shown before it is returned, so the caller receives a visible ConfirmPopupView.
    return (XPopup
      .Builder(mContext)
      .asConfirm("温馨提示", content, "取消", "确定", null, null, false)
      .show() as ConfirmPopupView).also {
      // The confirm button first dismisses the popup and runs confirmCallBack only after the
      // dismissal. The cancel action only closes the popup.
      it.setListener({ it.dismissWith { confirmCallBack.invoke() } }) { }
    }
  }
  /**
   * 显示确认弹窗
   */
  fun showConfirmPopup(title: String, content: String, confirmText :String, confirmCallBack: () -> Unit): ConfirmPopupView {
    return (XPopup
      .Builder(mContext)
      .asConfirm(title, content, "取消", confirmText, null, null, false)
      .show() as ConfirmPopupView).also {
      it.setListener({ it.dismissWith { confirmCallBack.invoke() } }) { }
    }
  }

  /**
   * 显示列表弹窗
   */
  fun showListPopup(arrayRes: Int, invoke: (position: Int, text: CharSequence) -> Unit):CenterListPopupView{
    // The items come from the string-array resource arrayRes. Picking one dismisses the popup and
    // then calls invoke with that item's position and text.
    return (XPopup.Builder(mContext)
      .asCenterList("请选择", mContext.resources.getStringArray(arrayRes), null)
      .show() as CenterListPopupView).apply {
        setOnSelectListener { position, text ->
          dismissWith {
            invoke(position, text)
          }
        }
    }
  }

}
