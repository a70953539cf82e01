/*
 * Checks passwords and phone numbers against regular expressions; both checks go through matches,
 * which needs the pattern to match the whole input.
 */
package com.custom.baselib.codec

import java.util.regex.Pattern

object ValidateUtils {
    /* 密码格式校验：以数字、字母或特殊符号 !@#$%^&*,\. 组成的前缀开头，
       其后为 8 到 16 个任意字符。 */
    fun isValidPassword(input: CharSequence): Boolean {
        val pattern =
            "^(([0-9]+|[a-z]+|[A-Z]+)|([0-9]+|[a-z]+|[!@#$%^&*,\\\\.]+)|([0-9]+|[A-Z]+|[!@#$%^&*,\\\\.]+)|([a-z]+|[A-Z]+|[!@#$%^&*,\\\\.]+)).{8,16}$"
        return matches(pattern, input)
    }

    /* 校验电话号码为11位，以1开头，第二位随意 */
    fun isValidPhone(input: CharSequence): Boolean {
        val PHONE_PATTERN = "^[1]\\d{10}$"
        return matches(PHONE_PATTERN, input)
    }

    private fun matches(pattern: String, input: CharSequence): Boolean {
        // Empty input is rejected before the regex runs, and Pattern.matches compiles the pattern
        // again on every call.
        return input.isNotEmpty() && Pattern.matches(pattern, input)
    }
}
