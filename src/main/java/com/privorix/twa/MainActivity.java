/*
 * Registers the reminder plugin before the Capacitor bridge starts, and sets the static context so
 * readSaved works from the first call.
 */
package com.privorix.twa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AnimeReminderSchedulerPlugin.class);
        AnimeReminderSchedulerPlugin.setStaticContext(getApplicationContext());
        super.onCreate(savedInstanceState);
    }
}
