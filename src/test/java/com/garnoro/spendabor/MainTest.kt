/*
 * Robolectric tests of MainActivity's home WebView and bottom navigation. open saves a logged-in
 * user before building the activity, because without one the activity logs out at once, as
 * noSavedUserLogsOut shows. session is the URL tail that both the home page and the menu pages are
 * expected to carry, built from the saved id_user and id_sekolah.
 */
package com.garnoro.spendabor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val session = "set_session_manual?id_user=198501012010011001&id_sekolah=3"

    private fun open(): MainActivity {
        logIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Each tab replaces the fragment in fragment_container, so the fragment found there is the
     * page now shown.
     */
    private fun page(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun assertLoggedOut(activity: Activity) {
        assertNull(prefs().getString("id_user", null))
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeTabGreetsAndOpensSession() {
        val activity = open()
        assertTrue(activity.findViewById<TextView>(R.id.tvNamaUser)!!.text.contains("Siti Aminah"))
        val web = activity.findViewById<WebView>(R.id.webview_kasir)!!
        assertEquals("https://presensi.example/index.php/Pegawai_absensi/$session", shadowOf(web).lastLoadedUrl)
        // Mixed content must be refused, so the HTTPS page cannot load plain HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun loginLinkLogsOutFromHomeAndMenuPages() {
        val home = open()
        val web = home.findViewById<WebView>(R.id.webview_kasir)!!
        // The client is called directly, as the WebView would call it when the page follows the
        // link; true means the app took over.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link("app://login")))
        assertLoggedOut(home)

        // A second activity is needed because the first one is already finishing after its logout.
        val menu = open()
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.nav_izin
        // The fragment change runs through a transaction on the main looper, so the looper is
        // idled before the page is read.
        shadowOf(Looper.getMainLooper()).idle()
        val menuWeb = page(menu).view as WebView
        assertTrue(shadowOf(menuWeb).webViewClient.shouldOverrideUrlLoading(menuWeb, link("app://login")))
        assertLoggedOut(menu)
    }

    @Test
    fun noSavedUserLogsOut() {
        assertLoggedOut(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun menuTabsOpenTheirPagesWithoutCameraButton() {
        val activity = open()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
        val fab = activity.findViewById<View>(R.id.fab_camera)!!
        val targets = mapOf(R.id.nav_riwayat to "riwayat_history", R.id.nav_admin to "admin_dashboard",
            R.id.nav_izin to "izin_pegawai", R.id.nav_profil to "profil_pegawai")
        for ((item, target) in targets) {
            nav.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            val web = (page(activity) as WebMenuFragment).view as WebView
            // Menu pages use a different host from the home page and add target= with the page
            // name after the session parameters.
            assertEquals("https://portal.example/index.php/Pegawai_absensi/$session&target=$target", shadowOf(web).lastLoadedUrl)
            // The camera button stays hidden on every menu tab and comes back only on the home
            // tab.
            assertEquals(View.GONE, fab.visibility)
        }
        nav.selectedItemId = R.id.nav_beranda
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page(activity) is BerandaFragment)
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
