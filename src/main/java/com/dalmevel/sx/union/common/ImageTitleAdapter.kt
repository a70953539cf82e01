/*
 * Shows banner entries as an image with an optional caption. The banner library calls
 * onCreateHolder to inflate the banner_image_title layout into an ImageTitleHolder, which finds
 * its image and title views once. It then calls onBindView for each entry to fill those views from
 * that entry's title and cover.
 */
package com.dalmevel.sx.union.common

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.HomeModel.HomeBanner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.BannerUtils

class ImageTitleAdapter
/**
 * 构造方法
 *
 * @param list
 */(list: MutableList<HomeBanner>, private val showTitle: Boolean = true) :
    BannerAdapter<HomeBanner, ImageTitleAdapter.ImageTitleHolder>(list) {
    //重写绑定holder方法
    override fun onBindView(holder: ImageTitleHolder, data: HomeBanner, position: Int, size: Int) {
        // Holders are reused across positions, so both branches set the visibility explicitly.
        // GONE also frees the space the title would take.
        if (showTitle) {
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvTitle.text = data.title
        } else {
            holder.tvTitle.visibility = View.GONE
        }
        Phoenix.with(holder.imageView).load(data.cover)
    }

    //重写创建HOlder方法
    override fun onCreateHolder(parent: ViewGroup, itemType: Int): ImageTitleHolder {
        val inflate = BannerUtils.getView(parent, R.layout.banner_image_title)
        return ImageTitleHolder(inflate)
    }

    //自定义ViewHOlder，用于复用
    class ImageTitleHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val imageView: SimpleDraweeView
        val tvTitle: TextView

        /**
         * These lookups run once per holder, so binding a recycled holder repeats no view search.
         */
        init {
            imageView = itemView.findViewById(R.id.image)
            tvTitle = itemView.findViewById(R.id.title)
        }
    }
}
