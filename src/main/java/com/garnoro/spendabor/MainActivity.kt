/*
 * Hosts the app's bottom-navigation shell: a native home fragment, web pages for the other tabs,
 * and a floating camera button shown only on the home tab. The user and school IDs read from
 * shared preferences in onCreate go into every tab URL and travel with each photo. The camera path
 * runs from the button through device-setting checks and runtime permission requests to
 * CameraActivity. That activity's base64 photo result is then handed to a freshly loaded
 * BerandaFragment after a short delay.
 */
package com.garnoro.spendabor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the navigation listener and sendDataToFragment change its visibility,
     * so they rely on onCreate having run first.
     */
    private lateinit var fabCamera: FloatingActionButton
    /**
     * Stays empty if the preference key was never stored, and is then sent as an empty query value
     * and passed on empty with each photo.
     */
    private var idUser: String = ""
    private var idSekolah: String = ""

    // Pendaftaran hasil dari CameraActivity
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a non-empty string under "base64_foto" from a RESULT_OK result is forwarded;
            // cancelled or empty results are dropped without any message.
            val base64Image = result.data?.getStringExtra("base64_foto")
            if (!base64Image.isNullOrEmpty()) {
                Log.d("ABSEN_DEBUG", "Foto diterima dari CameraActivity")
                sendDataToFragment(base64Image)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Ambil data user dari SharedPreferences
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The elvis operator covers the nullable return of getString, so both fields are never
        // null.
        idUser = sharedPref.getString("id_user", "") ?: ""
        idSekolah = sharedPref.getString("id_sekolah", "") ?: ""
        
        Log.d("BRIDGE_CHECK", "ID User loaded: $idUser, ID Sekolah: $idSekolah")

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        fabCamera = findViewById(R.id.fab_camera)

        // On recreation the fragment manager restores the previous fragment, so loading here only
        // on first creation avoids replacing it.
        if (savedInstanceState == null) {
            loadFragment(BerandaFragment())
        }

        // LOGIC KEAMANAN ABSEN: Mencegah Fake GPS/Developer Mode
        fabCamera.setOnClickListener {
            // Developer options are checked first, so when both conditions hold only the
            // developer-mode message appears.
            if (isDeveloperModeEnabled()) {
                Toast.makeText(this, "⚠️ Opsi Pengembang Aktif! Matikan di Pengaturan HP untuk melakukan absen.", Toast.LENGTH_LONG).show()
            } else if (isMockLocationEnabled()) {
                Toast.makeText(this, "⚠️ Terdeteksi Lokasi Palsu! Silakan hapus aplikasi Fake GPS.", Toast.LENGTH_LONG).show()
            } else {
                checkPermissionAndOpenCamera()
            }
        }

        // Navigasi Bottom menu dengan Dinamis Session Manual
        bottomNav.setOnItemSelectedListener { item ->
            val baseUrl = "https://portal.example/index.php/Pegawai_absensi/set_session_manual"
            
            // Every tab except beranda hides the camera button and opens a web page built from the
            // same base URL, differing only in the target value. For example, with idUser "7" and
            // idSekolah "3", riwayat gives ?id_user=7&id_sekolah=3&target=riwayat_history. The
            // values are inserted without URL encoding. Returning true marks the item as selected.
            when (item.itemId) {
                R.id.nav_beranda -> {
                    fabCamera.visibility = View.VISIBLE
                    loadFragment(BerandaFragment())
                    true
                }
                R.id.nav_riwayat -> {
                    fabCamera.visibility = View.GONE
                    // Parameter target menentukan halaman tujuan
                    val url = "$baseUrl?id_user=$idUser&id_sekolah=$idSekolah&target=riwayat_history" 
                    Log.d("URL_NAV", "Navigating to: $url")
                    loadFragment(WebMenuFragment.newInstance(url))
                    true
                }
                R.id.nav_admin -> { // Tab Manajemen
                    fabCamera.visibility = View.GONE
                    val url = "$baseUrl?id_user=$idUser&id_sekolah=$idSekolah&target=admin_dashboard"
                    Log.d("URL_NAV", "Navigating to: $url")
                    loadFragment(WebMenuFragment.newInstance(url))
                    true
                }
                R.id.nav_izin -> {
                    fabCamera.visibility = View.GONE
                    val url = "$baseUrl?id_user=$idUser&id_sekolah=$idSekolah&target=izin_pegawai"
                    Log.d("URL_NAV", "Navigating to: $url")
                    loadFragment(WebMenuFragment.newInstance(url))
                    true
                }
                R.id.nav_profil -> {
                    fabCamera.visibility = View.GONE
                    val url = "$baseUrl?id_user=$idUser&id_sekolah=$idSekolah&target=profil_pegawai"
                    Log.d("URL_NAV", "Navigating to: $url")
                    loadFragment(WebMenuFragment.newInstance(url))
                    true
                }
                else -> false
            }
        }
    }

    // FUNGSI: Cek apakah Opsi Pengembang aktif
    private fun isDeveloperModeEnabled(): Boolean {
        // A missing setting defaults to 0 and so counts as off.
        return Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
    }

    // FUNGSI: Cek setting 'mock_location' (hanya di bawah Android 12)
    private fun isMockLocationEnabled(): Boolean {
        return try {
            // Below API 31 the secure setting is read, with null treated as "0". On API 31 and
            // above, or if reading throws, the method returns false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                (Settings.Secure.getString(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) ?: "0") != "0"
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Applies the same two checks as the button listener, but shows one short generic message for
     * both.
     */
    fun bukaKamera() {
        if (isDeveloperModeEnabled() || isMockLocationEnabled()) {
            Toast.makeText(this, "⚠️ Keamanan Terdeteksi!", Toast.LENGTH_SHORT).show()
            return
        }
        checkPermissionAndOpenCamera()
    }

    /**
     * Requests only the permissions not yet granted. When both are already granted the camera
     * opens at once; otherwise the launch waits for onRequestPermissionsResult.
     */
    private fun checkPermissionAndOpenCamera() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val listPermissionsNeeded = ArrayList<String>()
        
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p)
            }
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            // Request code 101 must match the value checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), 101)
        } else {
            startCameraActivity()
        }
    }

    private fun startCameraActivity() {
        val intent = Intent(this, CameraActivity::class.java)
        // Launching through resultLauncher routes the photo back to the callback registered above.
        resultLauncher.launch(intent)
    }

    private fun sendDataToFragment(data: String) {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Moves the bottom bar highlight back to beranda so it matches the fragment loaded next.
        bottomNav.selectedItemId = R.id.nav_beranda

        loadFragment(BerandaFragment())
        fabCamera.visibility = View.VISIBLE
        // commit() runs asynchronously, so the lookup waits 800 ms for the new BerandaFragment to
        // attach. If another fragment is in the container by then, the photo is dropped.
        fabCamera.postDelayed({
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is BerandaFragment) {
                currentFragment.terimaDataDariActivity(data, idUser, idSekolah)
            }
        }, 800)
    }

    private fun loadFragment(fragment: Fragment) {
        // The transaction is not added to the back stack, so each switch discards the previous
        // fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera opens only if every requested permission was granted; any denial ends the
        // flow with no message.
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCameraActivity()
        }
    }
}
