package com.garnoro.spendabor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

// Halaman menu (Riwayat, Manajemen, Izin, Profil): WebView yang membuka URL dari MainActivity
class WebMenuFragment : Fragment() {

    companion object {
        /**
         * The URL is kept in the arguments bundle under "url", so it is still there if the
         * fragment is recreated.
         */
        fun newInstance(url: String) = WebMenuFragment().apply {
            arguments = Bundle().apply { putString("url", url) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Tangkap perintah logout dari halaman
                if (!request?.url.toString().contains("app://login")) return false
                requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().clear().apply()
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
                // return to this page.
                startActivity(Intent(requireActivity(), LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                requireActivity().finish()
                return true
            }
        }
        webView.loadUrl(requireArguments().getString("url") ?: "")
        return webView
    }
}
