package com.BelriTro.Nigeria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that ignores every broadcast it gets.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {

    /**
     * Returns at once, without reading the intent or context.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
