package com.dallerix.zainet;

import com.evsano.MandraActivity;

/**
 * The downloaded issues: the Edicola screen in MODE_ARCHIVIO.
 */
public class ZainetArchivioController extends ZainetElencoNumeriController {
    public ZainetArchivioController(MandraActivity activity) {
        super(activity, MODE_ARCHIVIO);
    }
}
