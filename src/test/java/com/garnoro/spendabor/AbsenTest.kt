/*
 * Robolectric tests of clock-in: the camera button on MainActivity opens CameraActivity, which
 * takes a front-camera photo, reads the last known location, posts both to SchoolServer and hands
 * the photo back to the home WebView. setUp starts the server on first use, empties its recorded
 * requests and accepted clock-ins, and grants camera and fine location, so a test that needs a
 * refusal must deny permissions itself. locate plants a GPS fix, takePhoto answers as the camera
 * app, and waitFor pumps the main looper until the server's asynchronous answer has arrived.
 */
package com.garnoro.spendabor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button

import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.SchoolServer

@RunWith(RobolectricTestRunner::class)
class AbsenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SchoolServer.start()
        SchoolServer.requests.clear()
        SchoolServer.absen.clear()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun locate() {
        // The fix -6.2, 106.8 must reach the server as the latitude and longitude strings checked
        // in the first test.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    // Presses the camera button and answers as the camera app with a photo
    private fun takePhoto(camera: CameraActivity): Intent {
        camera.findViewById<Button>(R.id.btnOpenIntentCamera)!!.performClick()
        // No camera app runs, so the intent the activity started is read from the shadow and the
        // reply is matched to it.
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The bitmap goes back in the data extra, where ACTION_IMAGE_CAPTURE returns its thumbnail
        // when no output file is given.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", photo))
        return capture
    }

    private fun camera() = Robolectric.buildActivity(CameraActivity::class.java).setup().get()

    @Test
    fun clockInSendsPhotoAndHandsItToHomePage() {
        logIn()
        locate()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab_camera)!!.performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, started.component!!.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started).setup().get()

        val capture = takePhoto(camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        assertTrue(capture.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
        // CameraActivity finishes only after a successful answer, so this waits out the upload;
        // serverErrorKeepsCameraOpen shows it stays open on an error.
        waitFor { camera.isFinishing }
        val sent = SchoolServer.absen.single()
        assertEquals(listOf("198501012010011001", "3", "-6.2", "106.8"),
            listOf(sent["id_pegawai"], sent["id_sekolah"], sent["latitude"], sent["longitude"]))
        assertEquals("Absen berhasil: Siti Aminah", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val photo = shadowOf(camera).resultIntent.getStringExtra("base64_foto")!!
        assertEquals(sent["image"], photo)

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val web = main.findViewById<WebView>(R.id.webview_kasir)!!
        // The test expects the photo with its newlines removed and quoted, followed by id_pegawai
        // and id_sekolah, as the arguments of terimaBarcode.
        val js = "javascript:terimaBarcode(${JSONObject.quote(photo.replace("\n", ""))}, \"198501012010011001\", \"3\");"
        assertEquals(js, shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun developerOptionsOnlyWarn() {
        logIn()
        // With developer options on, the button must show a warning toast and start nothing,
        // without blocking the rest of the app.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab_camera)!!.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️"))
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun deniedLocationKeepsCameraClosed() {
        logIn()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab_camera)!!.performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(2, asked.requestedPermissions.size)
        shadowOf(main).nextStartedActivityForResult // the permission dialog
        // The results line up with requestedPermissions by index; with one of the two refused,
        // nothing may start.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun noPhotoOrNoLocationSendsNothing() {
        logIn()
        val camera = camera()
        camera.findViewById<Button>(R.id.btnOpenIntentCamera)!!.performClick()
        // A RESULT_OK reply without data stands for a missing photo; the photo taken next has no
        // planted location, so neither attempt may post anything.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        takePhoto(camera)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Gagal mendapatkan lokasi. Pastikan GPS HP Aktif!", ShadowToast.getTextOfLatestToast())
        assertTrue(SchoolServer.requests.isEmpty())
    }

    @Test
    fun serverErrorKeepsCameraOpen() {
        // The saved school 5 differs from the 3 used by the successful clock-in, and the server is
        // expected to refuse it.
        logIn(idSekolah = "5")
        locate()
        val camera = camera()
        takePhoto(camera)
        // The location notice is shown first, so the wait also skips it and checks the server's
        // message instead.
        waitFor { SchoolServer.requests.isNotEmpty() && ShadowToast.getTextOfLatestToast() != "Mendeteksi Lokasi..." }
        assertEquals("Pegawai tidak terdaftar di sekolah ini", ShadowToast.getTextOfLatestToast())
        assertFalse(camera.isFinishing)
    }
}
