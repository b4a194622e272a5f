/*
 * Signs a user in with an NIP and the device id, and keeps the result in the USER_DATA preferences
 * that the other screens read. onCreate first looks for a saved id_user; if one is present it goes
 * straight to MainActivity without inflating a layout. Otherwise the login button validates the
 * NIP, and loginProses posts it together with the device's ANDROID_ID through Volley. On a
 * "success" status, WebView cookies are wiped, the user fields are committed to preferences and
 * MainActivity replaces the task. Any other status, or a parse or network failure, only shows a
 * toast.
 */
package com.garnoro.spendabor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cek apakah user sudah login sebelumnya (Session Cache)
        val pref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // This is the same key BerandaFragment checks; when it finds it empty, it sends the user
        // back here.
        val savedId = pref.getString("id_user", "")

        if (!savedId.isNullOrEmpty()) {
            pindahKeMain()
            // The return skips setContentView, since this activity is finished right away.
            return
        }

        setContentView(R.layout.activity_login)

        val etNip = findViewById<EditText>(R.id.etNip)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            // Trimmed, so an NIP made only of spaces counts as empty.
            val nip = etNip.text.toString().trim()

            if (nip.isEmpty()) {
                // Shows an inline error on the field and sends no request.
                etNip.error = "NIP wajib diisi"
            } else {
                loginProses(nip)
            }
        }
    }

    private fun loginProses(nipInput: String) {
        // Ambil Device ID
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

        val url = "https://presensi.example/index.php/pegawai_absensi/api_login"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                Log.d("RESPON_SERVER", response)
                try {
                    val json = JSONObject(response)
                    // optString returns "" when status is absent, so a reply without a status
                    // counts as a failure instead of throwing.
                    if (json.optString("status") == "success") {
                        // getJSONObject throws when user is absent, and the catch turns that into
                        // the parse-error toast.
                        val user = json.getJSONObject("user")

                        val cookieManager = CookieManager.getInstance()
                        // Removes the WebView cookies of any earlier session before the new user
                        // is stored; flush writes that removal to storage.
                        cookieManager.removeAllCookies(null)
                        cookieManager.flush()

                        val pref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                        pref.edit().apply {
                            // Ambil kandidat ID dari server
                            val nipDariServer = user.optString("nip", "")
                            val idUserAngka = user.optString("id_user", "")
                            val idSekolah = user.optString("id_sekolah", "")

                            // Gunakan NIP jika ada, jika tidak gunakan ID angka.
                            val idUntukSession = if (nipDariServer.isNotEmpty()) nipDariServer else idUserAngka

                            // A non-empty nip wins over the numeric id. For example, nip "" with
                            // id_user "42" stores "42". So id_user may hold either form, and
                            // CameraActivity sends it as id_pegawai.
                            putString("id_user", idUntukSession)
                            putString("id_sekolah", idSekolah)
                            putString("nama_lengkap", user.optString("nama_lengkap", "User"))
                            putString("level", user.optString("level", "guru"))
                            // Written only when the response contains the field.
                            if (user.has("nama_sekolah")) putString("nama_sekolah", user.optString("nama_sekolah"))

                            // commit writes synchronously, so MainActivity and its fragments can
                            // read the ids as soon as they start.
                            commit() // Pakai commit agar data langsung tersimpan
                            Log.d("LOGIN_SUCCESS", "Data disimpan: ID=$idUntukSession, Sekolah=$idSekolah")
                        }

                        val nama = user.optString("nama_lengkap", "User")
                        Toast.makeText(this, "Selamat Datang, $nama!", Toast.LENGTH_LONG).show()
                        pindahKeMain()

                    } else {
                        // Shows the server's message when it sends one, otherwise the default
                        // text.
                        val msg = json.optString("message", "NIP atau Password salah")
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Log.e("ERROR_JSON", "Parsing error: ${e.message}")
                    Toast.makeText(this, "Gagal memproses respons server", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                // Catat pesan error dan status code
                Log.e("VOLLEY_ERROR", "Error: ${error.message}")
                // networkResponse is null when the server never replied, for example on a timeout,
                // so the status code is logged only for real HTTP errors.
                error.networkResponse?.let {
                    Log.e("VOLLEY_ERROR", "Status Code: ${it.statusCode}")
                }
                Toast.makeText(this, "Koneksi Gagal: Silakan coba lagi", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> {
                // Parameter login
                val params = HashMap<String, String>()
                params["nip"] = nipInput
                params["device_id"] = deviceId // Mengirim ID Unik HP
                return params
            }
        }

        // Created once per activity and reused across login attempts; onDestroy stops it.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    // Hentikan thread antrean Volley saat activity ditutup
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
    }

    private fun pindahKeMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes LoginActivity, so Back from MainActivity leaves the app
        // instead of returning here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
