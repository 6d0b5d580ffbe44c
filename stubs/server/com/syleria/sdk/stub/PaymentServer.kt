// Stand-in for the payment server that UptodownSdk and the IAP screen call at
// https://secure.syleria.com/udpweb/...: a small HTTP server on 127.0.0.1, for the tests and the
// example only. Its apps and products come from stubs/server/payment-server.json, its orders live
// in memory. It answers unpaid: an order is UNCONFIRMED until a test's own call to setStatus pays it.
package com.syleria.sdk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.Crypto
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

class PaymentServer {

    private class Order(val device: String?, val app: JSONObject, val product: JSONObject, val receipt: JSONObject)

    private val apps = objects(JSONObject(File("stubs/server/payment-server.json").readText()).getJSONArray("apps"))
    private val orders = LinkedHashMap<String, Order>()
    private val statuses = HashMap<String, String>()
    private var refusals = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every path the server was asked for, in order. */
    val calls = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/udpweb/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
        if (System.getProperty(SETTING) == null) {
            sendServerHostHere()
        }
        System.setProperty(SETTING, "http://127.0.0.1:${server.address.port}")
    }

    fun stop() = server.stop(0)

    /** Sets an order's status, SUCCESS to pay it; an order not checked yet gets it when checked. */
    @Synchronized
    fun setStatus(cpOrderId: String, status: String) {
        orders[cpOrderId]?.let { settle(it, status) } ?: statuses.put(cpOrderId, status)
    }

    /** Refuses the API key of the next count calls. */
    @Synchronized
    fun refuseKeys(count: Int) {
        refusals = count
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/udpweb/").split("/")
        calls.add(exchange.requestURI.path)
        val form = String(exchange.requestBody.readBytes()).split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val device = exchange.requestHeaders.getFirst("androidID")
        var code = 200
        val body = if (refusals > 0 || exchange.requestHeaders.getFirst(Constants.HEADER_KEY_APIKEY) != Crypto.getApikey()) {
            refusals = maxOf(0, refusals - 1)
            code = 401
            failure(401, "Invalid API key").toString()
        } else when (path.take(2).joinToString("/") + "/" + path.size) {
            "init/${path.getOrNull(1)}/3" -> init(path[1], path[2], form["initToken"])
            "products/list/2" -> products(form)
            "products/purchasable/4" -> purchasable(path[2].toInt(), path[3])
            "purchases/inventory/2" -> success(JSONObject().put("receipts", JSONArray(orders.values.filter { it.device == device && it.app.getString("appId") == form["appID"] }.map { it.receipt })))
            "payment/geturl/3" -> JSONObject().put("success", 1).put("url", "https://$HOST/udpweb/payment/form/${path[2]}")
            "payment/check/4" -> check(path[2].toInt(), path[3], device)
            "purchases/consume/2" -> consume(form)
            else -> null
        }?.toString() ?: "No such method".also { code = 404 }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun init(appId: String, packageName: String?, initToken: String?): JSONObject {
        val app = apps.firstOrNull { it.getString("appId") == appId && it.getString("package") == packageName && it.getString("initToken") == initToken }
        val data = JSONObject().put("exist", app != null)
        app?.optString("country")?.takeIf { it.isNotEmpty() }?.let { data.put("country", it) }
        return success(data)
    }

    private fun products(form: Map<String, String>): JSONObject {
        val wanted = form["productIDs"]?.split(",")
        val products = apps.filter { it.getString("appId") == form["appID"] }.flatMap { productList(it) }
            .filter { wanted == null || it.getString("productID") in wanted }
            .drop(form["offset"]!!.toInt()).take(form["limit"]!!.toInt())
        return success(JSONObject().put("products", JSONArray(products)))
    }

    private fun purchasable(id: Int, device: String): JSONObject {
        val owned = orders.values.any { it.device == device && it.product.getInt("id") == id && it.receipt.getString("status") == "SUCCESS" }
        val purchasable = if (owned && productOf(id).second.getInt("consumable") == 0) 0 else 1
        return success(JSONObject().put("purchasable", purchasable))
    }

    private fun check(id: Int, cpOrderId: String, device: String?): JSONObject {
        val order = orders.getOrPut(cpOrderId) {
            val (app, product) = productOf(id)
            val receipt = JSONObject().put("status", "UNCONFIRMED").put("productID", product.getString("productID")).put("cpOrderID", cpOrderId)
            Order(device, app, product, receipt).also { order -> statuses.remove(cpOrderId)?.let { settle(order, it) } }
        }
        return success(order.receipt)
    }

    private fun consume(form: Map<String, String>): JSONObject {
        val order = orders[form["cpOrderID"]]
        if (order == null || order.app.getString("appId") != form["appID"] || order.receipt.getString("productID") != form["productID"] || order.receipt.getString("status") != "SUCCESS") {
            return failure(404, "Unknown paid order")
        }
        order.receipt.put("status", "CONSUMED")
        return success(order.receipt)
    }

    private fun settle(order: Order, status: String) {
        order.receipt.put("status", status)
        if (status == "SUCCESS") {
            order.receipt.put("amount", order.product.getString("price")).put("currency", order.product.getString("currency"))
                .put("payTime", System.currentTimeMillis() / 1000).put("country", order.app.optString("country", "XX"))
        }
    }

    private fun productOf(id: Int) = apps.flatMap { app -> productList(app).map { app to it } }.first { it.second.getInt("id") == id }

    private fun productList(app: JSONObject) = objects(app.getJSONArray("products"))

    private fun objects(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it) }

    private fun success(data: JSONObject) = JSONObject().put("success", 1).put("data", data)

    private fun failure(code: Int, message: String) = JSONObject().put("success", 0).put("errorCode", code).put("errorMessage", message)

    companion object {
        /** The setting: the address that https://secure.syleria.com/... is sent to. */
        const val SETTING = "syleria.payment.server"
        private const val HOST = "secure.syleria.com"

        /**
         * Installs, once per JVM, a URL handler that sends https://secure.syleria.com/... to the
         * address in the setting, same path and query; other hosts keep the JDK's https handler.
         */
        private fun sendServerHostHere() {
            val https = URL("https://$HOST/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (url.host == HOST) URL(System.getProperty(SETTING) + url.file).openConnection()
                        else URL(https, url.toExternalForm()).openConnection()
                }
            }
        }
    }
}
