/*
 * Shows a greeting built from the stored login data and hosts a WebView that opens a server page
 * signed in as the stored user. onCreateView reads id_user and id_sekolah from the USER_DATA
 * preferences. An empty id sends the user back to LoginActivity; otherwise setupWebView configures
 * the WebView and loads a session URL carrying both ids. The activity's camera button is shown
 * while this view exists and hidden again in onDestroyView. terimaDataDariActivity passes a Base64
 * photo and the ids into the page's terimaBarcode JavaScript function. All of these methods share
 * the webView field, which is null until onCreateView assigns it.
 */
package com.garnoro.spendabor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.json.JSONObject

class BerandaFragment : Fragment() {
    /**
     * Nullable so setupWebView and terimaDataDariActivity can use safe calls; both do nothing on
     * the WebView while it is null.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_beranda, container, false)
        val tvNamaUser = view.findViewById<TextView>(R.id.tvNamaUser)
        webView = view.findViewById(R.id.webview_kasir)

        val pref = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Falls back to "Guru" when no name is saved, so the greeting never shows an empty name.
        val nama = pref.getString("nama_lengkap", "Guru")
        // The ?: "" turns a null from getString into an empty string, so the check below treats a
        // missing id and an empty id the same way.
        val idUser = pref.getString("id_user", "") ?: ""
        val idSekolah = pref.getString("id_sekolah", "") ?: ""

        val styledText = "<b><font color='#757575'><small>Selamat Datang!</small></font></b><br/>" +
                "<font color='#008080'>$nama</font>"
        // FROM_HTML_MODE_LEGACY renders the bold, small and font color tags, giving a small grey
        // "Selamat Datang!" line above the teal name.
        tvNamaUser.text = Html.fromHtml(styledText, Html.FROM_HTML_MODE_LEGACY)

        // With no id there is no login; logoutUser then clears the preferences and replaces the
        // task with LoginActivity.
        if (idUser.isNotEmpty()) {
            setupWebView(idUser, idSekolah)
        } else {
            logoutUser()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button belongs to the activity layout, not this fragment's view, so it is looked up
        // through activity and may be null.
        val fabKamera = activity?.findViewById<FloatingActionButton>(R.id.fab_camera)
        fabKamera?.visibility = View.VISIBLE
        fabKamera?.setOnClickListener {
            (activity as? MainActivity)?.bukaKamera()
        }
    }

    private fun setupWebView(idUser: String, idSekolah: String) {
        // Aktifkan Cookie Manager
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled on this WebView instance, which is why webView must be
        // assigned before setupWebView runs.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView?.apply {
            // Paksa Hardware Acceleration
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true

                loadWithOverviewMode = true
                useWideViewPort = true

                // Tolak konten http di dalam halaman https
                cacheMode = WebSettings.LOAD_DEFAULT
                // With this mode, http resources inside an https page are always blocked.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Izinkan akses Lokasi
                setGeolocationEnabled(true)

                // Hapus penanda WebView dari User Agent
                userAgentString = userAgentString.replace("wv", "").replace("Version/", " ")
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    // Tangkap perintah logout dari halaman
                    if (url.contains("app://login")) {
                        logoutUser()
                        return true
                    }
                    // Returning false lets the WebView load every other URL itself.
                    return false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Simpan cookie sesi secara permanen saat halaman selesai dimuat
                    CookieManager.getInstance().flush()
                }
            }
        }

        // Jembatan Otentikasi: set sesi server dari data login aplikasi
        val urlJembatan = "https://presensi.example/index.php/Pegawai_absensi/set_session_manual?id_user=${Uri.encode(idUser)}&id_sekolah=${Uri.encode(idSekolah)}"
        // Uri.encode escapes the ids, so characters such as & or spaces cannot break the query
        // string.
        webView?.loadUrl(urlJembatan)
    }

    private fun logoutUser() {
        val pref = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // clear() removes every key in USER_DATA, not only the ids, and apply() writes to disk in
        // the background.
        pref.edit().clear().apply() // Hapus semua data login di Android

        val intent = Intent(requireActivity(), LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back cannot
        // return to the signed-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    // Kirim foto dan data user ke fungsi JavaScript halaman
    fun terimaDataDariActivity(base64Image: String, idUser: String, idSekolah: String) {
        // post runs the call on the WebView's UI thread, so callers need not be on the main
        // thread.
        webView?.post {
            try {
                // Bersihkan Base64 dari karakter baris baru
                val cleanImage = base64Image.replace("\n", "").replace("\r", "")

                // Kirim sebagai literal string JavaScript yang sudah di-escape
                val jsCode = "javascript:terimaBarcode(${JSONObject.quote(cleanImage)}, ${JSONObject.quote(idUser)}, ${JSONObject.quote(idSekolah)});"

                // JSONObject.quote wraps each value in double quotes and escapes quotes,
                // backslashes and control characters, so each argument reaches terimaBarcode as a
                // JavaScript string literal; the callback logs the function's result.
                webView?.evaluateJavascript(jsCode) { result ->
                    Log.d("ABSEN_DEBUG", "JS Callback: $result")
                }
            } catch (e: Exception) {
                Log.e("ABSEN_DEBUG", "Gagal kirim ke JS: ${e.message}")
            }
        }
    }

    // Sembunyikan FAB saat view dihancurkan
    override fun onDestroyView() {
        // Hidden before super so the activity's button does not stay visible once this screen is
        // gone.
        activity?.findViewById<FloatingActionButton>(R.id.fab_camera)?.visibility = View.GONE
        super.onDestroyView()
    }
}
