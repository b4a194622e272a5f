/*
 * Takes a selfie with the device camera app, adds the last known location and posts both, with the
 * stored user ids, to an attendance endpoint. A button click checks camera and fine-location
 * permission, and the capture intent starts only when both are granted. onActivityResult passes
 * the returned thumbnail to getCurrentLocationAndSend, which reads the fused provider's last
 * location and hands the coordinates to sendToServer. sendToServer JPEG-compresses and
 * Base64-encodes the image and queues a Volley POST. On a "success" status the Base64 photo is
 * returned as this activity's result and the activity finishes.
 */
package com.garnoro.spendabor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.LocationServices

import java.io.ByteArrayOutputStream

import org.json.JSONObject

class CameraActivity : AppCompatActivity() {

    /**
     * Matched in onActivityResult to tell the capture result apart from other results.
     */
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Created on the first send and reused afterwards; it stays null if nothing was sent, so the
     * stop call in onDestroy is then skipped.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        val btnAbsen = findViewById<Button>(R.id.btnOpenIntentCamera)
        btnAbsen.setOnClickListener {
            checkPermissionsAndOpenKamera()
        }
    }

    private fun checkPermissionsAndOpenKamera() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val allGranted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        if (allGranted) {
            bukaKameraBawaan()
        } else {
            // No permission result is handled in this class, so after granting the user must tap
            // the button again to open the camera.
            ActivityCompat.requestPermissions(this, permissions, 100)
        }
    }

    private fun bukaKameraBawaan() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Minta aplikasi kamera memakai kamera depan (kamera selfie)
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        // These are unofficial extras, so whether the front camera opens depends on the camera app
        // that handles the intent.
        takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
        takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)

        try {
            // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail bitmap in the
            // result extras under "data".
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: Exception) {
            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // capture intent; it is caught here.
            Toast.makeText(this, "Aplikasi Kamera tidak ditemukan", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and results for other request codes are ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            // Ambil thumbnail bitmap dari intent
            val imageBitmap = data?.extras?.get("data") as? Bitmap ?: return

            // Langsung ambil lokasi dan kirim ke server
            getCurrentLocationAndSend(imageBitmap)
        }
    }

    private fun getCurrentLocationAndSend(bitmap: Bitmap) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Checked again because permission can be revoked between the request and the photo
        // result; without this explicit check the lastLocation call would not compile cleanly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Izin lokasi diperlukan", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "Mendeteksi Lokasi...", Toast.LENGTH_SHORT).show()

        // lastLocation returns a cached fix and can give null when none exists; no fresh fix is
        // requested.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                sendToServer(bitmap, location.latitude, location.longitude)
            } else {
                Toast.makeText(this, "Gagal mendapatkan lokasi. Pastikan GPS HP Aktif!", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun sendToServer(bitmap: Bitmap, lat: Double, lon: Double) {
        // Kompresi gambar ke JPEG
        val baos = ByteArrayOutputStream()
        // Quality 70 out of 100 trades detail for size. Base64.DEFAULT inserts line breaks every
        // 76 characters, which BerandaFragment strips before passing the image to JavaScript.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
        val imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        val url = "https://presensi.example/index.php/pegawai_absensi/api_submit_absen_wajah"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // getString throws when status or message is missing; the catch below then
                    // shows the parse-error toast.
                    val status = json.getString("status")
                    val message = json.getString("message")

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()

                    // Jika sukses, kembalikan foto ke MainActivity dan tutup activity kamera
                    if (status == "success") {
                        // The photo goes back under the key base64_foto. On any other status the
                        // activity stays open so the user can try again.
                        setResult(Activity.RESULT_OK, Intent().putExtra("base64_foto", imageBase64))
                        finish()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal membaca respon server", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // Reached for timeouts, lost connections and HTTP error statuses alike.
                Toast.makeText(this, "Koneksi Bermasalah. Cek kuota/internet!", Toast.LENGTH_SHORT).show()
            }) {

            // Volley calls getParams while building the body, so the preferences are read at send
            // time and sent form-URL-encoded.
            override fun getParams(): Map<String, String> {
                // Ambil data User
                val pref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                // A missing value is sent as "0" rather than being left out.
                val idUser = pref.getString("id_user", "0") ?: "0" // Bisa berisi angka ID atau NIP
                val idSekolah = pref.getString("id_sekolah", "0") ?: "0"

                return mapOf(
                    "id_pegawai" to idUser,
                    "id_sekolah" to idSekolah,
                    "latitude" to lat.toString(),
                    "longitude" to lon.toString(),
                    "image" to imageBase64
                )
            }
        }

        // Keeps one queue for the activity's lifetime instead of starting new threads for each
        // submission.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    // Hentikan thread antrean Volley saat activity ditutup
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
    }
}
