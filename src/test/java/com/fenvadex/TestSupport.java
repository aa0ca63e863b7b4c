package com.fenvadex;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

/** What the tests share: Login started the way MainActivity starts it. */
final class TestSupport {

    private TestSupport() {
    }

    static Login login(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class);
        intent.putExtra("code", code);
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }
}
