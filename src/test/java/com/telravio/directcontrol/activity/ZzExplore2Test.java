package com.telravio.directcontrol.activity;

import android.app.Activity;
import android.view.View;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.AppsRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzExplore2Test {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInDevice device = new StandInDevice();
        AppsRoutes apps = AppsRoutes.install(device.server());
        apps.addWebApp("wa1", "Wiki", "https://wiki.example/");
        apps.addCredentialWebApp("wa2", "Mail", "https://mail.example/");
        apps.addMobileApp("ma1", "Notes", "com.example.notes", 3, "1.3", new byte[]{1,2,3});
        device.start();
        long t0 = System.currentTimeMillis();
        Activity main = device.enroll();
        System.out.println("== enrolled in " + (System.currentTimeMillis() - t0) + " ms: " + main);
        device.waitUntil(() -> !device.server().requests("/IosAppRest/GetAllApps").isEmpty(), 30000);
        System.out.println("== PROFILE_LAST_UPDATE_TIME " + TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1));
        device.waitUntil(() -> false, 3000);
        System.out.println("== requests: " + device.server().requests());
        Activity top = device.topActivity();
        print(top.getWindow().getDecorView(), "");
        shot(top, "/tmp/mainapps/enrolled.png");
        device.stop();
    }

    static void shot(Activity a, String f) throws Exception {
        View root = a.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }
    static void print(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) print(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
