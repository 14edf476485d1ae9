/*
 * Client for the warehouse backend. Each public call builds a path, sends it through request, and
 * maps the JSON answer into a model. Organization calls embed Session.currentOrganizationId in the
 * path. Two pieces of state are shared across calls: the default cookie manager installed on first
 * use keeps the backend's cookies between requests, and csrfToken, set only by ensureCsrf, is sent
 * as X-CSRFToken with every request that has a body.
 */
package com.obvirio.receiving

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL

/** Blocking JSON calls to Session.baseUrl; error answers throw ApiException, no answer TransportException. */
object WmsApi {

    /**
     * Volatile so a token stored by one thread is seen by requests made on another.
     */
    @Volatile
    private var csrfToken: String? = null

    /**
     * Runs once, on first use of the object. It keeps any default handler already installed, and
     * HttpURLConnection then stores and resends cookies through it.
     */
    init {
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(CookieManager())
    }

    fun ensureCsrf() {
        csrfToken = request("GET", "/api/auth/csrf").getString("csrfToken")
    }

    fun login(username: String, password: String): Me =
        me(request("POST", "/api/auth/login", JSONObject().put("username", username).put("password", password)))

    fun selectOrganization(organizationId: String): Me =
        me(request("POST", "/api/auth/organization", JSONObject().put("organizationId", organizationId)))

    fun listAssignedSupplies(): List<ReceivingDocumentListItem> =
        request("GET", orgPath("receiving")).getJSONArray("items").objects().map(::listItem)

    fun getSupply(documentId: String): ReceivingDocumentDetail {
        val json = request("GET", orgPath("receiving/$documentId"))
        val lines = json.getJSONArray("lines").objects().map {
            ReceivingLine(
                it.getString("id"), it.getString("sku"), it.getString("productName"),
                it.getString("expectedQuantity"), it.getString("receivedQuantity"), it.str("unitCost")
            )
        }
        return ReceivingDocumentDetail(listItem(json), json.str("warehouseId"), lines)
    }

    /**
     * The caller's eventId is passed through unchanged, and replayed reads as false when the
     * answer omits it.
     */
    fun scan(documentId: String, code: String, eventId: String): ScanResult {
        val body = JSONObject().put("code", code).put("eventId", eventId)
        val json = request("POST", orgPath("receiving/$documentId/scan"), body)
        return ScanResult(
            json.getString("outcome"), json.optBoolean("replayed"),
            json.str("planQuantity"), json.str("factQuantity"), json.str("deltaQuantity")
        )
    }

    fun finalizeScans(documentId: String): FinalizeResult {
        // An empty JSON body still counts as a body in request, so the Content-Type and CSRF
        // headers are sent.
        val json = request("POST", orgPath("receiving/$documentId/finalize"), JSONObject())
        return FinalizeResult(json.getString("id"), json.getString("status"), json.getInt("quarantineLots"))
    }

    private fun orgPath(path: String) = "/api/orgs/${Session.currentOrganizationId}/$path"

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Declared outside try so they are assigned inside it and read after it, keeping the
        // IOException handling apart from the status handling.
        val code: Int
        val text: String
        try {
            val conn = URL(Session.baseUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                csrfToken?.let { conn.setRequestProperty("X-CSRFToken", it) }
                // toByteArray encodes the body as UTF-8.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            code = conn.responseCode
            // Statuses below 400 read inputStream, others read errorStream. errorStream may be
            // null, and then the text is "".
            text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: IOException) {
            // Every IOException, including connect or read timeouts, becomes a TransportException,
            // which marks the request as one to send again later.
            throw TransportException(e.message ?: e.toString(), e)
        }
        // A success body that is not a JSON object throws JSONException from here rather than an
        // ApiException.
        if (code < 400) return JSONObject(text)
        // An error body that is not JSON gives a null code and a message like "HTTP 502".
        val error = runCatching { JSONObject(text) }.getOrNull()
        throw ApiException(code, error?.str("code"), error?.str("message") ?: "HTTP $code")
    }

    private fun me(json: JSONObject) = Me(
        json.getString("username"),
        json.str("currentOrganizationId"),
        json.getJSONArray("organizations").objects().map { OrganizationRef(it.getString("id"), it.getString("name")) }
    )

    /**
     * number is checked with isNull first, because getInt on a JSON null throws.
     */
    private fun listItem(json: JSONObject) = ReceivingDocumentListItem(
        json.getString("id"), if (json.isNull("number")) null else json.getInt("number"),
        json.getString("status"), json.getString("statusDisplay"), json.getString("supplierName"),
        json.getString("warehouseName"), json.getInt("lineCount"), json.getString("createdAt"),
        json.str("confirmedAt"), json.str("deadline")
    )
}

/**
 * Index-based, so an empty array gives an empty list.
 */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/**
 * isNull is also true for an absent key, so a missing field and a JSON null both give null.
 */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
