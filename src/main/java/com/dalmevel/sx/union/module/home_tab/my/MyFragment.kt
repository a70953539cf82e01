/*
 * Builds the "my" tab: a header that reflects whether a user is logged in, four fixed shortcut
 * slots filled from the first server "top" items, and a list of server "bottom" items followed by
 * a local settings entry. Each onPrepared, which onResume triggers, redraws the header from the
 * cached user, fetches the column config in a coroutine and, if a user is cached, fetches fresh
 * user info. Both column lists are shared state: the fetch replaces their contents, and the slot
 * and row click handlers index into them when the click happens. initViews must run before
 * initData, because the adapter that initData attaches is only created in initViews.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.MainActivity
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseFragmentImpl
import com.dalmevel.sx.union.common.singleClick
import com.dalmevel.sx.union.model.MyColumnModel
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.network.ApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyFragment : BaseFragmentImpl() {

    /**
     * Server "top" items; only indices 0 to 3 are shown, each bound to one fixed slot (integral,
     * request, collect, msg).
     */
    private val topColumnList: ArrayList<MyColumnModel> by lazy {
        arrayListOf()
    }

    /**
     * This same instance is handed to MyListAdapter in initViews. Row click positions index into
     * it, so it is refilled in place rather than reassigned.
     */
    private val bottomColumnList: MutableList<MyColumnModel> by lazy {
        arrayListOf()
    }

    /**
     * Assigned in initViews; initData reads it, so using it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myListAdapter: MyListAdapter

    /**
     * Logged out: hides the login group, level and dept label, shows the login prompt and clears
     * the avatar. Logged in: the dept label reads deptName plus "会员" (deptName "A" gives "A会员")
     * only when memberInfo exists and deptName is non-empty; otherwise the uncertified text is
     * shown.
     */
    @SuppressLint("SetTextI18n")
    private fun updateLoginState() {
        val userInfo = App.getInstance().getCurrentUser()
        if (userInfo == null) {
            requireView().findViewById<Group>(R.id.my_login_group).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.my_login_tv).visibility = View.VISIBLE
            requireView().findViewById<SimpleDraweeView>(R.id.my_sdv).setImageURI("")
            requireView().findViewById<TextView>(R.id.my_level).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.my_dept_name).visibility = View.GONE
        } else {
            requireView().findViewById<Group>(R.id.my_login_group).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.my_login_tv).visibility = View.GONE
            // A null avatar falls back to an empty string.
            Phoenix.with(requireView().findViewById<SimpleDraweeView>(R.id.my_sdv))
                .load(userInfo.avatar ?: "")
            requireView().findViewById<TextView>(R.id.my_name).text =
                App.getInstance().getDisplayName()
            if (userInfo.memberInfo == null) {
                showUncertifiedLevel()
            } else {
                val deptName = userInfo.memberInfo?.deptName
                if (deptName.isNullOrEmpty()) {
                    showUncertifiedLevel()
                } else {
                    requireView().findViewById<TextView>(R.id.my_level).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.my_dept_name).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.my_dept_name).text = "${deptName}会员"
                }
            }
        }
    }

    /**
     * The level text and the dept label are shown one at a time; this branch shows the level text
     * and hides the dept label.
     */
    private fun showUncertifiedLevel() {
        requireView().findViewById<TextView>(R.id.my_level).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.my_dept_name).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.my_level).text = "您尚未认证"
    }

    /**
     * The request runs on ioDispatcher and parsing runs back on the launching context. Any
     * exception only reaches the logging handler, leaving both lists and the views unchanged.
     */
    private fun getUrlInfo() = launch(CoroutineErrorHandler {
        LogUtils.logObject("获取我的页面url失败")
    }) {
        val result = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java).getMyInfo()
        }
        result.data?.let {
            // Gson returns null for a missing array, so either local list may be null. These
            // locals shadow the fields, hence the this@MyFragment qualifiers below.
            val topColumnList = Gson().fromJson<ArrayList<MyColumnModel>>(
                it.getAsJsonArray("topItems"),
                TopColumnTypeToken().type
            )
            val bottomColumnList: ArrayList<MyColumnModel>? = Gson().fromJson<ArrayList<MyColumnModel>>(
                it.getAsJsonArray("bottomItems"),
                BottomColumnTypeToken().type
            )
            // A null parse keeps the previous contents instead of emptying the slots.
            topColumnList?.let { list ->
                this@MyFragment.topColumnList.clear()
                this@MyFragment.topColumnList.addAll(list)
            }
            // The settings entry is added only when the bottom array parsed. Clearing first means
            // repeated fetches never duplicate it, and it always ends up last.
            bottomColumnList?.let { list ->
                this@MyFragment.bottomColumnList.clear()
                this@MyFragment.bottomColumnList.addAll(list)
                val myColumnModel = MyColumnModel()
                myColumnModel.logoRes = R.mipmap.my_setting_icon
                myColumnModel.name = "设置"
                // type 6 marks the local settings entry
                myColumnModel.type = 6
                myColumnModel.loginFlag = 0
                this@MyFragment.bottomColumnList.add(myColumnModel)
            }
            // Runs even when both parses were null, rebinding whatever data is already held.
            refreshColumnViews()
        }
    }

    /**
     * The error handler is empty, so a failed fetch is silently ignored and the cached user stays
     * as it was.
     */
    private fun requestUserInfo() = launch(CoroutineErrorHandler {

    }) {
        val result = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java).getAppUser()
        }
        result.data?.let {
            // The fetched user carries over the token of the current session before it replaces
            // the stored user, then the header is redrawn.
            it.token = App.getInstance().getToken()
            App.getInstance().setUserInfo(it)
            updateLoginState()
        }
    }

    /**
     * Each slot is bound only if the list is long enough. With two items, slots three and four
     * keep whatever the layout or an earlier bind gave them.
     */
    private fun refreshColumnViews() {
        if (topColumnList.size > 0) {
            Phoenix.with(requireView().findViewById<SimpleDraweeView>(R.id.my_integral_iv))
                .load(topColumnList[0].logo)
            requireView().findViewById<TextView>(R.id.my_integral_tv).text = topColumnList[0].name
        }
        if (topColumnList.size > 1) {
            Phoenix.with(requireView().findViewById<SimpleDraweeView>(R.id.my_request_iv))
                .load(topColumnList[1].logo)
            requireView().findViewById<TextView>(R.id.my_request_tv).text = topColumnList[1].name
        }
        if (topColumnList.size > 2) {
            Phoenix.with(requireView().findViewById<SimpleDraweeView>(R.id.my_collect_iv))
                .load(topColumnList[2].logo)
            requireView().findViewById<TextView>(R.id.my_collect_tv).text = topColumnList[2].name
        }
        if (topColumnList.size > 3) {
            Phoenix.with(requireView().findViewById<SimpleDraweeView>(R.id.my_msg_iv))
                .load(topColumnList[3].logo)
            requireView().findViewById<TextView>(R.id.my_msg_tv).text = topColumnList[3].name
        }
        myListAdapter.setList(bottomColumnList)
    }

    /**
     * Each slot click reads the list at click time, so it follows the latest fetch. It does
     * nothing when that index does not exist yet.
     */
    override fun initData() {
        requireView().findViewById<RecyclerView>(R.id.my_rv).layoutManager =
            LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.my_rv).adapter = myListAdapter
        requireView().findViewById<ConstraintLayout>(R.id.my_integral).singleClick {
            if (topColumnList.size > 0) {
                jump(
                    topColumnList[0].id,
                    topColumnList[0].itemFlag,
                    topColumnList[0].loginFlag,
                    topColumnList[0].name,
                    topColumnList[0].url
                )
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.my_request).singleClick {
            if (topColumnList.size > 1) {
                jump(
                    topColumnList[1].id,
                    topColumnList[1].itemFlag,
                    topColumnList[1].loginFlag,
                    topColumnList[1].name,
                    topColumnList[1].url
                )
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.my_collect).singleClick {
            if (topColumnList.size > 2) {
                jump(
                    topColumnList[2].id,
                    topColumnList[2].itemFlag,
                    topColumnList[2].loginFlag,
                    topColumnList[2].name,
                    topColumnList[2].url
                )
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.my_msg).singleClick {
            if (topColumnList.size > 3) {
                jump(
                    topColumnList[3].id,
                    topColumnList[3].itemFlag,
                    topColumnList[3].loginFlag,
                    topColumnList[3].name,
                    topColumnList[3].url
                )
            }
        }
        // Opening the profile is gated by checkLogin; the login prompt below opens LoginActivity
        // directly.
        requireView().findViewById<SimpleDraweeView>(R.id.my_sdv).singleClick {
            checkLogin {
                navigateTo(MyInfoActivity::class.java)
            }
        }

        requireView().findViewById<TextView>(R.id.my_login_tv).singleClick {
            navigateTo(LoginActivity::class.java)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_my
    }

    override fun initViews() {
        myListAdapter = MyListAdapter(bottomColumnList)
        // position indexes bottomColumnList, the list the adapter was built with.
        myListAdapter.setOnItemClickListener { _, _, position ->
            handleColumnClick(bottomColumnList[position])
        }
    }

    /**
     * type 6 appears only on the settings entry that getUrlInfo builds locally. Any other item is
     * passed to jump with its own fields.
     */
    private fun handleColumnClick(model: MyColumnModel) {
        if (model.type == 6) {
            navigateTo(SettingActivity::class.java)
        } else {
            jump(
                model.id, model.itemFlag, model.loginFlag, model.name, model.url
            )
        }
    }

    /**
     * Calling onPrepared here means every return to this tab redraws the header and fetches again.
     * The bottom bar is only touched when the host is MainActivity.
     */
    override fun onResume() {
        super.onResume()
        onPrepared()
        (activity as? MainActivity)?.setBottomBarVisible(true)
    }

    override fun onErrorRetry() {

    }

    override fun onEmptyRetry() {

    }

    /**
     * The header is drawn first from the cached user, so it shows at once. requestUserInfo then
     * redraws it once fresh data arrives, and runs only while a user is cached.
     */
    override fun onPrepared() {
        super.onPrepared()

        updateLoginState()

        getUrlInfo()
        App.getInstance().getCurrentUser()?.let {
            requestUserInfo()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Subclassing TypeToken keeps the ArrayList<MyColumnModel> element type that erasure would
     * drop, so Gson builds MyColumnModel items.
     */
    private class BottomColumnTypeToken : TypeToken<ArrayList<MyColumnModel>>()
    private class TopColumnTypeToken : TypeToken<ArrayList<MyColumnModel>>()
}
