/*
 * Reads the phone's orientation, turns it into a yaw angle of 0..360° and a pitch angle of
 * −90..90°, smooths both, and streams them over HTTP about 50 times a second. Sensor events arrive
 * in onSensorChanged, which writes yawSm, pitchSm and inited. sendTick runs on a one-thread
 * scheduler and reads those fields. A game rotation vector is used when the device has one,
 * otherwise a rotation vector, otherwise accelerometer plus magnetometer fusion. The Start button
 * toggles startStreaming and stopStreaming. onPause stops streaming and unregisters all sensors,
 * so streaming resumes only after another press of Start.
 */
package com.example.gyrostreamer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URI
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min

class MainActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var sm: SensorManager
    private var rvSensor: Sensor? = null   // ROTATION_VECTOR або GAME_ROTATION_VECTOR
    /**
     * Set once in selectSensorsAndRegister; it decides which branch onSensorChanged takes and
     * which sensors startStreaming registers again.
     */
    private var useFusionFallback = false

    // Акселерометр + магнітометр (fallback)
    private val acc = FloatArray(3)
    private val mag = FloatArray(3)
    /**
     * Rotation and inclination matrices that getRotationMatrix fills from acc and mag.
     */
    private val Rm = FloatArray(9)
    private val Im = FloatArray(9)
    private val ori = FloatArray(3) // [azimuth, pitch, roll] в радіанах
    /**
     * Both flags must be true before the first fusion, because getRotationMatrix needs one reading
     * from each sensor.
     */
    private var haveAcc = false
    private var haveMag = false

    // Розгладання (степені)
    private var yawDeg = 0.0
    private var pitchDeg = 0.0
    /**
     * Stays false until the first reading after startStreaming, so sendTick sends nothing until
     * yawSm and pitchSm have been seeded.
     */
    @Volatile private var inited = false

    // EMA (0..1). Більше = швидша реакція, менша тривалість
    @Volatile private var yawSm = 0.0
    @Volatile private var pitchSm = 0.0
    private val ALPHA = 0.35
    private val EPS = 0.1 // степені — щоб уникати «дрожання»

    // Плавність виводу (анти-дремблінг кутів)
    private val EMA_A = 0.25
    private val DB_ANGLE_DEG = 0.3
    /**
     * Unwrapped azimuth that may go past 360 or below 0, so the EMA never averages across the
     * 0/360 seam.
     */
    private var azPrev = 0.0
    private var azEma = 0.0
    private var pitchEma = 0.0
    /**
     * Deadband outputs that change only when the EMA moves more than DB_ANGLE_DEG away from them.
     */
    private var azOut = 0.0
    private var pitchOut = 0.0

    /**
     * Written only by emitAngles; the fallback path shows it in the status line.
     */
    @Volatile private var azDegCur = 0.0     // 0..360
    @Volatile private var pitchDegCur = 0.0  // -90..90

    // UI
    private lateinit var etBaseUrl: EditText
    private lateinit var btnStart: Button
    private lateinit var tvStatus: TextView

    // Надсилання
    private val client = OkHttpClient()
    private var scheduler: ScheduledThreadPoolExecutor? = null
    private val SEND_PERIOD_MS = 20L // 50 Hz
    /**
     * Read by sendTick on the scheduler thread.
     */
    private var baseUrl: String = ""
    private var useHtmlMode = false   // якщо введено .html

    /**
     * Rotation matrix filled by getRotationMatrixFromVector.
     */
    private val r = FloatArray(9)
    private val m = FloatArray(9)
    private val rv = FloatArray(5) // [x,y,z, w(scalar), accuracy]
    private val orient = FloatArray(3) // azimuth(yaw), pitch, roll

    private val JSON = "application/json; charset=utf-8".toMediaType()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        etBaseUrl = findViewById(R.id.etBaseUrl)
        btnStart = findViewById(R.id.btnStart)
        tvStatus = findViewById(R.id.tvStatus)

        // Registering here, before Start, lets the status line show angles while idle.
        selectSensorsAndRegister()

        if (useFusionFallback) {
            btnStart.isEnabled = true
            tvStatus.text = "Готово до старту (fallback)"
        } else {
            btnStart.isEnabled = true
            tvStatus.text = "Готово до старту"
        }

        val prefs = getSharedPreferences("cfg", MODE_PRIVATE)
        etBaseUrl.setText(prefs.getString("base", ""))

        btnStart.setOnClickListener {
            // A null scheduler means idle, so the same button starts and stops.
            if (scheduler == null) startStreaming() else stopStreaming()
        }
    }

    private fun selectSensorsAndRegister() {
        // Пробуємо GAME_ROTATION_VECTOR поруч з ROTATION_VECTOR.
        // GAME — без абсолютного 0° на півночі, менше «стрибків» у yaw.
        val grv = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        if (grv == null && rv == null) {
            // Fallback: фузія акселерометра + магнітометра
            useFusionFallback = true
            rvSensor = null
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)
        } else {
            useFusionFallback = false
            rvSensor = grv ?: rv   // GAME переважає, якщо є
            sm.registerListener(this, rvSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the sensors too, so angles stop updating until Start is pressed again.
        stopStreaming()
    }

    private fun startStreaming() {
        baseUrl = etBaseUrl.text.toString().trim()
        if (baseUrl.isEmpty()) {
            tvStatus.text = "Введіть URL"
            return
        }
        getSharedPreferences("cfg", MODE_PRIVATE)
            .edit().putString("base", baseUrl).apply()

        // A case-insensitive ".html" ending picks HTML mode: each tick sends a GET request and
        // also a POST to port 5000.
        useHtmlMode = baseUrl.lowercase(Locale.ROOT).endsWith(".html")

        // Перереєстровуємо потік датчиків під обраний режим
        if (useFusionFallback) {
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)
        } else {
            rvSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        }

        // Forces the next reading to seed the smoothed values instead of easing from stale ones.
        inited = false
        // With one thread, a slow request delays later ticks and they never overlap; the initial
        // delay of 0 runs the first tick at once.
        scheduler = ScheduledThreadPoolExecutor(1).apply {
            scheduleAtFixedRate({ sendTick() }, 0, SEND_PERIOD_MS, TimeUnit.MILLISECONDS)
        }
        btnStart.text = "Stop"
        tvStatus.text = "Streaming(${if (useHtmlMode) "HTML" else "API"}) → $baseUrl"
    }

    private fun stopStreaming() {
        // Removes every sensor registration for this listener, whichever mode is active.
        sm.unregisterListener(this)
        scheduler?.shutdownNow(); scheduler = null
        btnStart.text = "Start"
        tvStatus.text = "Idle"
    }

    /**
     * Values written here are read by sendTick on another thread, which is why yawSm, pitchSm and
     * inited are volatile.
     */
    override fun onSensorChanged(e: SensorEvent) {
        if (useFusionFallback) {
            // --- FALLBACK: ACCEL + MAG ---
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    System.arraycopy(e.values, 0, acc, 0, 3); haveAcc = true
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    System.arraycopy(e.values, 0, mag, 0, 3); haveMag = true
                }
                else -> return
            }
            if (haveAcc && haveMag &&
                SensorManager.getRotationMatrix(Rm, Im, acc, mag)) {

                SensorManager.getOrientation(Rm, ori)
                var azDeg = Math.toDegrees(ori[0].toDouble())
                // The sign of getOrientation's pitch is flipped before clamping, so the pitch that
                // is sent is the negated value.
                var pDeg = -Math.toDegrees(ori[1].toDouble())
                if (azDeg < 0) azDeg += 360.0
                pDeg = pDeg.coerceIn(-90.0, 90.0)

                // wrapDeg turns the raw jump into the shortest step. From 359 with a reading of 1,
                // the step is wrapDeg(−358) = 2, so azPrev becomes 361.
                azPrev += wrapDeg(azDeg - azPrev)
                azEma     = ema(azEma,     azPrev,  EMA_A)
                pitchEma  = ema(pitchEma,  pDeg, EMA_A)

                // With azOut at 100, an azEma of 100.2 leaves it unchanged, while 100.4 moves it
                // to 100.4.
                if (abs(azEma - azOut) > DB_ANGLE_DEG) azOut = azEma
                if (abs(pitchEma - pitchOut) > DB_ANGLE_DEG) pitchOut = pitchEma

                // The next unwrap then measures from the held output instead of the raw reading.
                azPrev = azOut
                emitAngles(azPrev, pitchOut)

                yawDeg = azOut; pitchDeg = pitchOut
                // Seeding on the first reading keeps the EMA from sweeping from 0 to the real
                // angle.
                if (!inited) { yawSm = yawDeg; pitchSm = pitchDeg; inited = true }

                // невелике головне згладжування
                yawSm += ALPHA * (yawDeg - yawSm)
                pitchSm += ALPHA * (pitchDeg - pitchSm)

                // Within 0.1° the smoothed value snaps to the target, so it stops creeping by tiny
                // steps.
                if (abs(yawDeg - yawSm) < EPS) yawSm = yawDeg
                if (abs(pitchDeg - pitchSm) < EPS) pitchSm = pitchDeg

                // The status shows the unsmoothed angles (yaw as emitAngles maps it into 0..360),
                // while sendTick sends the smoothed ones.
                tvStatus.text = String.format(Locale.US, "yaw=%.1f°, pitch=%.1f°", azDegCur, pitchDeg)
            }
        } else {
            // --- ОСНОВНИЙ ШЛЯХ: ROTATION_VECTOR / GAME_ROTATION_VECTOR ---
            if (e.sensor.type == Sensor.TYPE_ROTATION_VECTOR ||
                e.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {

                // формуємо довжину rv: 3 або 5 (x,y,z[,w,acc])
                val lenRv = min(e.values.size, 5)
                // At most five values are copied because rv holds five.
                System.arraycopy(e.values, 0, rv, 0, lenRv)

                SensorManager.getRotationMatrixFromVector(r, rv)
                SensorManager.getOrientation(r, orient)

                var yDeg = Math.toDegrees(orient[0].toDouble())         // yaw
                var pDeg = -Math.toDegrees(orient[1].toDouble())        // pitch
                // A yaw of −30 from getOrientation becomes 330.
                if (yDeg < 0) yDeg += 360.0
                if (pDeg < -90) pDeg = -90.0
                if (pDeg > 90) pDeg = 90.0

                emitAngles(yDeg, pDeg)  // тут наповнює azDegCur/pitchDegCur

                yawDeg = yDeg
                pitchDeg = pDeg

                if (!inited) {
                    yawSm = yawDeg
                    pitchSm = pitchDeg
                    inited = true
                }

                // EMA сгладжування для yaw (з переносом 0/360)
                val dYaw = wrapDeg(yawDeg - yawSm)
                // yawSm is not wrapped back afterwards. From 359.7 with a reading of 1 it becomes
                // about 360.16; sendTick maps the sent yaw back into 0..360.
                yawSm += ALPHA * dYaw
                // pitch — лінійне EMA
                pitchSm += ALPHA * (pitchDeg - pitchSm)

                // анти-дрожання
                if (abs(dYaw) < EPS) yawSm = yawDeg
                // The same snap as for yaw, so pitchSm settles exactly on a steady reading.
                if (abs(pitchDeg - pitchSm) < EPS) pitchSm = pitchDeg

                // The status shows the raw angles, not the smoothed ones that are sent.
                tvStatus.text = String.format(Locale.US, "yaw=%.1f°, pitch=%.1f°", yawDeg, pitchDeg)
            }
        }
    }

    private fun sendTick() {
        // Nothing is sent before the first sensor reading or while the URL is empty.
        if (!inited || baseUrl.isEmpty()) return
        // приводимо азимут до [0..360), як у emitAngles
        val yaw = ((yawSm % 360.0) + 360.0) % 360.0
        try {
            // 1) GET-режим
            if (useHtmlMode) {
                val ts = System.currentTimeMillis()

                // Uses "&" when the URL already has a query, so the parameters are appended to it
                // and do not start a second query.
                val sep = if (baseUrl.contains("?")) "&" else "?"

                // шлемо азимут у кількох назвах + пітч у кількох назвах
                val url = buildString {
                    append(baseUrl)
                    append(sep).append("azimuth=").append(yaw)
                    append("&yaw=").append(yaw)
                    append("&pitch=").append(pitchSm)
                    append("&elevation=").append(pitchSm)
                    append("&pt=").append(pitchSm)
                    append("&t=").append(ts)
                }

                // The response is closed without being read, because only the request matters.
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { /* ignore */ }
            }

            // Якщо baseUrl — .html → веб-сервер на :5000/orientation
            if (useHtmlMode) {
                // In HTML mode the same tick also posts JSON; this step is skipped when no host
                // can be parsed from the URL.
                val apiUrl = toApiUrlFromHtml(baseUrl)
                if (apiUrl != null) {
                    val payload = JSONObject()
                        .put("azimuth", yaw)      // передаємо іменно азимут
                        .put("pitch", pitchSm)
                        .toString()
                    val body = payload.toRequestBody(JSON)
                    client.newCall(Request.Builder().url(apiUrl).post(body).build())
                        .execute().close()
                }
            } else {
                // In API mode the JSON body is posted to the entered URL as it is.
                val payload = JSONObject()
                    .put("azimuth", yaw)          // пишемо як azimuth
                    .put("pitch", pitchSm)
                    .toString()

                val body = payload.toRequestBody(JSON)
                client.newCall(Request.Builder().url(baseUrl).post(body).build())
                    .execute().use { /* ignore */ }
            }
        } catch (_: Exception) {
            // доволі, щоб таймер не впав
        }
    }

    // --- Допоміжне ---
    private fun ema(prev: Double, x: Double, a: Double) = prev + a * (x - prev)

    /**
     * Maps any difference into the range −180..180, including −180. For example, 358 becomes −2
     * and −358 becomes 2, so yaw smoothing follows the short way round.
     */
    private fun wrapDeg(x: Double): Double {
        var d = x
        while (d >= 180.0) d -= 360.0
        while (d < -180.0) d += 360.0
        return d
    }

    /**
     * Normalises the azimuth with a double modulo so negatives wrap too: −5 gives 355, and 725
     * gives 5.
     */
    private fun emitAngles(azDeg: Double, pitchDeg: Double) {
        // приводимо азимут до [0..360)
        val az = ((azDeg % 360.0) + 360.0) % 360.0
        // пітч обмежуємо [-90..90]
        val p = pitchDeg.coerceIn(-90.0, 90.0)

        azDegCur = az
        pitchDegCur = p
    }

    private fun toApiUrlFromHtml(htmlUrl: String): String? = try {
        val u = URI(htmlUrl)
        val host = u.host ?: return null
        val scheme = u.scheme ?: "http"
        "$scheme://$host:5000/orientation"   // порт вебсервера
    } catch (_: Exception) { null }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // do nothing
    }
}
