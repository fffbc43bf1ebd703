/*
 * Base for controllers that list editions: a click on a password-protected edition first asks for
 * the password, and once it is accepted the click is replayed; otherwise the listener receives the
 * edition id. Subclasses supply their own refresh through updateIfNeeded.
 */
package com.dallerix.zainet;

import com.evsano.MandraActivity;
import com.evsano.ViewController;

public abstract class ZainetBaseCustomEdizioniController extends ViewController implements ZainetManager.ZainetEdizionePasswordListener{

    public interface ZainetEdizioniControllerListener
    {
        public void onEdizioneClicked(String edizioneId);
    }

    protected ZainetEdizioniControllerListener m_listener;
    /**
     * Edition awaiting a password prompt, compared in onEdizionePasswordOk.
     */
    protected ZainetEdizione m_edizioneClicked;

    public ZainetBaseCustomEdizioniController(MandraActivity activity) {
        super(activity);
    }

    public abstract void updateIfNeeded();

    public ZainetEdizioniControllerListener getListener() {
        return m_listener;
    }

    public void setListener(ZainetEdizioniControllerListener listener) {
        m_listener = listener;
    }

    public void onEdizioneClicked(ZainetEdizione edizione) {

        if (ZainetManager.getInstance().shouldAskForEdizionePassword(edizione)) {
            m_edizioneClicked = edizione;
            ZainetManager.getInstance().askForEdizionePassword(edizione, this);
        } else {
            // Without a listener the click is dropped.
            if (m_listener != null)
                m_listener.onEdizioneClicked(edizione.getEdizioneId());
        }
    }

    @Override
    public void onEdizionePasswordOk(ZainetEdizione edizione) {
        // Reference comparison: a password confirmed for any edition other than the last one
        // clicked does not trigger the replay.
        if (edizione == m_edizioneClicked)
            onEdizioneClicked(edizione);
    }
}
