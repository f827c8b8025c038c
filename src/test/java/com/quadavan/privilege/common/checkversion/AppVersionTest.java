/*
 * Checks the version check that MainActivity_ starts on launch, against a stubbed checkVersion
 * endpoint. A versionCode of 3 is newer and opens a dialog whose positive button starts an
 * ACTION_VIEW intent for downloadUrl. A versionCode of 2 is treated as current: no dialog opens,
 * and the "already latest" toast appears only for a check made with the true flag.
 */
package com.quadavan.privilege.common.checkversion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppVersionTest extends AppTestBase {

    @Test
    public void newerVersionAtStartOpensDownload() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":3,\"versionName\":\"1.0.2\","
                + "\"downloadUrl\":\"http://downloads.example/app.apk\"}}");
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The response is handled asynchronously, so the test polls until the dialog exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button's intent is read from the shadow activity after the looper has run
        // the click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://downloads.example/app.apk", intent.getDataString());
    }

    @Test
    public void sameVersionShowsNoDialogAndToastsOnlyWhenAsked() throws Exception {
        serve("/upgrade/checkVersion.do", p -> "{\"code\":0,\"data\":{\"versionCode\":2}}");
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Waits until the startup check has been sent, so that its outcome can't be confused with
        // that of the explicit check.
        waitFor(() -> requests.size() == 1);
        new AppVersion(main, true).checkVersion();
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // A count of exactly one shows that the startup check, which was made without the flag,
        // stayed silent.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
