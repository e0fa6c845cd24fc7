/* Stand-in for an obfuscated Firebase Crashlytics internal (not served; Crashlytics is a service): the settings type app/settings/SettingsProvider hands out. */
package com.google.firebase.crashlytics.internal.settings;

public class b_2 {
}
