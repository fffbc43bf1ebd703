/*
 * A Runnable whose run does nothing, carrying a public isRunning flag.
 */
package com.evsano;

public class TimerRunnable implements Runnable {
    public boolean isRunning;

    @Override
    public void run() {
    }
}
