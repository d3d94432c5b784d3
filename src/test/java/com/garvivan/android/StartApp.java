/*
 * Builds the app with Robolectric in native graphics mode, so drawing the decor view into a Bitmap
 * produces real pixels, and reports what the launched screen shows; it asserts nothing and only
 * fails if building, drawing or writing throws.
 */
package com.garvivan.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

import app.support.MenuItem;

/**
 * Starts the app as Android would (PtApplication, then PtMainActivity from the launcher intent),
 * prints what the main web view loads and the drawer menu, and writes a picture of the screen to
 * target/start-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The explicit class name lets the launcher intent reach PtMainActivity without resolving
        // through a launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garvivan.android", PtMainActivity.class.getName());
        // setup() runs create, start, resume and the first layout, so the views below have sizes.
        PtMainActivity activity = Robolectric.buildActivity(PtMainActivity.class, launcher).setup().get();
        // Drains posted work so the first web view load has been issued before it is read.
        ShadowLooper.idleMainLooper();

        ShadowWebView webView = org.robolectric.shadow.api.Shadow.extract(activity.findViewById(support.R.id.webView));
        System.out.println("Main web view loads: " + webView.getLastLoadedUrl());
        ListView drawerList = activity.findViewById(support.R.id.drawerList);
        // Items of the drawer list are MenuItem objects; each is printed by the string resource in
        // textResId.
        for (int i = 0; i < drawerList.getCount(); i++) {
            System.out.println("Menu: " + activity.getString(((MenuItem) drawerList.getItemAtPosition(i)).textResId));
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start-screen.png");
    }
}
