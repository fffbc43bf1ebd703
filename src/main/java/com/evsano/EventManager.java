/*
 * Delivers Observable notifications asynchronously through a Handler made on the calling thread,
 * which therefore needs a Looper; setChanged must precede notifyObservers or nothing is delivered.
 */
package com.evsano;

import android.os.Handler;

import java.util.Observable;

public class EventManager extends Observable {

    public void postNotification(final Object data) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(data);
            }
        });
    }

}
