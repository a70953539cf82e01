/*
 * Immutable pair of a string key and a string value.
 */
package com.custom.baselib.model

class MessageInfo(val key: String, val value: String)
