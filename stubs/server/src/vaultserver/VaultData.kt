// Stand-in for the document-vault REST server (test side): the content it serves, read from the
// data folder (vault-data.json plus the rendition files under files/) and held in memory, so the
// records the app creates and the documents a test adds live for one server run.
package vaultserver

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class User(
    val username: String,
    val password: String,
    val userId: Int,
    val vaultIds: List<Int>,
    val admin: Boolean,
    /** Client-application permission of the station manager app ("enable" / "enable_appstore"). */
    var clientEnabled: Boolean,
    var appStoreEnabled: Boolean,
)

class VaultInfo(val id: Int, val name: String, var version: String)

class Rendition(val type: String, val file: File)

class Document(
    val id: Int,
    val vaultId: Int,
    var major: Int,
    var minor: Int,
    val fields: MutableMap<String, String>,
    val renditions: MutableList<Rendition>,
    val supportingDocumentIds: MutableList<Int>,
)

class StationDocument(
    val id: String,
    val stationId: String,
    val documentId: Int,
    val categories: List<Pair<String, String>>,
)

class VaultData(dataDir: File) {
    val users: List<User>
    val vaults: List<VaultInfo>
    /** Field definitions of the documents, as the sync's document_fields part lists them. */
    val documentFields: JsonArray
    val documents: MutableList<Document>
    val stationDocuments: MutableList<StationDocument>
    /** Object records per vault id and object name (station__v, station_device__v, ...). */
    val records: MutableMap<Pair<Int, String>, MutableList<MutableMap<String, JsonElement>>> = LinkedHashMap()

    init {
        val root = Json.parseToJsonElement(File(dataDir, "vault-data.json").readText()).jsonObject
        users = root.getValue("users").jsonArray.map { it.jsonObject }.map { json ->
            val permission = json["client_permission"]?.jsonObject
            User(
                json.text("username")!!, json.text("password")!!, json.getValue("user_id").jsonPrimitive.int,
                json.getValue("vaults").jsonArray.map { it.jsonPrimitive.int },
                json["admin"]?.jsonPrimitive?.booleanOrNull ?: false,
                permission?.get("enable")?.jsonPrimitive?.boolean ?: false,
                permission?.get("enable_appstore")?.jsonPrimitive?.boolean ?: false,
            )
        }
        vaults = root.getValue("vaults").jsonArray.map { it.jsonObject }.map {
            VaultInfo(it.getValue("id").jsonPrimitive.int, it.text("name")!!, it.text("version")!!)
        }
        documentFields = root.getValue("document_fields").jsonArray
        documents = root.getValue("documents").jsonArray.map { it.jsonObject }.map { json ->
            Document(
                json.getValue("id").jsonPrimitive.int, json.getValue("vault").jsonPrimitive.int,
                json.getValue("major").jsonPrimitive.int, json.getValue("minor").jsonPrimitive.int,
                json.getValue("fields").jsonObject.mapValuesTo(LinkedHashMap()) { it.value.jsonPrimitive.content },
                json.getValue("renditions").jsonArray.map { it.jsonObject }
                    .mapTo(mutableListOf()) { Rendition(it.text("type")!!, File(dataDir, it.text("file")!!)) },
                json["supporting_documents"]?.jsonArray?.mapTo(mutableListOf()) { it.jsonPrimitive.int } ?: mutableListOf(),
            )
        }.toMutableList()
        stationDocuments = root.getValue("station_documents").jsonArray.map { it.jsonObject }.map { json ->
            StationDocument(
                json.text("id")!!, json.text("station")!!, json.getValue("document").jsonPrimitive.int,
                json.getValue("categories").jsonArray.map { it.jsonObject }
                    .map { it.text("public_key__v")!! to it.text("label__v")!! },
            )
        }.toMutableList()
        for (station in root.getValue("stations").jsonArray.map { it.jsonObject }) {
            val vaultId = station.getValue("vault").jsonPrimitive.int
            records.getOrPut(vaultId to "station__v") { mutableListOf() }
                .add(station.filterKeys { it != "vault" }.toMutableMap())
        }
    }

    fun objectRecords(vaultId: Int, objectName: String): MutableList<MutableMap<String, JsonElement>> =
        records.getOrPut(vaultId to objectName) { mutableListOf() }

    fun findRecord(vaultId: Int, objectName: String, id: String): MutableMap<String, JsonElement>? =
        objectRecords(vaultId, objectName).firstOrNull { it.text("id") == id }

    fun document(vaultId: Int, id: Int): Document? = documents.firstOrNull { it.vaultId == vaultId && it.id == id }

    /**
     * One row of the station-document metadata file: the station document's own fields, the
     * document's fields under "document__vr.", its categorizations, renditions and supporting-document
     * relationships. Values are text, as the app converts numbers and flags itself.
     */
    fun metadataRow(stationDocument: StationDocument, document: Document, modified: String): JsonObject {
        val row = LinkedHashMap<String, JsonElement>()
        row["id"] = JsonPrimitive(stationDocument.id)
        row["name__v"] = JsonPrimitive(document.fields["name__v"] ?: "")
        row["station__v"] = JsonPrimitive(stationDocument.stationId)
        row["modified_date__v"] = JsonPrimitive(modified)
        row["document__vr.id"] = JsonPrimitive(document.id.toString())
        row["document__vr.major_version_number__v"] = JsonPrimitive(document.major.toString())
        row["document__vr.minor_version_number__v"] = JsonPrimitive(document.minor.toString())
        row["document__vr.version_id"] = JsonPrimitive("${document.id}_${document.major}_${document.minor}")
        for ((name, value) in document.fields) row["document__vr.$name"] = JsonPrimitive(value)
        row["station_document_categorizations__vr"] = JsonObject(mapOf("data" to JsonArray(stationDocument.categories.map { (key, label) ->
            JsonObject(mapOf("public_key__v" to JsonPrimitive(key), "label__v" to JsonPrimitive(label)))
        })))
        row["rendition_metadata"] = JsonObject(mapOf("renditions__sysr" to JsonObject(mapOf("data" to JsonArray(document.renditions.map {
            JsonObject(mapOf(
                "rendition_type__sys" to JsonPrimitive(it.type),
                "size__sys" to JsonPrimitive(it.file.length().toString()),
                "md5checksum__sys" to JsonPrimitive(md5(it.file)),
            ))
        })))))
        row["relationship_metadata"] = JsonObject(mapOf("data" to JsonArray(relationships(document).map { rel ->
            JsonObject(rel.mapValues { JsonPrimitive(it.value.toString()) })
        })))
        return JsonObject(row)
    }

    /** Supporting-document relationships of [document] (source) to the current versions of its targets. */
    fun relationships(document: Document): List<Map<String, Any>> =
        document.supportingDocumentIds.mapNotNull { document(document.vaultId, it) }.map { target ->
            linkedMapOf(
                "id" to document.id * 1000 + target.id,
                "source_doc_id__v" to document.id,
                "source_major_version__v" to document.major,
                "source_minor_version__v" to document.minor,
                "target_doc_id__v" to target.id,
                "target_major_version__v" to target.major,
                "target_minor_version__v" to target.minor,
                "relationship_type__v" to "supporting_documents__vs",
            )
        }

    private fun md5(file: File): String =
        java.security.MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}

internal fun Map<String, JsonElement>.text(name: String): String? =
    (this[name] as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
