/*
 * Settings screen for push notifications, with three toggle buttons for night silence, sound and
 * vibration. Each toggle starts from the boolean stored in the inherited shared preferences (true
 * when the key is absent), and a tap flips both the button's selected state and that stored value.
 * Night silence goes straight to JPush as a silence window. Sound and vibration go through
 * refreshNotificationBuild, which rebuilds JPush's default notification builder from the stored
 * values. Nothing is sent to JPush when the screen opens; settings take effect only when a toggle
 * is tapped.
 */
package com.drameto.snack;

import android.app.Notification;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util._AbstractActivity;

public class PushActivity extends _AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        init();

    }

    /**
     * Each toggle is drawn from the same key and the same default of true that its listener
     * writes, so the button and the stored value agree even on a first launch when no key exists
     * yet.
     */
    private void init() {

        // night silence
        if (sharedPreferences.getBoolean("night_silent", true)) {
            cQuery.id(R.id.btnSwitchNightSilent).selected(true);
        } else {
            cQuery.id(R.id.btnSwitchNightSilent).selected(false);
        }

        cQuery.id(R.id.btnSwitchNightSilent).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state is the source of truth here: the new value is the
                // opposite of what the view currently shows, not a fresh read of the preference.
                if (view.isSelected()) {
                    view.setSelected(false);
                    sharedPreferences.edit().putBoolean("night_silent", false).apply();
                    // Start and end are both passed as 00:00, which replaces the 00:00 to 08:00
                    // window that the other branch sets.
                    JPushInterface.setSilenceTime(PushActivity.this, 0, 0, 0, 0);
                } else {
                    view.setSelected(true);
                    sharedPreferences.edit().putBoolean("night_silent", true).apply();
                    // The arguments are start hour, start minute, end hour and end minute, so
                    // pushes are silenced from 00:00 to 08:00.
                    JPushInterface.setSilenceTime(PushActivity.this, 0, 0, 8, 0);
                }
            }
        });

        // sound
        if (sharedPreferences.getBoolean("push_sound", true)) {
            cQuery.id(R.id.btnSwitchSound).selected(true);
        } else {
            cQuery.id(R.id.btnSwitchSound).selected(false);
        }

        cQuery.id(R.id.btnSwitchSound).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isSelected()) {
                    view.setSelected(false);
                    sharedPreferences.edit().putBoolean("push_sound", false).apply();
                    // apply() updates the in-memory preferences at once, so
                    // refreshNotificationBuild, which reads this key back, already sees the new
                    // value even if the disk write is still pending.
                    refreshNotificationBuild();
                } else {
                    view.setSelected(true);
                    sharedPreferences.edit().putBoolean("push_sound", true).apply();
                    refreshNotificationBuild();
                }
            }
        });

        // vibrate
        if (sharedPreferences.getBoolean("push_vibrate", true)) {
            cQuery.id(R.id.btnSwitchVibrate).selected(true);
        } else {
            cQuery.id(R.id.btnSwitchVibrate).selected(false);
        }

        cQuery.id(R.id.btnSwitchVibrate).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isSelected()) {
                    view.setSelected(false);
                    sharedPreferences.edit().putBoolean("push_vibrate", false).apply();
                    refreshNotificationBuild();
                } else {
                    view.setSelected(true);
                    sharedPreferences.edit().putBoolean("push_vibrate", true).apply();
                    refreshNotificationBuild();
                }
            }
        });
    }

    /**
     * A new builder is made on each call rather than an old one edited. Defaults start from lights
     * only, and sound and vibration are ORed in from preferences; for example, sound on and
     * vibrate off gives DEFAULT_LIGHTS | DEFAULT_SOUND.
     */
    private void refreshNotificationBuild() {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(PushActivity.this);
        builder.statusBarDrawable = R.drawable.app_icon;
        // FLAG_AUTO_CANCEL makes the notification disappear once the user taps it.
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        builder.notificationDefaults = Notification.DEFAULT_LIGHTS;
        if (sharedPreferences.getBoolean("push_sound", true)) {
            builder.notificationDefaults |= Notification.DEFAULT_SOUND;
        }
        if (sharedPreferences.getBoolean("push_vibrate", true)) {
            builder.notificationDefaults |= Notification.DEFAULT_VIBRATE;
        }

        // Registers this builder as JPush's default, so notifications shown afterwards use these
        // flags and icon.
        JPushInterface.setDefaultPushNotificationBuilder(builder);

    }
}
