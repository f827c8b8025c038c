package com.quadavan.privilege;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchWithNothingStoredShowsLoggedOutMainScreen() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> requests.size() == 1);

        assertEquals("请登陆", activity.name.getText().toString());
        assertEquals(View.GONE, activity.loginout.getVisibility());
        assertEquals(View.GONE, activity.yjfkTv.getVisibility());
        assertEquals(View.GONE, activity.yxggTv.getVisibility());
        assertEquals(View.GONE, activity.huodongIv.getVisibility());
    }
}
