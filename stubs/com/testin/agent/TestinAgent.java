// Stand-in for the Testin crash-reporting SDK (com.testin.agent): there is no Testin server here, the lifecycle calls do nothing.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
    public static void onStart(Context context) {
    }

    public static void onStop(Context context) {
    }
}
