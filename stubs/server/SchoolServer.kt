// Stand-in for the school's server (presensi.example, portal.example), not the real one: serves over HTTPS on
// 127.0.0.1:443 the two endpoints the app calls, from its own staff file stubs/server/staff.csv. The test JVM maps
// those host names to 127.0.0.1 and trusts target/stub.p12, the keystore the build makes (src/build/android.sh).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.json.JSONObject

object SchoolServer {
    private val columns = listOf("nip", "id_user", "id_sekolah", "nama_lengkap", "level", "nama_sekolah")
    private val staff = File("stubs/server/staff.csv").readLines().drop(1).map { columns.zip(it.split(",")).toMap() }

    /** Each form the app sent, by endpoint name, and the clock-ins accepted. */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()
    val absen = mutableListOf<Map<String, String>>()

    private val server: HttpsServer by lazy {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, pass) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/index.php/pegawai_absensi/api_login") { answer(it, ::login) }
            createContext("/index.php/pegawai_absensi/api_submit_absen_wajah") { answer(it, ::submitAbsen) }
            start()
        }
    }

    fun start() = server

    private fun answer(exchange: HttpExchange, endpoint: (Map<String, String>) -> JSONObject) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
        val body = synchronized(this) {
            requests += exchange.requestURI.path.substringAfterLast("/") to form
            endpoint(form).toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    // A staff member is named by NIP (where the row has one) or by id_user
    private fun find(id: String?) = staff.filter { id != null && (it["nip"] == id && id.isNotEmpty() || it["id_user"] == id) }

    private fun login(form: Map<String, String>): JSONObject {
        val user = find(form["nip"]).firstOrNull() ?: return error("NIP ${form["nip"]} tidak terdaftar")
        return JSONObject().put("status", "success").put("user", JSONObject(user))
    }

    private fun submitAbsen(form: Map<String, String>): JSONObject {
        val user = find(form["id_pegawai"]).firstOrNull { it["id_sekolah"] == form["id_sekolah"] }
            ?: return error("Pegawai tidak terdaftar di sekolah ini")
        if (form["latitude"]?.toDoubleOrNull() == null || form["longitude"]?.toDoubleOrNull() == null) {
            return error("Lokasi tidak valid")
        }
        val image = try { Base64.getMimeDecoder().decode(form["image"].orEmpty()) } catch (e: IllegalArgumentException) { null }
        if (image == null || image.size < 3 || image[0] != 0xFF.toByte() || image[1] != 0xD8.toByte()) {
            return error("Foto harus JPEG")
        }
        absen += form
        return JSONObject().put("status", "success").put("message", "Absen berhasil: ${user["nama_lengkap"]}")
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
}
