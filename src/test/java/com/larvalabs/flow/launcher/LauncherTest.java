package com.larvalabs.flow.launcher;

import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void installedAppsReachTheAppGridInOrder() {
        Host.installApp("com.example.notes", "Notes", false);
        Host.installApp("com.example.mail", "Mail", false);
        LauncherActivity activity = Host.startLauncher().get();

        assertEquals(Arrays.asList("Launcher", "Mail", "Notes"),
                Host.texts(activity.getAppScrollerFragment().getView(), R.id.appitem_label));
    }
}
