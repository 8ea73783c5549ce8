/*
 * Keeps a static handle to the running application and reports foreground and background changes
 * to one registered listener. Started activities are counted in a queue of class names: each start
 * adds a name and each stop removes one. The listener is told only when the queue goes from empty
 * to non-empty or back. Settings are loaded once in onCreate, after the lifecycle callbacks are
 * registered.
 */
package com.dorbenor.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorbenor.player.util.PlayerSettings;

import java.util.concurrent.LinkedBlockingQueue;

public class MyApplication extends Application {

    /**
     * Set in onCreate and cleared in onTerminate, so it is null before the application is created.
     */
    private static MyApplication instance;
    /**
     * Starts false while the queue is empty, so the first started activity brings no onForeground
     * call. The first time the queue empties again, onBackground is called.
     */
    private boolean queueEmpty;
    private LinkedBlockingQueue<String> activityNames = new LinkedBlockingQueue<>();
    /**
     * Only one listener is held; each setListener call replaces the one before.
     */
    private ForegroundListener listener;

    public static MyApplication getInstance() {
        return instance;
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // the app counts as in the background while no activity is started
            private void trackVisibility(Activity activity, boolean add) {
                try {
                    if (add) {
                        activityNames.add(activity.getClass().getSimpleName());
                    } else {
                        // poll drops the oldest name rather than this activity's own, so the queue
                        // serves only as a count of started activities. On an empty queue poll
                        // returns null and nothing changes.
                        activityNames.poll();
                    }

                    // Example: two started activities and one stops, so the queue still holds one
                    // name, emptiness stays false, and no call is made.
                    if (activityNames.isEmpty() != queueEmpty) {
                        queueEmpty = activityNames.isEmpty();
                        if (listener != null) {
                            if (queueEmpty) {
                                listener.onBackground();
                            } else {
                                listener.onForeground();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                trackVisibility(activity, true);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                trackVisibility(activity, false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        PlayerSettings.load();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }


    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

}
