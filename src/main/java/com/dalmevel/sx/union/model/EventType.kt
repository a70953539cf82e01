/*
 * Carries an event code plus an optional payload and an integer subtype. Secondary constructors
 * set data, type or both, otherwise type stays 0 and data null.
 */
package com.dalmevel.sx.union.model

class EventType(var eventType:Int){

    var type = 0
    var data:Any? = null

    constructor(eventType: Int, data:Any?):this(eventType){
        this.data = data

    }

    constructor(eventType: Int, type:Int):this(eventType){
        this.type = type
    }

    constructor(eventType: Int, data:Any?, type:Int):this(eventType){
        this.data = data
        this.type = type
    }
}
