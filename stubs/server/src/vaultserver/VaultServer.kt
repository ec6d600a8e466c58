// Stand-in for the document-vault REST server that the app talks to through OkHttp. It replaces
// the real vault service in tests and the start command: it serves https on a free localhost port
// and does the work for real on the data folder (stubs/server/data): sign-in and sessions, the VQL
// queries the app sends (with paging), the records it creates and updates (station devices,
// activities), the station sync with its station-document metadata file, client permissions, the
// vault version, rendition downloads and log upload. Replies have the shapes the app's parsers read.
package vaultserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class VaultServer(private val dataDir: File) {

    private class Session(val id: String, val user: User, val vaultId: Int)

    private class Reply(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val data = VaultData(dataDir)
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val sessions = ConcurrentHashMap<String, Session>()
    private val metadataFiles = ConcurrentHashMap<String, ByteArray>()
    private val pagedQueries = ConcurrentHashMap<String, List<JsonObject>>()
    private val pendingSyncErrors = ArrayDeque<Pair<String, String>>()
    private val logs = CopyOnWriteArrayList<JsonObject>()
    private val missingFiles = mutableMapOf<Int, Int>()
    private var recordCounter = 1000

    /** Rows per query page; a longer result gets a next_page link. */
    @Volatile
    var pageSize = 1000

    /** "METHOD /path" of every request received, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Log lines the app uploaded to client/log. */
    val uploadedLogs: List<JsonObject> get() = logs.toList()

    val port: Int get() = server!!.address.port
    val loginDns: String get() = "localhost:$port"
    val baseUrl: String get() = "https://localhost:$port"

    fun vaultUrl(vaultId: Int): String = "$baseUrl/vaults/$vaultId/api"

    fun start(): VaultServer {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(ServerTls.serverContext())
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "vault-server").apply { isDaemon = true } }
        https.executor = pool
        https.createContext("/") { exchange -> handle(exchange) }
        https.start()
        server = https
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    companion object {
        /**
         * Makes this JVM trust the stand-in's certificate (start() does it too). An OkHttp client
         * reads the trust store when it is built, so tests call this before the app builds its
         * clients, e.g. before the Application starts.
         */
        fun installTrust() {
            ServerTls.serverContext()
        }
    }

    // ---- what tests read and change -------------------------------------------------------------

    /** Records of one object (e.g. "station_device__v", "station_manager_activity__v"), all vaults or one. */
    fun records(objectName: String, vaultId: Int? = null): List<JsonObject> = synchronized(data) {
        data.records.filterKeys { it.second == objectName && (vaultId == null || it.first == vaultId) }
            .values.flatten().map { JsonObject(it) }
    }

    /** Sets one field of a record, e.g. a station device's state__v. */
    fun updateRecord(objectName: String, id: String, field: String, value: String): Unit = synchronized(data) {
        val record = data.records.filterKeys { it.second == objectName }.values.flatten().first { it.text("id") == id }
        record[field] = JsonPrimitive(value)
        record["modified_date__v"] = JsonPrimitive(now())
    }

    /**
     * Adds a new document (version 1.0) to the vault of [stationId] and places it on that station;
     * the next sync lists it. [file] is relative to the data folder. Returns the document id.
     */
    fun addDocument(
        stationId: String,
        name: String,
        documentNumber: String,
        file: String = "files/line-clearance-checklist.pdf",
        renditionType: String = "viewable_rendition__v",
        categories: List<Pair<String, String>> = emptyList(),
    ): Int = synchronized(data) {
        val vaultId = data.records.entries.first { (key, list) -> key.second == "station__v" && list.any { it.text("id") == stationId } }.key.first
        val id = (data.documents.filter { it.vaultId == vaultId }.maxOfOrNull { it.id } ?: (vaultId % 1000) * 100) + 1
        val rendition = File(dataDir, file)
        val created = now()
        data.documents.add(Document(id, vaultId, 1, 0, linkedMapOf(
            "name__v" to name, "document_number__v" to documentNumber, "title__v" to name,
            "lifecycle__v" to "Controlled Document", "status__v" to "Effective",
            "effective_date__v" to created.substring(0, 10), "document_creation_date__v" to created,
            "version_modified_date__v" to created, "filename__v" to rendition.name,
            "format__v" to if (renditionType == "video_rendition__v") "video/mp4" else "application/pdf",
        ), mutableListOf(Rendition(renditionType, rendition)), mutableListOf()))
        data.stationDocuments.add(StationDocument(newId("0SD"), stationId, id, categories))
        id
    }

    /** Publishes the next major version of a document; returns "major.minor". */
    fun publishVersion(documentId: Int): String = synchronized(data) {
        val document = data.documents.first { it.id == documentId }
        document.major += 1
        document.minor = 0
        document.fields["version_modified_date__v"] = now()
        "${document.major}.${document.minor}"
    }

    /** Takes a document off a station; the next sync no longer lists it there. */
    fun removeDocument(stationId: String, documentId: Int): Unit = synchronized(data) {
        data.stationDocuments.removeAll { it.stationId == stationId && it.documentId == documentId }
    }

    /** The next sync answers FAILURE with this error (e.g. "GENERAL" or a logout type such as "NO_APPLICATION_CLIENT_PERMISSION"). */
    fun failNextSync(type: String, message: String = "Sync failed: $type"): Unit = synchronized(data) {
        pendingSyncErrors.addLast(type to message)
    }

    fun setClientPermission(username: String, enable: Boolean, enableAppStore: Boolean): Unit = synchronized(data) {
        data.users.first { it.username == username }.apply { clientEnabled = enable; appStoreEnabled = enableAppStore }
    }

    fun setVaultVersion(vaultId: Int, version: String): Unit = synchronized(data) {
        data.vaults.first { it.id == vaultId }.version = version
    }

    /** From now on the document's rendition downloads answer [status] (404 by default), as for a file the vault has lost. */
    fun loseFile(documentId: Int, status: Int = 404): Unit = synchronized(data) { missingFiles[documentId] = status }

    /** Ends every session; the app's next call gets INVALID_SESSION_ID and signs in again. */
    fun expireSessions() = sessions.clear()

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            val path = exchange.requestURI.rawPath
            requests.add("$method $path")
            val body = exchange.requestBody.readBytes()
            val reply = synchronized(data) { route(exchange, method, path, body) }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } catch (e: Throwable) {
            e.printStackTrace()
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    private val vaultPath = Regex("^/vaults/(\\d+)/api/(v\\d+\\.\\d+)/(.+)$")

    private fun route(exchange: HttpExchange, method: String, path: String, body: ByteArray): Reply {
        if (path == "/auth/api" && method == "POST") return login(form(body))
        val match = vaultPath.find(path) ?: return notFound(path)
        val (vaultIdText, version, endpoint) = match.destructured
        val vault = data.vaults.firstOrNull { it.id == vaultIdText.toInt() } ?: return notFound(path)
        if (endpoint == "auth" && method == "POST") return vaultLogin(vault, form(body))

        // Sessions here have no idle timeout: one stays valid until expireSessions() clears it or
        // the server process ends. The real vault service, by contrast, ends sessions that sit
        // unused.
        val session = sessions[exchange.requestHeaders.getFirst("Authorization") ?: ""]
            ?.takeIf { it.vaultId == vault.id }
            ?: return failure("INVALID_SESSION_ID", "Invalid or expired session ID.")
        val params = queryParams(exchange.requestURI.rawQuery)
        val segments = endpoint.split("/")
        return when {
            endpoint == "query" && method == "GET" -> query(vault, version, params["q"] ?: "")
            segments[0] == "query" && segments.size == 2 && method == "GET" -> nextPage(version, segments[1], params)
            segments[0] == "vobjects" && segments.size == 2 && method == "POST" -> createRecords(vault, version, session, segments[1], body)
            segments[0] == "vobjects" && segments.size == 2 && method == "PUT" -> updateRecords(vault, version, segments[1], body)
            segments[0] == "vobjects" && segments.size == 5 && segments[3] == "actions" && method == "POST" ->
                recordAction(vault, segments[1], segments[2], segments[4])
            endpoint == "app/quality/stationmanager/sync" && method == "POST" -> sync(vault, version, session, body)
            endpoint.startsWith("app/quality/stationmanager/files/") && method == "GET" ->
                metadataFiles[segments.last()]?.let { Reply(200, "application/octet-stream", it) } ?: notFound(path)
            endpoint == "vaultmobile/vaultdetail" && method == "GET" ->
                success("data" to mapOf("vault_id" to vault.id, "vault_name" to vault.name, "vault_version" to vault.version))
            segments[0] == "objects" && segments.getOrNull(1) == "documents" && segments.size == 8 && method == "GET" ->
                rendition(vault, segments[2], segments[4], segments[5], segments[7])
            endpoint == "client/log" && method == "POST" -> uploadLogs(body)
            // Client permissions of a user: the app names the user by the numeric id it keeps for
            // the vault, written as "v<id / 10>.<id % 10>" (version.VaultVersionNames).
            Regex("^v(\\d+)\\.(\\d)$").matches(endpoint) && method == "GET" -> {
                val (tens, ones) = Regex("^v(\\d+)\\.(\\d)$").find(endpoint)!!.destructured
                clientPermissions(session, tens.toInt() * 10 + ones.toInt())
            }
            else -> notFound(path)
        }
    }

    // ---- sign-in --------------------------------------------------------------------------------

    private fun login(form: Map<String, String>): Reply {
        val user = data.users.firstOrNull { it.username.equals(form["username"], ignoreCase = true) }
        if (user == null || user.password != form["password"]) {
            return failure("USERNAME_OR_PASSWORD_INCORRECT", "Authentication failed for user: ${form["username"] ?: ""}")
        }
        return authReply(user, data.vaults.first { it.id == user.vaultIds.first() })
    }

    /** Sign-in against one vault; the password may also be a live session id of the same user. */
    private fun vaultLogin(vault: VaultInfo, form: Map<String, String>): Reply {
        val user = data.users.firstOrNull { it.username.equals(form["username"], ignoreCase = true) }
        val password = form["password"]
        if (user == null || (user.password != password && sessions[password ?: ""]?.user != user)) {
            return failure("USERNAME_OR_PASSWORD_INCORRECT", "Authentication failed for user: ${form["username"] ?: ""}")
        }
        if (vault.id !in user.vaultIds) {
            return failure("INSUFFICIENT_ACCESS", "User ${user.username} has no access to vault ${vault.name}.")
        }
        return authReply(user, vault)
    }

    private fun authReply(user: User, vault: VaultInfo): Reply {
        val session = Session(UUID.randomUUID().toString().replace("-", "").uppercase(), user, vault.id)
        sessions[session.id] = session
        return success(
            "sessionId" to session.id,
            "userId" to user.userId,
            "vaultId" to vault.id,
            "vaults" to user.vaultIds.mapNotNull { id -> data.vaults.firstOrNull { it.id == id } }
                .map { mapOf("id" to it.id, "name" to it.name, "url" to vaultUrl(it.id)) },
        )
    }

    private fun clientPermissions(session: Session, userId: Int): Reply {
        if (userId != session.user.userId) return failure("INSUFFICIENT_ACCESS", "No access to the permissions of user $userId.")
        return success("data" to listOf(mapOf(
            "name__v" to "vault.vault_client_applications.quality_station_manager",
            "permissions" to mapOf("enable" to session.user.clientEnabled, "enable_appstore" to session.user.appStoreEnabled),
        )))
    }

    // ---- queries --------------------------------------------------------------------------------

    private fun query(vault: VaultInfo, version: String, text: String): Reply {
        val query = try {
            VqlQuery.parse(text)
        } catch (e: VqlException) {
            return failure("INVALID_DATA", e.message ?: "Invalid query")
        }
        val rows: List<(String) -> Any?> = when (query.objectName) {
            "relationships" -> data.documents.filter { it.vaultId == vault.id }.flatMap { data.relationships(it) }
                .map { rel -> { field: String -> rel[field] } }
            else -> data.records[vault.id to query.objectName]?.map { record -> { field: String -> resolve(vault, record, field) } }
                ?: return failure("INVALID_DATA", "Object ${query.objectName} does not exist.")
        }
        var matching = rows.filter { row -> query.matches { field -> row(field)?.let(::textOf) } }
        query.orderBy?.let { field ->
            matching = matching.sortedBy { row -> row(field)?.let(::textOf) ?: "" }
            if (query.descending) matching = matching.reversed()
        }
        val result = matching.map { row -> JsonObject(query.fields.associateWith { toJson(row(it)) }) }
        if (result.size <= pageSize) return page(version, result, 0, pageSize, null)
        val token = UUID.randomUUID().toString()
        pagedQueries[token] = result
        return page(version, result, 0, pageSize, token)
    }

    private fun nextPage(version: String, token: String, params: Map<String, String>): Reply {
        val result = pagedQueries[token] ?: return failure("INVALID_DATA", "Query page $token has expired.")
        val size = params["pagesize"]?.toIntOrNull() ?: pageSize
        return page(version, result, params["pageoffset"]?.toIntOrNull() ?: 0, size, token)
    }

    private fun page(version: String, result: List<JsonObject>, offset: Int, size: Int, token: String?): Reply {
        val details = linkedMapOf<String, Any?>("pagesize" to size, "pageoffset" to offset, "size" to result.size, "total" to result.size)
        if (token != null && offset + size < result.size) {
            details["next_page"] = "/api/$version/query/$token?pagesize=$size&pageoffset=${offset + size}"
        }
        return success("responseDetails" to details, "data" to result.drop(offset).take(size))
    }

    /** A field of a record; "x__vr.f" follows the record's x__v reference (user__vr: its login user). */
    private fun resolve(vault: VaultInfo, record: Map<String, JsonElement>, field: String): Any? {
        if (!field.contains("__vr.")) return record[field]
        val relation = field.substringBefore("__vr.")
        val target = field.substringAfter("__vr.")
        if (relation == "user") {
            val user = data.users.firstOrNull { it.userId.toString() == record.text("login_user__v") } ?: return null
            return mapOf("id" to user.userId.toString(), "username__sys" to user.username)[target]
        }
        val related = record.text("${relation}__v")?.let { data.findRecord(vault.id, "${relation}__v", it) } ?: return null
        return related[target]
    }

    // ---- records --------------------------------------------------------------------------------

    private val requiredFields = mapOf(
        "station_device__v" to listOf("station__v", "device_id__v"),
        "station_manager_activity__v" to listOf("activity_type__v", "station__v", "station_device__v"),
    )

    private val idPrefixes = mapOf("station_device__v" to "0DV", "station_manager_activity__v" to "0AC")

    private fun createRecords(vault: VaultInfo, version: String, session: Session, objectName: String, body: ByteArray): Reply {
        val items = jsonItems(body) ?: return failure("INVALID_DATA", "The request body is not a JSON record list.")
        val results = items.map { item ->
            val fields = item.toMutableMap()
            invalidReason(vault, objectName, fields)?.let { return@map itemFailure(it) }
            val id = newId(idPrefixes[objectName] ?: "0RC")
            val time = now()
            fields["id"] = JsonPrimitive(id)
            if (fields.text("name__v") == null) fields["name__v"] = JsonPrimitive(id)
            fields["status__v"] = JsonPrimitive("active__v")
            fields["created_by__v"] = JsonPrimitive(session.user.userId.toString())
            fields["created_date__v"] = JsonPrimitive(time)
            fields["modified_date__v"] = JsonPrimitive(time)
            if (objectName == "station_device__v") {
                fields["state__v"] = JsonPrimitive("approved_state__v")
                if (fields.text("login_user__v") == null) fields["login_user__v"] = JsonPrimitive(session.user.userId.toString())
            }
            data.objectRecords(vault.id, objectName).add(fields)
            mapOf("responseStatus" to "SUCCESS", "data" to mapOf("id" to id, "url" to "/api/$version/vobjects/$objectName/$id"))
        }
        return success("data" to results)
    }

    private fun updateRecords(vault: VaultInfo, version: String, objectName: String, body: ByteArray): Reply {
        val items = jsonItems(body) ?: return failure("INVALID_DATA", "The request body is not a JSON record list.")
        val results = items.map { item ->
            val id = item.text("id")
            val record = id?.let { data.findRecord(vault.id, objectName, it) }
                ?: return@map itemFailure("No $objectName record with id ${id ?: "(missing)"}.")
            record.putAll(item)
            record["modified_date__v"] = JsonPrimitive(now())
            mapOf("responseStatus" to "SUCCESS", "data" to mapOf("id" to id, "url" to "/api/$version/vobjects/$objectName/$id"))
        }
        return success("data" to results)
    }

    private fun recordAction(vault: VaultInfo, objectName: String, id: String, action: String): Reply {
        val record = data.findRecord(vault.id, objectName, id) ?: return failure("INVALID_DATA", "No $objectName record with id $id.")
        if (action != "deactivate") return failure("API_OPERATION_NOT_SUPPORTED", "Action $action is not available.")
        record["status__v"] = JsonPrimitive("inactive__v")
        record["state__v"] = JsonPrimitive("inactive_state__v")
        record["modified_date__v"] = JsonPrimitive(now())
        return success("data" to mapOf("id" to id))
    }

    private fun invalidReason(vault: VaultInfo, objectName: String, fields: Map<String, JsonElement>): String? {
        requiredFields[objectName]?.firstOrNull { fields.text(it).isNullOrBlank() }?.let { return "Missing required field $it." }
        for (reference in listOf("station__v", "station_device__v")) {
            val id = fields.text(reference) ?: continue
            if (data.findRecord(vault.id, reference, id) == null) return "$reference: no record with id $id."
        }
        return null
    }

    // ---- station sync -----------------------------------------------------------------------------

    private fun sync(vault: VaultInfo, version: String, session: Session, body: ByteArray): Reply {
        val request = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrNull()
            ?: return failure("INVALID_DATA", "The sync request body is not a JSON object.")
        pendingSyncErrors.removeFirstOrNull()?.let { (type, message) -> return failure(type, message) }
        val user = session.user
        if (!user.clientEnabled) {
            return failure("NO_APPLICATION_CLIENT_PERMISSION", "User ${user.username} may not use the station manager application.")
        }
        val emmProvisioned = (request["emm_provisioned"] as? JsonPrimitive)?.booleanOrNull == true
        if (!user.appStoreEnabled && !emmProvisioned) {
            return failure("NO_DIRECT_INSTALL_CLIENT_PERMISSION", "User ${user.username} may use the application only on managed devices.")
        }
        val deviceId = request.text("station_device_record_id")
        val device = deviceId?.let { data.findRecord(vault.id, "station_device__v", it) }
        if (device == null || device.text("status__v") == "inactive__v") {
            return failure("STATION_DEVICE_DOES_NOT_EXIST", "Station device ${deviceId ?: ""} does not exist.")
        }
        if (device.text("state__v") != "approved_state__v") {
            return failure("STATION_DEVICE_NOT_APPROVED", "Station device ${device.text("name__v")} is not approved.")
        }
        val station = data.findRecord(vault.id, "station__v", device.text("station__v")!!)
            ?: return failure("STATION_DEVICE_DOES_NOT_EXIST", "The station of device ${device.text("name__v")} does not exist.")

        val deviceFields = (request["station_device_record_fields"] as? JsonObject)?.keys ?: setOf("id")
        val permissionObjects = (request["user_permissions"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        val configuration = station.text("station_configuration__v")?.takeIf { it.isNotBlank() }

        val rows = data.stationDocuments.filter { it.stationId == station.text("id") }.mapNotNull { stationDocument ->
            data.document(vault.id, stationDocument.documentId)?.let { document ->
                data.metadataRow(stationDocument, document, document.fields["version_modified_date__v"] ?: now())
            }
        }
        val token = UUID.randomUUID().toString()
        metadataFiles[token] = JsonObject(mapOf(
            "responseStatus" to JsonPrimitive("SUCCESS"),
            "data" to JsonObject(mapOf("station_document_metadata" to JsonObject(mapOf(
                "responseStatus" to JsonPrimitive("SUCCESS"), "data" to JsonArray(rows),
            )))),
        )).toString().toByteArray()

        return success("data" to mapOf(
            "station_device_record" to mapOf("responseStatus" to "SUCCESS",
                "properties" to listOf(deviceFields.associateWith { resolve(vault, device, it) })),
            "document_fields" to mapOf("responseStatus" to "SUCCESS", "properties" to data.documentFields),
            "user_permissions" to mapOf("responseStatus" to "SUCCESS", "data" to permissionObjects.map { name ->
                mapOf("name__v" to name, "permissions" to mapOf(
                    "create" to (name == "station_manager_activity__v"), "read" to true, "edit" to false, "delete" to false,
                ))
            }),
            "vault_version" to mapOf("responseStatus" to "SUCCESS", "properties" to listOf(mapOf("version" to vault.version))),
            "station_configuration" to mapOf("responseStatus" to "SUCCESS",
                "properties" to listOf(mapOf("station__vr.station_configuration__v" to configuration))),
            "station_document_metadata" to mapOf("responseStatus" to "SUCCESS", "properties" to listOf(mapOf(
                "download_link" to "app/quality/stationmanager/files/$token", "document_count" to rows.size,
            ))),
        ))
    }

    // ---- files and logs ---------------------------------------------------------------------------

    private fun rendition(vault: VaultInfo, documentId: String, major: String, minor: String, type: String): Reply {
        val document = documentId.toIntOrNull()?.let { data.document(vault.id, it) }
            ?: return failure("INVALID_DATA", "Document $documentId does not exist.")
        if (major.toIntOrNull() != document.major || minor.toIntOrNull() != document.minor) {
            return failure("INVALID_DATA", "Document $documentId has no version $major.$minor.")
        }
        missingFiles[document.id]?.let { return Reply(it, "text/plain;charset=UTF-8", "No file for document $documentId.".toByteArray()) }
        val rendition = document.renditions.firstOrNull { it.type == type }
            ?: return failure("INVALID_DATA", "Document $documentId has no rendition $type.")
        val contentType = when (rendition.file.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
        return Reply(200, contentType, rendition.file.readBytes(), mapOf("Content-Disposition" to "attachment;filename=\"${rendition.file.name}\""))
    }

    private fun uploadLogs(body: ByteArray): Reply {
        val lines = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonArray }.getOrNull()
            ?: return failure("INVALID_DATA", "The log body is not a JSON array.")
        lines.forEach { line -> (line as? JsonObject)?.let(logs::add) }
        return success("data" to mapOf("received" to lines.size))
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private fun newId(prefix: String): String = prefix + (++recordCounter).toString().padStart(12, '0')

    private fun now(): String = Instant.now().toString()

    private fun success(vararg fields: Pair<String, Any?>): Reply =
        jsonReply(mapOf("responseStatus" to "SUCCESS") + fields)

    private fun failure(type: String, message: String): Reply =
        jsonReply(mapOf("responseStatus" to "FAILURE", "errors" to listOf(mapOf("type" to type, "message" to message))))

    private fun itemFailure(message: String): Map<String, Any> =
        mapOf("responseStatus" to "FAILURE", "errors" to listOf(mapOf("type" to "INVALID_DATA", "message" to message)))

    private fun notFound(path: String): Reply =
        Reply(404, "text/plain;charset=UTF-8", "No such endpoint: $path".toByteArray())

    private fun jsonReply(value: Map<String, Any?>): Reply =
        Reply(200, "application/json;charset=UTF-8", toJson(value).toString().toByteArray())

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map(::toJson))
        else -> JsonPrimitive(value.toString())
    }

    private fun textOf(value: Any): String? = when (value) {
        is JsonNull -> null
        is JsonPrimitive -> value.content
        is JsonElement -> value.toString()
        else -> value.toString()
    }

    /** A JSON body as a list of records: an array of objects, or one object. */
    private fun jsonItems(body: ByteArray): List<JsonObject>? =
        when (val json = runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull()) {
            is JsonArray -> json.map { it as? JsonObject ?: return null }
            is JsonObject -> listOf(json)
            else -> null
        }

    private fun form(body: ByteArray): Map<String, String> = pairs(body.decodeToString(), plusIsSpace = true)

    private fun queryParams(rawQuery: String?): Map<String, String> = pairs(rawQuery ?: "", plusIsSpace = false)

    private fun pairs(text: String, plusIsSpace: Boolean): Map<String, String> =
        text.split("&").filter { it.isNotEmpty() }.associate { pair ->
            decode(pair.substringBefore("="), plusIsSpace) to decode(pair.substringAfter("=", ""), plusIsSpace)
        }

    /** Percent-decoding as UTF-8; "+" is a space only in form bodies. */
    private fun decode(text: String, plusIsSpace: Boolean): String {
        val bytes = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == '%' && i + 2 < text.length -> {
                    bytes.write(text.substring(i + 1, i + 3).toInt(16)); i += 3
                }
                c == '+' && plusIsSpace -> { bytes.write(' '.code); i++ }
                else -> { bytes.write(c.toString().toByteArray()); i++ }
            }
        }
        return bytes.toString(Charsets.UTF_8)
    }
}

/** Runs the stand-in on its own: `vaultserver.VaultServerKt [dataDir]`; prints the login DNS for the app's login URL setting. */
fun main(args: Array<String>) {
    val server = VaultServer(File(args.firstOrNull() ?: "stubs/server/data")).start()
    println("Vault stand-in on ${server.baseUrl}, login DNS ${server.loginDns}")
    Thread.currentThread().join()
}
