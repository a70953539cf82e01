package com.dalmevel.sx.union.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Counts steps with the step-counter sensor (steps since boot), or with the step detector (steps
 * since start) when there is no counter. type is the sensor type used.
 */
class StepCounter(context: Context, private val callback: StepCallback) : SensorEventListener {

    fun interface StepCallback {
        fun onStep(number: Int, type: Int)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private var detected = 0

    fun start() {
        detected = 0
        resume()
    }

    fun pause() {
        sensorManager.unregisterListener(this)
    }

    fun resume() {
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val type = event.sensor.type
        if (type == Sensor.TYPE_STEP_COUNTER) {
            callback.onStep(event.values[0].toInt(), type)
        } else {
            detected += event.values[0].toInt()
            callback.onStep(detected, type)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
