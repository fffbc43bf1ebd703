/*
 * Robolectric tests for models and utilities: DataEntryModel rows over SQLite, ListSectionManager
 * positions, VCard text and JSON, CircularArray and TimeSpan, FieldsMapModel typed reads,
 * JSONObjectEx helpers, UniqueListSharedSettingsV2 persistence and HttpFilesCache downloads. Nota
 * is the row model under test. It takes its database helper from a static field that each database
 * test must set before creating any Nota. The cache test serves images from LocalServer and checks
 * request counts to tell reads from disk apart from downloads.
 */
package com.evsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** A table row model as a caller writes one: a subclass naming its table and key. */
    public static class Nota extends DataEntryModel<Integer> {
        /**
         * Set by each test before any Nota is constructed, since the constructor passes it to
         * DataEntryModel.
         */
        static SQLiteOpenHelper s_db;

        public Nota() {
            super(s_db, "nota", "id");
        }
    }

    @Test
    public void dataEntryModelSavesLoadsListsAndDeletesRows() {
        Nota.s_db = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "note.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Test schema: an autoincrement key named id plus two data columns.
                db.execSQL("create table nota (id integer primary key autoincrement, titolo text, voto integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Nota first = new Nota();
        first.set("titolo", "Prima");
        first.set("voto", 7);
        // saveToDB on a new row inserts it and returns the generated key; saving a loaded row
        // updates it and returns the same key.
        Integer id = first.saveToDB();
        Nota other = new Nota();
        other.set("titolo", "Altra");
        assertNotNull(other.saveToDB());

        Nota read = new Nota();
        assertTrue(read.loadFromDB(id));
        assertEquals("Prima", read.getAsString("titolo", null));
        assertEquals(Integer.valueOf(7), read.getAsInteger("voto", 0));
        read.set("voto", 8);
        assertEquals(id, read.saveToDB());

        // getAll with an order column returns rows sorted by title, so "Altra" comes before
        // "Prima".
        List<Nota> all = new Nota().getAll(Nota.class, "titolo");
        assertEquals(2, all.size());
        assertEquals("Altra", all.get(0).getAsString("titolo", null));
        assertEquals(Integer.valueOf(8), all.get(1).getAsInteger("voto", 0));

        // After the delete, loading that key fails, and getAll with a null order still lists the
        // one remaining row.
        read.deleteFromDB();
        assertFalse(new Nota().loadFromDB(id));
        assertEquals(1, new Nota().getAll(Nota.class, null).size());
    }

    @Test
    public void dataEntryModelClosesItsCursorsAndReportsARowNotWritten() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records each cursor the model opens, so the test can check that every
        // one is closed after a load and a getAll.
        Nota.s_db = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "cursori.db", (db, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table nota (id integer primary key autoincrement, titolo text)");
                // A note without a title is dropped, with no error.
                db.execSQL("create trigger senza_titolo before insert on nota when new.titolo is null begin select raise(ignore); end");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Nota first = new Nota();
        first.set("titolo", "Prima");
        assertTrue(new Nota().loadFromDB(first.saveToDB()));
        assertEquals(1, new Nota().getAll(Nota.class, null).size());
        assertEquals(2, cursors.size());
        assertTrue(cursors.get(0).isClosed() && cursors.get(1).isClosed());

        Nota untitled = new Nota();
        untitled.set("titolo", null);
        // The trigger ignores the insert, so saveToDB returns null and the model gets no id.
        assertNull(untitled.saveToDB());
        assertNull(untitled.get("id"));
    }

    @Test
    public void listSectionManagerMapsFlatPositionsOntoSections() {
        // Two sections: a titled one with two items and an untitled one with three, giving flat
        // positions 0 to 4.
        ListSectionManager list = new ListSectionManager();
        ListSectionManager.ListSection year = new ListSectionManager.ListSection("2024");
        year.addItem("gen");
        year.addItem("feb");
        list.addSection(year);
        list.addSection().setItems(new ArrayList<>(Arrays.asList("ott", "nov", "dic")));

        assertEquals(5, list.getNumItems());
        // Position 3 is past the first section's 2 items, so it is row 3 - 2 = 1 of section 1, the
        // item "nov".
        assertEquals("nov", list.getItem(3));
        assertEquals(1, list.getSectionNum(3));
        assertEquals(1, list.getRowNum(3));
        assertEquals("2024", list.getSectionFromPosition(1).getTitle());
        // Positions out of range, 5 past the end and -1 before the start, yield null instead of
        // throwing.
        assertNull(list.getItem(5));
        assertNull(list.getIndexPath(-1));
    }

    @Test
    public void vcardTextAndJsonRoundTrip() throws Exception {
        VCard card = new VCard();
        card.titolo = "Dott.";
        card.nome = "Anna";
        card.cognome = "Verdi";
        card.ente = "Medialab";
        card.cellulare = "333 1234567";
        card.indirizzo_lavoro = "Via Roma 1";
        card.cap_lavoro = "20100";
        card.localita_lavoro = "Milano";
        card.provincia_lavoro = "MI";
        card.nazione_lavoro = "Italia";
        card.email = "anna@example.it";
        card.web = "www.example.it";
        String text = "BEGIN:VCARD\nVERSION:3.0\nN:Verdi;Anna;;Dott.\nFN:Anna Verdi\nTITLE:Dott.\nORG:Medialab\n"
                + "TEL;TYPE=CELL,VOICE:333 1234567\nADR;TYPE=WORK:;;Via Roma 1;Milano;MI;20100;Italia\n"
                + "LABEL;TYPE=WORK:Via Roma 1\\n20100 - Milano(MI)\\nItalia\n"
                + "EMAIL;TYPE=PREF,INTERNET:anna@example.it\nURL:http://www.example.it\nEND:VCARD";
        assertEquals(text, card.getVcard());

        VCard copy = new VCard();
        // A JSON round trip must reproduce the same text, so toJSON and loadFromJSON together must
        // carry every field that is set.
        copy.loadFromJSON(card.toJSON());
        assertEquals(text, copy.getVcard());
        // A JSON null given name leaves the full name as just the surname.
        copy.loadFromJSON(new JSONObject("{\"nome\":null,\"cognome\":\"Bianchi\"}"));
        assertEquals("Bianchi", copy.getNomeCompleto());
    }

    @Test
    public void circularArrayCyclesBothWaysAndTimeSpanSplitsADifference() {
        CircularArray<String> banners = new CircularArray<>(Arrays.asList("a", "b", "c"));
        // getNext wraps from the last item back to the first.
        assertEquals(Arrays.asList("a", "b", "c", "a"),
                Arrays.asList(banners.getNext(), banners.getNext(), banners.getNext(), banners.getNext()));
        // After the wrap to "a", getPrev steps back to "c"; after reset, getPrev also gives "c",
        // the last item.
        assertEquals("c", banners.getPrev());
        banners.reset();
        assertEquals("c", banners.getPrev());
        // A null source list makes getNext return null.
        assertNull(new CircularArray<String>(null).getNext());

        // 90061001 ms = 86400000 + 3600000 + 60000 + 1000 + 1, so each unit comes out as 1; the
        // later date is passed first.
        TimeSpan span = new TimeSpan(new Date(90061001L), new Date(0));
        assertEquals(Arrays.asList(1L, 1L, 1L, 1L, 1L),
                Arrays.asList(span.days, span.hours, span.minutes, span.seconds, span.milliseconds));
    }

    @Test
    public void fieldsMapModelReadsServerValuesByType() throws Exception {
        FieldsMapModel model = new FieldsMapModel(utils.toMap(new JSONObject("{\"id\":\"42\",\"scala\":\"4.2\","
                + "\"gratuita\":\"Y\",\"attiva\":0,\"prezzo\":\"2.5\",\"data\":\"2024-03-05 10:20:30\","
                + "\"giorno\":\"2024-03-05\",\"pagine\":[1,2],\"nota\":null}")));
        assertEquals(Integer.valueOf(42), model.getAsInteger("id", 0));
        // "4.2" is not an integer, so getAsInteger returns the default -1 rather than truncating
        // it.
        assertEquals(Integer.valueOf(-1), model.getAsInteger("scala", -1));
        assertEquals(2.5, model.getAsDouble("prezzo", 0.0), 0);
        // "Y" reads as true, the number 0 as false, and a missing key gives the default.
        assertTrue(model.getAsBoolean("gratuita", false));
        assertFalse(model.getAsBoolean("attiva", true));
        assertTrue(model.getAsBoolean("manca", true));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.parse("2024-03-05 10:20:30"), model.getAsDate("data", null));
        // A date-only string parses to midnight of that day.
        assertEquals(format.parse("2024-03-05 00:00:00"), model.getAsDate("giorno", null));
        assertEquals(2, model.getAsJSONArray("pagine", null).length());
        // A JSON null is read as absent and the default is returned.
        assertEquals("-", model.getAsString("nota", "-"));

        // select keeps only the keys present, so the missing key adds nothing; sizeExcludingField
        // counts every key but the one named, and toJSON writes id back as the string it was.
        FieldsMap some = model.getFields().select(new String[]{"id", "prezzo", "manca"});
        assertEquals(2, some.size());
        assertEquals(1, some.sizeExcludingField("id"));
        assertEquals("42", some.toJSON().getString("id"));
    }

    @Test
    public void jsonObjectExReadsNullsNestedObjectsAndColumnRows() throws Exception {
        JSONObjectEx json = new JSONObjectEx("{\"titolo\":\"Zainet\",\"numero\":12,\"nota\":null,"
                + "\"banner\":{\"id\":11},\"righe\":{\"columns\":[\"id\",\"n\"],\"rows\":[[1,\"a\"],[2],[3,\"c\"]]}}");
        // nullOrString turns the number into text and gives null for both a JSON null and a
        // missing key; emptyOrString gives an empty string for null.
        assertEquals("12", json.nullOrString("numero"));
        assertNull(json.nullOrString("nota"));
        assertNull(json.nullOrString("manca"));
        assertEquals("", json.emptyOrString("nota"));
        assertEquals(11, json.optJSONObjectEx("banner").getInt("id"));
        // optJSONObjectEx returns null when the value is a string rather than an object.
        assertNull(json.optJSONObjectEx("titolo"));

        // decodeCSVJson turns a columns-and-rows object into one object per row. The middle row
        // has fewer cells than columns and is dropped, leaving two. An object with no columns
        // gives an empty array.
        JSONArray rows = JSONObjectEx.decodeCSVJson(json.getJSONObject("righe"));
        assertEquals(2, rows.length());
        assertEquals("c", rows.getJSONObject(1).getString("n"));
        assertEquals(0, JSONObjectEx.decodeCSVJson(new JSONObject()).length());
    }

    @Test
    public void uniqueListSurvivesAReload() {
        Application app = RuntimeEnvironment.getApplication();
        // Adding a duplicate keeps a single copy, and a value holding a comma and quotes must come
        // back unchanged.
        UniqueListSharedSettingsV2 saved = new UniqueListSharedSettingsV2(app, "Zainet", "scaricati");
        saved.add("1003");
        saved.add("a, \"b\"");
        saved.add("1003");

        // A new instance on the same group and key reads back the saved items in insertion order;
        // a different key sees none of them.
        UniqueListSharedSettingsV2 reloaded = new UniqueListSharedSettingsV2(app, "Zainet", "scaricati");
        assertEquals(Arrays.asList("1003", "a, \"b\""), reloaded.getItems());
        assertTrue(reloaded.contains("a, \"b\""));
        assertFalse(new UniqueListSharedSettingsV2(app, "Zainet", "altro").contains("1003"));
    }

    @Test
    public void httpFilesCacheDownloadsOnceChecksTheCrcAndCleansUp() throws Exception {
        try (LocalServer server = new LocalServer()) {
            byte[] png = LocalServer.png(20, 20);
            server.answer("/cover.png", 200, png).answer("/old.png", 200, png).answer("/missing.png", 404, new byte[0]);
            // The cache lives in a "covers" folder under the app cache directory, with one file
            // per URL that keeps the URL's extension.
            HttpFilesCache cache = new HttpFilesCache("covers");
            String url = server.url("/cover.png");
            String path = cache.getFilePathForUrl(url);
            assertTrue(path.startsWith(new File(RuntimeEnvironment.getApplication().getCacheDir(), "covers") + "/"));
            assertTrue(path.endsWith(".png"));

            // The second read is served from disk, so the server sees a single request.
            assertNotNull(cache.getCachedBitmap(url));
            assertNotNull(cache.getCachedBitmap(url));
            assertEquals(1, server.hits("/cover.png"));
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png)));
            // A matching MD5 given in upper case keeps the file, while a mismatching value makes
            // the cache download it again.
            cache.checkCachedFileWithCRC(url, md5.toUpperCase());
            assertEquals(1, server.hits("/cover.png"));
            cache.checkCachedFileWithCRC(url, "0123456789abcdef0123456789abcdef");
            assertEquals(2, server.hits("/cover.png"));

            // A 404 answer leaves no file behind.
            cache.getCachedBitmap(server.url("/missing.png"));
            assertFalse(new File(cache.getFilePathForUrl(server.url("/missing.png"))).exists());

            String old = server.url("/old.png");
            cache.getCachedBitmap(old);
            assertTrue(new File(cache.getFilePathForUrl(old)).exists());
            // Cleaning with a list of needed URLs deletes the other cached files and keeps the
            // listed one.
            cache.cleanCacheDirWithNeededFiles(Arrays.asList(url));
            assertFalse(new File(cache.getFilePathForUrl(old)).exists());
            assertTrue(new File(path).exists());
        }
    }
}
