/*
 * Describes the generic type List of the given class at runtime: List is the raw type, the class
 * is the only type argument, and there is no owner.
 */
package com.dalmevel.sx.union.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ListParameterizedType(clz: Class<*>) : ParameterizedType {
    private val elementType: Class<*>

    init {
        elementType = clz
    }

    override fun getActualTypeArguments(): Array<Type> {
        return arrayOf(elementType)
    }

    override fun getRawType(): Type {
        // 返回 List.class
        return List::class.java
    }

    override fun getOwnerType(): Type? {
        // 对于顶级 ParameterizedType，通常返回 null
        return null
    }
}
