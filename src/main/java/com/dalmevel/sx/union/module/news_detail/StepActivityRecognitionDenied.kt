package com.dalmevel.sx.union.module.news_detail

/**
 * A first denial and a retry denial both go to showActivityRecognitionDenied.
 */
fun NewsDetailActivity.StepActivityRecognitionDenied() =
    showActivityRecognitionDenied()
