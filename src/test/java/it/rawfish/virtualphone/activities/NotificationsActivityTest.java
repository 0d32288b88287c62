package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private Context mContext;
    private String mNumber;
    private long mNamed, mHidden, mAudio;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        shadowOf(mContext.getContentResolver()).setCursor(new RoboCursor());
        mNumber = TestBackend.newNumber();
        IAFYBackend backend = TestBackend.registerAndActivate(mContext, mNumber);
        StubServer server = TestBackend.server();
        mNamed = server.recordCall(mNumber, "3479876543", "Richiamami domani", null, null);
        mHidden = server.recordCall(mNumber, "", "Sono io", null, null);
        mAudio = server.recordCall(mNumber, "3471112222", "Ascolta", "msg.mp3", new byte[]{1, 2, 3});
        backend.notificationsGetForward(0);
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(mAudio) == 1);
    }

    @Test
    public void probe() throws Exception {
        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        NotificationsActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.pager);
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return pager.getChildCount() >= 2;
        });
        System.out.println("PROBE children " + pager.getChildCount());
        View tabs = a.findViewById(R.id.tabs);
        RecyclerView unread = (RecyclerView) pager.getChildAt(0).findViewById(R.id.recycler);
        TestBackend.waitFor(() -> unread.getAdapter().getItemCount() == 3);
        unread.measure(1000, 1000); unread.layout(0,0,1000,1000);
        System.out.println("PROBE rows " + unread.getChildCount());
    }
}
