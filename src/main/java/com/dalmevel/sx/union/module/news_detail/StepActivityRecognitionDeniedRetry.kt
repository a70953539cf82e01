/*
 * A retry denial ends in the same showActivityRecognitionDenied as a first.
 */
package com.dalmevel.sx.union.module.news_detail

fun NewsDetailActivity.StepActivityRecognitionDeniedRetry() =
    showActivityRecognitionDenied()
