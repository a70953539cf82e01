/*
 * Callback that takes a share outcome and, on the UI thread, passes it to the page's JavaScript
 * navtiveCallback with code "2" and the string "true" or "false".
 */
package com.dalmevel.sx.union.module.news_detail

internal class ShareResultCallback(
    private val activity: NewsDetailActivity
) : (Boolean) -> Unit {
    companion object {
        private fun notifyShareResult(thisActivity: NewsDetailActivity, it: Boolean) {
            thisActivity.agentWeb?.jsAccessEntrace?.quickCallJs(
                "navtiveCallback",
                "2", if (it) "true" else "false"
            )
        }
    }

    override fun invoke(
        it: Boolean,
    ) {
        // agentWeb is read when the posted block runs, not when invoke is called.
        activity.runOnUiThread {
            notifyShareResult(activity, it)
        }
    }
}
