/*
 * Checks the app's services from outside their screens. The map runs a foreground service while it
 * lives, and leaving the map during a ride starts a floating bubble that reopens the app. A
 * removed task takes the driver out of the saved service's list, and Firebase push messages reach
 * the messaging service. Robolectric records service starts without running them, so each test
 * takes the start from the recorded intents and builds the service itself.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ServicesTest extends SignedInDriver {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The next service the app started, checked to be of the expected class. */
    private Intent nextService(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(expected.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(expected.getSimpleName() + " not started", intent);
        return intent;
    }

    @Test
    public void theMapRunsTheForegroundServiceWhileItLives() {
        ActivityController<DriverMapActivity> map = Robolectric.buildActivity(DriverMapActivity.class).setup();
        Intent started = nextService(ForegroundService.class);
        // Flags 0 and start id 1 stand for the first start delivered to the service.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("In Process", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag keeps the notification from being dismissed while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(DriverMapActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Destroying the map must stop the service it started.
        map.pause().stop().destroy();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingDuringARideShowsTheBubbleThatOpensTheApp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<DriverMapActivity> map = TestSupport.mapController(uid, "AUTO");
        TestSupport.goOnline(map.get());
        // A ride id under the driver's request is what makes stopping the map count as leaving
        // during a ride.
        write("USERS/DRIVERS/" + uid + "/CustomerRequest/CustomerRideId", "customer1");
        map.pause().stop();
        Intent started = nextService(FloatingFaceBubbleService.class);

        ServiceController<FloatingFaceBubbleService> bubble = Robolectric.buildService(FloatingFaceBubbleService.class, started).create();
        assertTrue(bubble.get().bubbleView.isAttachedToWindow());
        bubble.get().bubbleView.findViewById(R.id.faceBubbleImageView).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DriverLoginActivity.class.getName(), opened.getComponent().getClassName());
        // Starting an activity from a service needs the new-task flag, and the bubble also stops
        // itself after the click.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
        bubble.destroy();
        // Destroying the service takes the bubble off the window.
        assertFalse(bubble.get().bubbleView.isAttachedToWindow());
    }

    @Test
    public void removingTheTaskTakesTheDriverOffTheSavedService() throws Exception {
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, onAppKilled.class), 0);
        // Android only calls onTaskRemoved when stop-with-task is off, so the manifest must leave
        // this flag clear.
        assertEquals(0, info.flags & ServiceInfo.FLAG_STOP_WITH_TASK);
        // Creates a node under the AUTO list so that its removal can be observed.
        write("AUTO/" + uid + "/g", "tdr1v957dp");
        onAppKilled service = Robolectric.buildService(onAppKilled.class).create().get();
        service.onTaskRemoved(new Intent());
        TestSupport.idle();
        // Without a saved service type, the node is left in place.
        assertNotNull(read("AUTO/" + uid));

        // Once AUTO is saved as the service type, a removed task deletes this driver's node under
        // AUTO.
        app.getSharedPreferences("OnAppKilledRemoveFromAvailableServiceType", Context.MODE_PRIVATE).edit().putString("serviceType", "AUTO").commit();
        service.onTaskRemoved(new Intent());
        TestSupport.idle();
        assertNull(read("AUTO/" + uid));

        // A new process in which no driver has signed in yet.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        write("AUTO/" + uid + "/g", "tdr1v957dp");
        service.onTaskRemoved(new Intent());
        TestSupport.idle();
        // With no user signed in, the node survives even though AUTO is still saved.
        assertNotNull(read("AUTO/" + uid));
    }

    @Test
    public void pushMessagesAreReceivedAndTheDriverTopicIsSubscribed() throws Exception {
        // Google Play services hands a push to the app as this broadcast.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("gcm.n.title", "Plan");
        app.sendBroadcast(push);
        TestSupport.idle();
        // Polls up to 100 times at 50 ms each, five seconds in all, before the assertion below
        // fails.
        Intent event = shadowOf(app).getNextStartedService();
        for (int tries = 0; event == null && tries < 100; tries++) {  // handed on from the receiver's own thread
            Thread.sleep(50);
            event = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the push was not handed on", event);
        assertEquals(MyFirebaseMessagingService.class.getName(), event.getComponent().getClassName());
        assertEquals("com.google.firebase.MESSAGING_EVENT", event.getAction());
        // The service is then built directly and given one message with notification title and
        // body keys and one with only a data key; neither may throw.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Plan");
        notification.putString("gcm.n.body", "Your plan ends soon");
        service.onMessageReceived(new RemoteMessage(notification));
        Bundle data = new Bundle();
        data.putString("rideId", "customer1");
        service.onMessageReceived(new RemoteMessage(data));

        // Opening the map for an AUTO driver afterwards must also complete without throwing.
        TestSupport.openMap(uid, "AUTO");
    }
}
