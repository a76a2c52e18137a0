/*
 * Draws a floating image bubble over other apps for as long as the service runs, and opens
 * DriverLoginActivity and stops itself when the bubble is tapped. The view is inflated and
 * attached to the WindowManager in onCreate and detached in onDestroy, so its lifetime matches the
 * service.
 */
package com.torlarel.kikupartner;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingFaceBubbleService extends Service {

    public WindowManager windowManager;
    public View bubbleView;

    @Override
    public void onCreate () {
        super.onCreate ();

        bubbleView = LayoutInflater.from (this).inflate (R.layout.floating_face_bubble_layout, null);

        windowManager = (WindowManager) getSystemService (WINDOW_SERVICE);

        WindowManager.LayoutParams parameters;
        // On Android O and later, TYPE_PHONE can no longer be used for app overlays and
        // TYPE_APPLICATION_OVERLAY is required. The flags in both branches keep focus away from
        // the bubble and let touches outside it pass through to the apps below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            parameters = new WindowManager.LayoutParams (
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        else {
            parameters = new WindowManager.LayoutParams (
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }

        // With CENTER|LEFT gravity, x and y are offsets from the left-centre point, so y = -380
        // places the bubble 380 pixels above the vertical centre.
        parameters.gravity = Gravity.CENTER | Gravity.LEFT;
        parameters.x = 0;
        parameters.y = -380;

        windowManager.addView (bubbleView, parameters);

        ImageView faceImageView = bubbleView.findViewById (R.id.faceBubbleImageView);
        faceImageView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                Intent intent = new Intent (FloatingFaceBubbleService.this, DriverLoginActivity.class);
                // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity (intent);

                // Stopping the service triggers onDestroy, which removes the bubble from the
                // screen.
                stopSelf ();
            }
        });
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();

        if(bubbleView != null) {
            windowManager.removeView (bubbleView);
        }
    }
}
