/*
 * Robolectric tests that call the static helpers of utils directly with literal inputs and check
 * their results: splitting, setting a URL parameter, turning JSON into a map, joining and renaming
 * paths, extracting a zip and fetching JSON over HTTP. The unzip test builds its archives with
 * zip() inside the TemporaryFolder, so every file it writes is removed after the test. The getJSON
 * test answers from a LocalServer and then aims at a port that was just closed.
 */
package com.evsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void safeSplitTakesTheSeparatorLiterallyAndDropsEmptyParts() {
        // The separator is matched as plain text, each part is trimmed, and blank parts are
        // dropped, so " 1, ,2 ," gives {"1", "2"}.
        assertArrayEquals(new String[]{"1", "2"}, utils.safeSplit(",", " 1, ,2 ,"));
        // As a regex "." would match every character; getting {"a", "b"} shows it is taken
        // literally.
        assertArrayEquals(new String[]{"a", "b"}, utils.safeSplit(".", "a.b"));
        // Input that is only whitespace gives an empty array, not one blank part.
        assertArrayEquals(new String[0], utils.safeSplit(",", "  "));
    }

    @Test
    public void urlSetParamReplacesTheValueAndKeepsTheRest() {
        // The new value is form-encoded (space as "+", "&" as "%26"), "a=1" and the fragment
        // "#top" are kept, and here the replaced "b" ends up after "a".
        assertEquals("http://h/p?a=1&b=x+y%26z#top", utils.urlSetParam("http://h/p?b=2&a=1#top", "b", "x y&z"));
        // A URL with no query gets one started with "?".
        assertEquals("http://h/p?lang=en", utils.urlSetParam("http://h/p", "lang", "en"));
    }

    @Test
    public void toMapKeepsJsonTypesAndLeavesNullsOut() throws Exception {
        // One value of each JSON type plus an explicit null under "z".
        Map<String, Object> map = utils.toMap(new JSONObject("{\"s\":\"x\",\"n\":3,\"b\":true,\"a\":[1],\"z\":null}"));
        // Five keys go in and four come out, because the null is dropped.
        assertEquals(4, map.size());
        assertEquals(3, map.get("n"));
        assertEquals(true, map.get("b"));
        // Arrays stay as JSONArray.
        assertTrue(map.get("a") instanceof JSONArray);
        assertFalse(map.containsKey("z"));
    }

    @Test
    public void pathsAreJoinedAndRenamedOnTheLastSegment() {
        // The trailing slash of the first part and the leading slash of the second collapse into
        // one separator.
        assertEquals("a/b/c.pdf", utils.appendPath("a/b/", "/c.pdf"));
        assertEquals("c.pdf", utils.appendPath("", "c.pdf"));
        // Only the last segment's extension is replaced, so the dot in "dir.v2" is left alone.
        assertEquals("dir.v2/pagina.png", utils.changeFileExtension("dir.v2/pagina.jpg", ".png"));
        // A name without an extension gets one added.
        assertEquals("dir.v2/pagina.png", utils.changeFileExtension("dir.v2/pagina", ".png"));
        // Query and fragment are stripped before the last segment is taken.
        assertEquals("b.pdf", utils.basename("http://h/a/b.pdf?x=1#f"));
        // The dots in the directory and in the query value are ignored.
        assertEquals(".pdf", utils.getFileExtension("http://h/a.v1/b.pdf?x=1.2"));
        assertEquals("", utils.getFileExtension("http://h/a.v1/b"));
    }

    @Test
    public void unzipExtractsFoldersAndRefusesAnEntryOutsideTheTarget() throws Exception {
        // The target folder does not exist yet, and the extraction still succeeds.
        File dest = new File(tmp.getRoot(), "numero");
        utils.unzip(zip("ok.zip", "pagine/", "pagine/1.txt").getPath(), dest.getPath());
        // The extracted file holds its own entry name, as zip() writes it.
        assertEquals("pagine/1.txt", utils.getStringFromFile(new File(dest, "pagine/1.txt").getPath()));

        try {
            // "../fuori.txt" would resolve into the temporary root, beside the target folder, so
            // the whole extraction must throw an IOException.
            utils.unzip(zip("evil.zip", "pagine/2.txt", "../fuori.txt").getPath(), dest.getPath());
            fail("an entry outside the folder must fail the extraction");
        } catch (IOException expected) {
        }
        // The escaping entry left no file outside the target.
        assertFalse(new File(tmp.getRoot(), "fuori.txt").exists());
    }

    @Test
    public void getJSONAnswersNullWhenTheServerFails() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Three routes: valid JSON, valid JSON with status 500, and status 200 with a body
            // that is not JSON.
            server.answer("/ok", 200, "{\"esito\":1}".getBytes(StandardCharsets.UTF_8))
                    .answer("/errore", 500, "{\"esito\":0}".getBytes(StandardCharsets.UTF_8))
                    .answer("/html", 200, "<html></html>".getBytes(StandardCharsets.UTF_8));
            assertEquals(1, utils.getJSON(server.url("/ok")).getInt("esito"));
            // The overload that takes request parameters must give the same result.
            assertEquals(1, utils.getJSON(server.url("/ok"), Collections.singletonMap("u", "x")).getInt("esito"));
            // Status 500 gives null even though the body is valid JSON.
            assertNull(utils.getJSON(server.url("/errore")));
            assertNull(utils.getJSON(server.url("/errore"), Collections.singletonMap("u", "x")));
            assertNull(utils.getJSON(server.url("/html")));
        }
        int closedPort;
        // Port 0 lets the system pick a free port; once the try block closes the socket, nothing
        // listens there and the request cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(utils.getJSON("http://127.0.0.1:" + closedPort + "/getNumeri/3"));
    }

    /** A zip holding the given entries, each file entry with its own name as text. */
    private File zip(String file, String... entries) throws IOException {
        File zip = tmp.newFile(file);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Names ending in "/" are folder entries and get no body.
                if (!entry.endsWith("/")) out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
