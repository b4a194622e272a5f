/*
 * Robolectric tests of LoginActivity against the local SchoolServer: each test enters an
 * identifier through the app's real launch intent and checks what was posted to api_login, what
 * was saved in the USER_DATA preferences and which activity opened. startServer clears only the
 * recorded requests, not preferences, so the logged-out start of most tests relies on Robolectric
 * giving each test a fresh application.
 */
package com.garnoro.spendabor

import android.widget.Button
import android.widget.EditText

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
class LoginTest {
    @Before
    fun startServer() {
        SchoolServer.start()
        SchoolServer.requests.clear()
    }

    // Starts the app as the launcher does and logs in with the given NIP
    private fun submit(nip: String): LoginActivity {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checking the launcher intent's target proves that the manifest makes LoginActivity the
        // entry point.
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        activity.findViewById<EditText>(R.id.etNip)!!.setText(nip)
        activity.findViewById<Button>(R.id.btnLogin)!!.performClick()
        return activity
    }

    private fun assertOpensMain(activity: LoginActivity) {
        // A successful login finishes the activity only after the asynchronous answer, so waitFor
        // pumps the looper until then.
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun registeredNipLogsIn() {
        val activity = submit("198501012010011001")
        assertOpensMain(activity)
        val (endpoint, form) = SchoolServer.requests.single()
        assertEquals("api_login", endpoint)
        assertEquals("198501012010011001", form["nip"])
        // Only the presence of device_id is checked, not its value.
        assertTrue(form.containsKey("device_id"))
        assertEquals("198501012010011001", prefs().getString("id_user", null))
        assertEquals("3", prefs().getString("id_sekolah", null))
        assertEquals("Siti Aminah", prefs().getString("nama_lengkap", null))
        assertEquals("Selamat Datang, Siti Aminah!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun staffWithoutNipIsSavedByIdUser() {
        // An id_user typed into the NIP field must still log in, and that same value is stored as
        // id_user.
        assertOpensMain(submit("27"))
        assertEquals("27", prefs().getString("id_user", null))
    }

    @Test
    fun unknownNipToastsServerMessage() {
        val activity = submit("999")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("NIP 999 tidak terdaftar", ShadowToast.getTextOfLatestToast())
        // On an error answer the activity stays open and nothing is saved.
        assertFalse(activity.isFinishing)
        assertNull(prefs().getString("id_user", null))
    }

    @Test
    fun emptyNipSendsNothing() {
        // A single space must count as an empty NIP.
        val activity = submit(" ")
        assertEquals("NIP wajib diisi", activity.findViewById<EditText>(R.id.etNip)!!.error.toString())
        // No answer can be awaited when nothing is sent, so a fixed half-second pause gives any
        // request that did go out time to reach the server.
        Thread.sleep(500)
        assertTrue(SchoolServer.requests.isEmpty())
    }

    @Test
    fun savedIdUserSkipsForm() {
        logIn()
        // With id_user already saved, LoginActivity goes straight to MainActivity without using
        // the form.
        assertOpensMain(Robolectric.buildActivity(LoginActivity::class.java).setup().get())
    }
}
