/*
 * Robolectric tests of language switching that start the app through AppHost and read the issue
 * shelf and its popup menu. With 'it' and 'en' allowed through useLanguages, a call to
 * setActiveLanguage changes the stored language, the JVM default locale and the app configuration
 * locale, rebuilds the menu's items and reloads the shelf's issues. With no allowed languages,
 * nothing is filtered, the menu has no language row, and an edition's name uses edizione_<lang>
 * only when that key exists.
 */
package com.dallerix.zainet;

import static com.dallerix.zainet.ShelfTestSupport.issues;
import static com.dallerix.zainet.ShelfTestSupport.latestPopup;
import static com.dallerix.zainet.ShelfTestSupport.rows;
import static com.dallerix.zainet.ShelfTestSupport.showIssueShelf;
import static com.dallerix.zainet.ShelfTestSupport.useLanguages;
import static com.dallerix.zainet.ShelfTestSupport.views;
import static com.dallerix.zainet.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evsano.JSONObjectEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private final Locale m_locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(m_locale);
    }

    /** setActiveLanguage stores and sets the language; the main menu and the issue shelf refresh. */
    @Test
    public void activeLanguageIsSetAndTheShelfShowsItsIssues() throws Exception {
        MainActivity activity = AppHost.start();
        // Installed before the shelf is shown. With these two languages, edition 672 lists only
        // issue 2001 until the switch below, while the unfiltered test sees both 2002 and 2001.
        useLanguages("it", "en");
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        shelf.didSelectEdizioneId("672");
        waitFor(() -> issues(shelf).equals(Collections.singletonList("2001")));

        shelf.getView().findViewById(R.id.menuBtn).performClick();
        ListView menu = views(latestPopup().getContentView(), ListView.class).get(0);
        assertTrue(rows(menu).contains("Cambia lingua"));
        // Kept to compare by identity after the switch: a different object at row 0 shows that the
        // adapter's items were rebuilt.
        Object shownItem = menu.getAdapter().getItem(0);

        ZainetManager.getInstance().setActiveLanguage("en");

        assertEquals("en", ZainetManager.getInstance().getActiveLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
        assertNotSame(shownItem, menu.getAdapter().getItem(0));
        // waitFor polls for up to 15 seconds because the shelf reloads on its own, and the list
        // must turn to issue 2002 alone.
        waitFor(() -> issues(shelf).equals(Collections.singletonList("2002")));
    }

    /** Without allowed languages: no filter and no language item; edition names follow edizione_<lang>. */
    @Test
    public void withoutLanguagesNothingIsFilteredAndNamesFollowTheLanguage() throws Exception {
        MainActivity activity = AppHost.start();
        ZainetElencoNumeriBookshelfController shelf = showIssueShelf(activity);
        shelf.didSelectEdizioneId("672");
        // Both issues, 2002 first, show that no language filter is applied.
        waitFor(() -> issues(shelf).equals(Arrays.asList("2002", "2001")));
        shelf.getView().findViewById(R.id.menuBtn).performClick();
        ListView menu = views(latestPopup().getContentView(), ListView.class).get(0);
        assertTrue(rows(menu).contains("FAQ"));
        // The FAQ row proves the menu rows were read, so the missing language row is a real
        // absence.
        assertFalse(rows(menu).contains("Cambia lingua"));

        ZainetEdizione edizione = new ZainetEdizione();
        edizione.loadFromJSONObject(new JSONObjectEx("{\"edizioneid\": \"672\", \"edizione\": \"Supplementi\", \"edizione_en\": \"Supplements\"}"));
        assertEquals("Supplementi", edizione.getNome());
        ZainetManager.getInstance().setActiveLanguage("en");
        assertEquals("Supplements", edizione.getNome());
        // There is no edizione_de key, so getNome falls back to the plain edizione value.
        ZainetManager.getInstance().setActiveLanguage("de");
        assertEquals("Supplementi", edizione.getNome());
    }
}
