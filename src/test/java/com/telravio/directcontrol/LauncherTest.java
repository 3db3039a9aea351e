package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.start.StartScreen;
import com.telravio.directcontrol.testing.StandInApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginScreenOnANewDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginMfaActivity.class, StartScreen.launch(launch).getClass());
    }
}
