package app.cache

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cache2.VaultDocument
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.objects.VaultJSONDocumentField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.Date
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class CacheValuesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun gmt(s: String) = Date.from(java.time.Instant.parse(s))

    @Test
    fun timeOfDayAndDurationRules() {
        assertEquals(7 to 5, DateTimeUtils.parseTimeOfDay("7:5"))
        for (bad in listOf("24:00", "10:60", "10:00x", "")) assertNull(bad, DateTimeUtils.parseTimeOfDay(bad))
        val now = gmt("2024-03-10T08:30:00Z")
        assertEquals(gmt("2024-03-09T10:00:00Z"), DateTimeUtils.applyTimeOfDay("10:00", now))
        assertEquals(gmt("2024-03-10T07:00:00Z"), DateTimeUtils.applyTimeOfDay("07:00", now))
        assertNull(DateTimeUtils.applyTimeOfDay("7am", now))
        assertEquals(1, DateTimeUtils.hoursBetween(now, Date(now.time + 90 * 60_000)))
        assertNull(DateTimeUtils.hoursBetween(now, Date(now.time + 30 * 60_000)))
        assertEquals("45 minutes", DateTimeUtils.formatDuration(45, ctx))
        assertEquals("1 hour", DateTimeUtils.formatDuration(60, ctx))
        assertEquals("2 hours", DateTimeUtils.formatDuration(125, ctx))
        assertEquals("2024-03-10T08:30:00.000Z", DateTimeUtils.formatUtc(now))
        assertEquals("2024-03-01 02:05 PM UTC", DateTimeUtils.formatIsoInstant("2024-03-01T14:05:00Z", TimeZone.getTimeZone("UTC")))
        assertNull(DateTimeUtils.formatIsoInstant("2024-03-01 14:05"))
    }

    @Test
    fun fieldValuesAreShownAsText() {
        val doc = VaultDocument(JSONObject("""{"s":"Pump","i":4,"d":2.5,"t":true,"f":false,"a":["A",3,"B"],"o":{"x":1}}"""))
        val shown = listOf("s", "i", "d", "t", "f", "a", "o", "missing").map { CacheFieldDefinitions.getFieldValueAsString(ctx, doc, it) }
        assertEquals(listOf("Pump", "4", "2.5", "Yes", "No", "A, B", "", ""), shown)
    }

    @Test
    fun savedFieldListsKeepTheCallersFieldsOnce() {
        val vault = Vault(1001, "North", "https://north.test")
        assertEquals(CacheFieldDefinitions.documentFields.map { it.fieldName },
            CacheFieldDefinitions.loadFieldsOrDefault("JSONCache", vault, ctx).map { it.fieldName })
        val mine = VaultJSONDocumentField("name__v", FieldType.TEXT, "custom.name")
        CacheFieldDefinitions.saveCustomFields(listOf(mine, CacheFieldDefinitions.createTextField("line__c")), "JSONCache", vault, ctx)
        val loaded = CacheFieldDefinitions.loadFieldsOrDefault("JSONCache", vault, ctx)
        assertEquals(listOf("name__v", "line__c", "previous_document_number__c", "previous_document_number__vs", "id"),
            loaded.take(5).map { it.fieldName })
        assertEquals("custom.name", loaded[0].internalJSONFieldName)
        assertEquals(loaded.size, loaded.map { it.fieldName }.toSet().size)
        CacheFieldDefinitions.deleteCache("JSONCache", vault, ctx)
        assertEquals(CacheFieldDefinitions.documentFields.size, CacheFieldDefinitions.loadFieldsOrDefault("JSONCache", vault, ctx).size)
    }
}
