package com.example.gyrostreamer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private lateinit var controller: ActivityController<MainActivity>

    @After fun tearDown() { controller.pause() }

    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { shadowOf(sm).addSensor(it) }

    private fun open(vararg sensorTypes: Int): List<Sensor> {
        val sensors = sensorTypes.map { sensor(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return sensors
    }

    private fun <T : View> view(id: Int) = controller.get().findViewById<T>(id)
    private val status get() = view<TextView>(R.id.tvStatus).text.toString()
    private val button get() = view<Button>(R.id.btnStart).text.toString()

    @Test fun opensWithStatusStartAndTheLastUrl() {
        app.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString("base", "http://pc:8080/api").commit()
        open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        assertEquals("Готово до старту", status)
        assertEquals("Start", button)
        assertEquals("http://pc:8080/api", view<EditText>(R.id.etBaseUrl).text.toString())
    }
}
