/*
 * Describes a named column with an optional id and either a resource number or a resource name.
 * Each secondary constructor calls the primary, whose init block stores the name before the
 * constructor body sets the rest.
 */
package com.dalmevel.sx.union.model

class ColumnModel(name: String) {

    constructor(name: String, imgRes:Int) : this(name) {
        this.imgRes = imgRes
    }

    constructor(id:Int, name: String) : this(name) {
        this.id = id
    }

    constructor(id:Int, name: String, imgRes: Int):this(name){
        this.id = id
        this.imgRes = imgRes

    }

    constructor(id: Int, name: String, imgResName: String):this(name){
        this.id = id
        this.imgResName = imgResName
    }
    var name:String = ""
    /**
     * Stays -1 unless a constructor taking imgRes sets it.
     */
    var imgRes = -1
    var imgResName = ""
    var id:Int = 0

    /**
     * Runs after the property initializers above it, so the given name replaces the empty default.
     */
    init {
        this.name = name
    }
}
