/*
 * Checks which toast text ResponseSubscriber produces for a failure. This is done end to end,
 * through the feedback send and the version check, and directly, through the static handle method
 * with different throwables, both online and with no active network. Each direct case goes through
 * toastOf, which idles the main looper before reading the latest toast.
 */
package com.quadavan.privilege.apiservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.quadavan.privilege.AppTestBase;
import com.quadavan.privilege.MainActivity_;
import com.quadavan.privilege.R;
import com.quadavan.privilege.feedback.FeedbackActivity_;
import com.quadavan.privilege.common.utils.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ResponseSubscriberTest extends AppTestBase {

    @Test
    public void failedSendAndRefusedVersionCheckShowToasts() throws Exception {
        // Port 0 gets a free loopback port; try-with-resources closes the socket again, so
        // connections to that port are refused and the send fails with the timeout toast.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            URLs.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        ((EditText) feedback.findViewById(R.id.input_et)).setText("hello");
        feedback.findViewById(R.id.send_tv).performClick();
        // The send runs off the main thread, so the test polls for the toast instead of asserting
        // at once.
        waitFor(() -> "网络超时".equals(ShadowToast.getTextOfLatestToast()));

        // A non-zero code produces the error-code toast and no upgrade dialog, even though
        // versionCode 9 is higher than the 3 that AppVersionTest shows is enough to offer an
        // update.
        serve("/upgrade/checkVersion.do", p -> "{\"code\":5,\"data\":{\"versionCode\":9}}");
        Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(() -> "错误码：5".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static String toastOf(Throwable e) {
        ResponseSubscriber.handle(e);
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Traced: a throwable's own message is shown when it has one, a null message or any
     * IOException gives the timeout text, and an HttpException gives the server-error text with
     * its status, here 404.
     */
    @Test
    public void handleChoosesMessageByNetworkAndError() {
        assertEquals("boom", toastOf(new IllegalStateException("boom")));
        assertEquals("网络超时", toastOf(new IllegalStateException()));
        assertEquals("网络超时", toastOf(new IOException("reset")));
        assertEquals("连接服务器出错：404", toastOf(new HttpException(Response.error(404, ResponseBody.create(null, "")))));

        Context app = RuntimeEnvironment.getApplication();
        // A null active network simulates being offline for the rest of the test. The
        // no-connection text then replaces both the exception's message and the IOException case.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("网络连接不上，请检查网络设置", toastOf(new IllegalStateException("boom")));
        assertEquals("网络连接不上，请检查网络设置", toastOf(new IOException("reset")));
    }
}
