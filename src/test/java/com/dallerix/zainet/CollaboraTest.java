package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CollaboraTest {

    @Test
    public void collaboraSendsTheRequestAndResetsTheForm() {
        View form = openCollabora();
        fill(form, R.id.nomeEdt, "Giulia");
        fill(form, R.id.cognomeEdt, "Verdi");
        // The address has spaces around it so the assertion on the sent value can show that it is
        // trimmed before sending.
        fill(form, R.id.emailEdt, " giulia.verdi@scuola.example ");
        fill(form, R.id.scuolaEdt, "Liceo Galilei");
        fill(form, R.id.comuneEdt, "Trento");
        fill(form, R.id.classeEdt, "3B");
        fill(form, R.id.noteEdt, "Scrivo di sport");
        // Only two of the three boxes are ticked, so the three collaboration flags should arrive
        // as 1, 0, 1.
        form.findViewById(R.id.zainetChk).performClick();
        form.findViewById(R.id.giornalinoChk).performClick();
        // The count before sending is the index the new request will have, so requests recorded by
        // other tests in the shared backend do not disturb the lookup below.
        int before = AppHost.backend().collaborationRequests().size();

        form.findViewById(R.id.okBtn).performClick();
        // The loader is still visible right after the click, so the request runs asynchronously
        // and the test has to wait for it to end.
        assertEquals(View.VISIBLE, form.findViewById(R.id.loader).getVisibility());
        assertTrue(AppHost.waitFor(() -> form.findViewById(R.id.loader).getVisibility() != View.VISIBLE, 10000));

        BackendStandIn.Request sent = AppHost.backend().collaborationRequests().get(before);
        assertEquals("Giulia", sent.get("nome"));
        assertEquals("giulia.verdi@scuola.example", sent.get("email"));
        assertEquals("Liceo Galilei", sent.get("istituto"));
        assertEquals("Trento", sent.get("istituto_localita"));
        assertEquals("3B", sent.get("classe"));
        assertEquals("Scrivo di sport", sent.get("note"));
        assertEquals("1", sent.get("collaborazione_zainet"));
        assertEquals("0", sent.get("collaborazione_looksmart"));
        assertEquals("1", sent.get("collaborazione_giornalini"));
        assertEquals("La tua richiesta è stata inviata alla redazione", lastMessage());
        // After success the form is reset: one text field at each end of the form and a ticked box
        // are checked as cleared.
        assertEquals("", ((TextView) form.findViewById(R.id.nomeEdt)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.noteEdt)).getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.zainetChk)).isChecked());
    }

    @Test
    public void collaboraChecksTheFieldsInOrder() {
        View form = openCollabora();
        // The count of calls to this backend method lets the last assertion prove that no refused
        // submit reached the server.
        int before = AppHost.backend().received("inviarichiestacollaborazione").size();
        // A name made only of spaces is treated as empty.
        fill(form, R.id.nomeEdt, "   ");
        assertEquals("Scrivi il tuo nome", okMessage(form));
        fill(form, R.id.nomeEdt, "Giulia");
        assertEquals("Scrivi il tuo cognome", okMessage(form));
        fill(form, R.id.cognomeEdt, "Verdi");
        assertEquals("Scrivi il tuo indirizzo e-mail", okMessage(form));
        // A non-empty address with nothing after the @ fails the format check, which has its own
        // message.
        fill(form, R.id.emailEdt, "giulia.verdi@");
        assertEquals("Scrivi un indirizzo email valido", okMessage(form));
        fill(form, R.id.emailEdt, "giulia.verdi@scuola.example");
        assertEquals("Scrivi il nome della tua scuola", okMessage(form));
        fill(form, R.id.scuolaEdt, "Liceo Galilei");
        assertEquals("Scrivi il comune della tua scuola", okMessage(form));
        fill(form, R.id.comuneEdt, "Trento");
        // Notes and checkboxes are never filled here; the class is the field that still blocks
        // sending.
        assertEquals("Per favore indica la classe che frequenti", okMessage(form));
        assertEquals(before, AppHost.backend().received("inviarichiestacollaborazione").size());
    }

    private static View openCollabora() {
        MainActivity activity = AppHost.start();
        TabHost tabHost = AppHost.tabHost(activity);
        // The label is checked before switching, so a change in tab order fails here rather than
        // on a missing view.
        assertEquals("Collabora", shadowOf(shadowOf(tabHost).getSpecByTag("3")).getIndicatorLabel());
        tabHost.setCurrentTab(3);
        return shadowOf(shadowOf(tabHost).getSpecByTag("3")).getContentView();
    }

    private static void fill(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Each expected message differs from the one before, so a click that raised no new alert would
     * fail on the stale message.
     */
    private static String okMessage(View form) {
        form.findViewById(R.id.okBtn).performClick();
        return lastMessage();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
