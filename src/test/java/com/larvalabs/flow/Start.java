/*
 * Starts the launcher in Robolectric with three apps installed through Host.installApp. It prints
 * the pager's page count and current page, the quick launch's private mode and state, and every
 * loaded app title. It then draws the whole decor view into a bitmap of the same size and writes
 * that bitmap out as a PNG. Nothing is asserted; the run only reports.
 */
package com.larvalabs.flow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.pager.ViewPagerBlurParallax;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher in its host, Robolectric, with a few apps installed, prints what
 * the home screen shows and saves a screenshot to target/start.png.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.installApp("com.example.mail", "Mail", false);
        Host.installApp("com.example.camera", "Camera", true);
        Host.installApp("com.example.notes", "Notes", false);
        LauncherActivity activity = Host.startLauncher().get();

        ViewPagerBlurParallax pager = (ViewPagerBlurParallax) activity.findViewById(R.id.pager);
        QuickLaunchView quickLaunch = (QuickLaunchView) activity.findViewById(R.id.quick_launch);
        System.out.println("Pager pages: " + pager.getAdapter().getCount() + ", showing page " + pager.getCurrentItem());
        // currentMode and state are private fields read by reflection, so they are only printed
        // here.
        System.out.println("Quick launch: mode " + ReflectionHelpers.getField(quickLaunch, "currentMode")
                + ", state " + ReflectionHelpers.getField(quickLaunch, "state"));
        AllAppsList apps = activity.getAppsList();
        System.out.println("Apps loaded: " + apps.size());
        for (int i = 0; i < apps.size(); i++) {
            System.out.println("  " + apps.get(i).title);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which exists only because startLauncher
        // has set the activity up; native graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there or
        // the FileOutputStream constructor throws.
        File out = new File("target/start.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
