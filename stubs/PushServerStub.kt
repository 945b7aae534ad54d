/*
 * Stand-in for the push server, an outside server that cannot be had here. It serves, with TLS on
 * 127.0.0.1:443 (the runs map push.chat.example there through stubs/hosts), what the SDK calls:
 * device registration, getNotificationsWeakMode, weakMetrics, seen, and the socket at
 * /push/server. [queue] hands a message to a mobile number: on its socket when connected, else
 * held for the next poll. HTTP, TLS and WebSocket handling is OkHttp's MockWebServer.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object PushServerStub {
  private const val API = "/push/api/v1/app/"
  private const val OK = 1000
  private const val REFUSED = 4001
  private const val UNAUTHORIZED = 4010

  /** JWT → mobile number of each registered device. */
  val devices = ConcurrentHashMap<String, String>()
  val seen = CopyOnWriteArrayList<String>()
  val metrics = CopyOnWriteArrayList<JSONObject>()
  private val held = ConcurrentHashMap<String, MutableList<JSONObject>>()
  private val sockets = ConcurrentHashMap<String, WebSocket>()

  private val server: MockWebServer by lazy {
    MockWebServer().apply {
      dispatcher = Api
      useHttps(tlsContext().socketFactory, false)
      start(InetAddress.getByName("127.0.0.1"), 443)
    }
  }

  /** Starts the server once per run and forgets what earlier tests left. */
  fun start() {
    server
    devices.clear(); seen.clear(); metrics.clear(); held.clear()
    drop()
  }

  /** Closes every device's socket, as a server going away would. */
  fun drop() {
    sockets.values.forEach { it.close(1001, "going away") }
    sockets.clear()
  }

  fun queue(mobileNo: String, message: JSONObject) {
    val socket = sockets[mobileNo]
    if (socket == null || !socket.send(message.toString())) {
      held.getOrPut(mobileNo) { CopyOnWriteArrayList() }.add(message)
    }
  }

  fun connected(mobileNo: String) = sockets.containsKey(mobileNo)

  private fun tlsContext(): SSLContext {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(keyStore, password)
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
  }

  private object Api : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val mobile = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { devices[it] }
      val path = request.path.orEmpty()
      if (path == "/push/server") {
        return if (mobile == null) MockResponse().setResponseCode(401) else socket(mobile)
      }
      if (!path.startsWith(API)) return MockResponse().setResponseCode(404)
      val endpoint = path.removePrefix(API)
      if (endpoint == "register") return register(JSONObject(request.body.readUtf8()))
      if (mobile == null) return answer(UNAUTHORIZED)
      return when (endpoint) {
        "getNotificationsWeakMode" -> answer(OK, JSONArray(held.remove(mobile).orEmpty()))
        "weakMetrics" -> answer(OK).also { metrics += JSONObject(request.body.readUtf8()) }
        "seen" -> answer(OK).also { seen += JSONObject(request.body.readUtf8()).getString("messageId") }
        else -> MockResponse().setResponseCode(404)
      }
    }

    private fun register(device: JSONObject): MockResponse {
      val mobile = device.optString("mobileNo")
      if (mobile.isBlank() || device.optString("appName").isBlank()) return answer(REFUSED)
      val jwt = UUID.randomUUID().toString()
      devices[jwt] = mobile
      return answer(OK, JSONObject().put("jwt", jwt).put("customerId", "C-" + mobile.takeLast(6)))
    }

    private fun socket(mobile: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        sockets[mobile] = webSocket
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        sockets.remove(mobile, webSocket)
        webSocket.close(code, null)
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        sockets.remove(mobile, webSocket)
      }
    })

    private fun answer(code: Int, data: Any? = null) =
      MockResponse().setBody(JSONObject().put("code", code).putOpt("data", data).toString())
  }
}
