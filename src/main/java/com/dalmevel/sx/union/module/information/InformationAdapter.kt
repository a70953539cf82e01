/*
 * Registers five item providers over one shared list. getItemType reports each item's showType,
 * and the base adapter matches it to the provider with the equal itemViewType, so showType picks
 * each row's layout and binding.
 */
package com.dalmevel.sx.union.module.information

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.dalmevel.sx.union.model.InformationModel

class InformationAdapter(dataList: MutableList<InformationModel>) :
    BaseProviderMultiAdapter<InformationModel>(dataList) {
    init {
        addItemProvider(InformationTemplate01Provider())
        addItemProvider(InformationTemplate02Provider())
        addItemProvider(InformationTemplate03Provider())
        addItemProvider(InformationTemplate04Provider())
        addItemProvider(InformationTemplate05Provider())
    }

    override fun getItemType(data: List<InformationModel>, position: Int): Int {
        return data[position].showType
    }
}
