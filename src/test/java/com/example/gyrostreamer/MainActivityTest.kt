/*
 * Robolectric tests for MainActivity that check its orientation readout, the streaming of angles
 * to HTTP servers, and the Start/Stop cycle. Each test first calls open to register fake sensors
 * and start the activity. It then types a URL and clicks Start through start, and pushes sensor
 * samples through feed, turn or face. MockWebServer instances stand in for the API and web page,
 * and record each request so the tests can parse its JSON body or query. tearDown pauses the
 * activity and shuts down every server that the tests started.
 */
package com.example.gyrostreamer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Every server that server starts is kept here so that tearDown can shut it down, even when a
     * test fails partway.
     */
    private val servers = mutableListOf<MockWebServer>()
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Port 0 lets the OS pick a free port. The dispatcher answers every request with a default
     * empty MockResponse, whatever its path or method.
     */
    private fun server(port: Int = 0) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        start(port)
        servers += this
    }

    /**
     * controller is lateinit, so every test must call open before it ends. Pausing the activity
     * stops its sending before the servers go away.
     */
    @After fun tearDown() { controller.pause(); servers.forEach { it.shutdown() } }

    private fun open(vararg sensorTypes: Int): List<Sensor> {
        // The sensors are added to the shadow SensorManager before setup(), so they already exist
        // when the activity goes through create and resume. They are returned in argument order so
        // that tests can destructure them.
        val sensors = sensorTypes.map { SensorBuilder.newBuilder().setType(it).build().also { shadowOf(sm).addSensor(it) } }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return sensors
    }

    private fun <T : View> view(id: Int) = controller.get().findViewById<T>(id)
    private val status get() = view<TextView>(R.id.tvStatus).text.toString()
    private val button get() = view<Button>(R.id.btnStart).text.toString()

    private fun start(url: String) {
        view<EditText>(R.id.etBaseUrl).setText(url)
        view<Button>(R.id.btnStart).performClick()
    }

    /**
     * Delivers one event with these raw values to the listeners registered for this sensor.
     */
    private fun feed(sensor: Sensor, vararg values: Float) =
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    /** A game rotation sample: the phone flat, turned [deg] about z; the yaw read is 360 - deg. */
    private fun turn(sensor: Sensor, deg: Double) {
        // This is the unit quaternion for a turn about z, so x = y = 0. For 90° the half angle is
        // 45°, which gives z = w ≈ 0.7071.
        val half = Math.toRadians(deg) / 2
        feed(sensor, 0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())
    }

    private fun json(request: RecordedRequest) = JSONObject(request.body.readUtf8())

    /**
     * All angle checks allow 0.5° of slack, which covers smoothing that has not fully settled and
     * float rounding.
     */
    private fun assertNear(expected: Double, actual: Double) = assertEquals(expected, actual, 0.5)

    @Test fun opensWithStatusStartAndTheLastUrl() {
        // commit() writes synchronously, so the saved URL is already in prefs when the activity
        // starts in open.
        app.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString("base", "http://pc:8080/api").commit()
        open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        assertEquals("Готово до старту", status)
        assertEquals("Start", button)
        assertEquals("http://pc:8080/api", view<EditText>(R.id.etBaseUrl).text.toString())
    }

    @Test fun liveReadoutPrefersTheGameRotationVector() {
        val (grv, rv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR)
        // While a game rotation vector sensor exists, a rotation vector sample leaves the status
        // unchanged.
        feed(rv, 0f, 0f, 0f, 1f)
        assertEquals("Готово до старту", status)
        turn(grv, 90.0)
        assertEquals("yaw=270.0°, pitch=0.0°", status)
        // This is a quaternion for 30° about x, with a half angle of 15°, so only pitch changes.
        feed(grv, Math.sin(Math.toRadians(15.0)).toFloat(), 0f, 0f, Math.cos(Math.toRadians(15.0)).toFloat())
        assertEquals("top raised by 30°", "yaw=0.0°, pitch=30.0°", status)
    }

    @Test fun liveReadoutUsesTheRotationVectorWithoutTheGameOne() {
        val (rv) = open(Sensor.TYPE_ROTATION_VECTOR)
        assertEquals("Готово до старту", status)
        turn(rv, 90.0)
        assertEquals("yaw=270.0°, pitch=0.0°", status)
    }

    @Test fun liveReadoutFallsBackToAccelerometerAndMagnetometer() {
        val (acc, mag) = open(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        // With only an accelerometer and a magnetometer, the status is marked "(fallback)". One
        // accelerometer sample alone does not yet produce a reading.
        assertEquals("Готово до старту (fallback)", status)
        feed(acc, 0f, 0f, 9.81f)
        assertEquals("Готово до старту (fallback)", status)
        face(mag, 0.0) // flat, facing north
        assertEquals("yaw=0.0°, pitch=0.0°", status)
        // the fallback's own EMA (0.25) moves a quarter of the way, the short way round north
        face(mag, 350.0)
        // From 0 toward 350 the short way is −10°, and a quarter of that is −2.5°, which gives
        // 357.5.
        assertEquals("yaw=357.5°, pitch=0.0°", status)
        val api = server()
        start(api.url("/").toString())
        // a move of the EMA under its 0.3° dead band keeps the output
        face(mag, 358.5)
        assertEquals("yaw=357.5°, pitch=0.0°", status)
        assertNear(357.5, json(api.takeRequest(10, SECONDS)!!).getDouble("azimuth"))
        // The gravity vector (0, g/2, g·√3/2) is tilted 30°. The fallback EMA moves a quarter of
        // the way, so pitch reads 7.5°.
        feed(acc, 0f, 9.81f / 2, 9.81f * sqrt(3f) / 2) // top raised by 30°
        assertTrue(status, status.endsWith(", pitch=7.5°"))
    }

    /** A magnetometer sample with the phone flat, its top turned [yaw] degrees east of north. */
    private fun face(mag: Sensor, yaw: Double) = Math.toRadians(yaw).let {
        // The 20 µT horizontal component turns the opposite way to the phone, and the −40 µT
        // vertical component stays fixed because the phone is flat. For yaw 0, y = 20 points along
        // the top.
        feed(mag, (-20 * Math.sin(it)).toFloat(), (20 * Math.cos(it)).toFloat(), -40f)
    }

    @Test fun streamsSmoothedAnglesToAnApi() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val api = server()
        val url = api.url("/api/orientation").toString()
        // This sample comes before Start, so it must not produce a request. The null check below
        // confirms that.
        turn(grv, 45.0)
        start(url)
        assertEquals("Stop", button)
        assertEquals("Streaming(API) → $url", status)
        // Start saves the URL under the same "cfg"/"base" key that the activity reads when it
        // opens.
        assertEquals(url, app.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("base", null))
        assertNull("nothing before the first sample after Start", api.takeRequest(300, MILLISECONDS))
        turn(grv, 90.0)
        val request = api.takeRequest(10, SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/api/orientation", request.path)
        val body = json(request)
        assertNear(270.0, body.getDouble("azimuth"))
        assertNear(0.0, body.getDouble("pitch"))
    }

    @Test fun streamsToAWebPageAndItsPort5000Api() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val page = server()
        // The second server must bind fixed port 5000, because an HTML URL also posts to
        // /orientation on that port.
        val api = server(5000)
        // An upper-case .HTML path is still streamed in HTML mode.
        val url = "http://localhost:${page.port}/view/Scene.HTML"
        start(url)
        assertEquals("Streaming(HTML) → $url", status)
        turn(grv, 90.0)
        val get = page.takeRequest(10, SECONDS)!!
        assertEquals("GET", get.method)
        val query = get.requestUrl!!
        assertEquals("/view/Scene.HTML", query.encodedPath)
        // The angles are sent in the query in exactly this order.
        assertEquals(listOf("azimuth", "yaw", "pitch", "elevation", "pt", "t"), query.queryParameterNames.toList())
        assertNear(270.0, query.queryParameter("yaw")!!.toDouble())
        val post = api.takeRequest(10, SECONDS)!!
        assertEquals("POST /orientation", "${post.method} ${post.path}")
        assertNear(270.0, json(post).getDouble("azimuth"))
    }

    @Test fun aWebPageUrlWithAQueryGetsTheAnglesJoinedByAmpersand() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val page = server()
        // The URL already has a query, so the angles are appended with & and the file parameter
        // stays intact.
        start("http://localhost:${page.port}/p?file=scene.html")
        turn(grv, 0.0)
        val query = page.takeRequest(10, SECONDS)!!.requestUrl!!
        assertEquals("scene.html", query.queryParameter("file"))
        assertEquals("0.0", query.queryParameter("azimuth"))
    }

    @Test fun emptyUrlStartsNothing() {
        open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        start("   ")
        assertEquals("Введіть URL", status)
        assertEquals("Start", button)
        // A blank URL saves nothing to prefs.
        assertNull(app.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("base", null))
    }

    @Test fun stopAndLeavingStopSendingAndStartWorksAgain() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val api = server()
        start(api.url("/").toString())
        turn(grv, 10.0)
        assertNotNull(api.takeRequest(10, SECONDS))
        view<Button>(R.id.btnStart).performClick()
        assertEquals("Idle", status)
        assertEquals("Start", button)
        // Stop also unregisters the activity as a sensor listener.
        assertFalse(shadowOf(sm).hasListener(controller.get()))
        assertTrue("sending stopped", drained(api))
        start(api.url("/").toString())
        assertEquals("Stop", button)
        turn(grv, 20.0)
        // The first request after the restart must read 340 within 0.5°, so the smoothed 350 from
        // before Stop must not pull it back.
        assertNear(340.0, json(api.takeRequest(10, SECONDS)!!).getDouble("azimuth"))
        controller.pause()
        assertEquals("Idle", status)
        assertEquals("Start", button)
        assertTrue("sending stopped on leaving", drained(api))
    }

    /** True once no request comes for a while; a running 20 ms stream never leaves such a gap. */
    private fun drained(server: MockWebServer): Boolean {
        // Requests already queued are consumed first. The method gives up after 20 polls of 500 ms
        // (10 s) with traffic that never stopped.
        repeat(20) { if (server.takeRequest(500, MILLISECONDS) == null) return true }
        return false
    }

    @Test fun yawIsSmoothedTheShortWayRoundNorth() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val api = server()
        start(api.url("/").toString())
        turn(grv, 10.0)   // yaw 350
        turn(grv, -10.0)  // yaw 10
        var azimuth: Double
        // Requests still at 350 are skipped. The first value that moves is checked.
        do azimuth = json(api.takeRequest(10, SECONDS)!!).getDouble("azimuth") while (Math.abs(azimuth - 350) < 0.5)
        // 357 is 7° of the 20° short way from 350 to 10. Going the long way round, the value would
        // fall below 350.
        assertNear(357.0, azimuth)
    }

    @Test fun aServerThatIsDownDoesNotStopTheTicks() {
        val (grv) = open(Sensor.TYPE_GAME_ROTATION_VECTOR)
        // Starting and then shutting down a server frees a port that nothing is listening on, so
        // the first ticks are refused.
        val port = server().run { shutdown(); port }
        start("http://localhost:$port/api")
        turn(grv, 0.0)
        Thread.sleep(200) // ticks refused meanwhile
        // A server started later on the same port still gets a request, so the failed ticks did
        // not end the stream.
        assertNotNull(server(port).takeRequest(10, SECONDS))
    }
}
