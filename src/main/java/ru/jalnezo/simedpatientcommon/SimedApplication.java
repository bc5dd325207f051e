/*
 * Runs one-time process setup when the application is created: the map SDK gets its key and is
 * initialized, the PIN lock gets an idle timeout and is switched on, queued background work is
 * dropped, and the repositories and the actions service are started.
 */
package ru.jalnezo.simedpatientcommon;

import android.app.Application;

import androidx.work.WorkManager;

import com.yandex.mapkit.MapKitFactory;

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService;
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class SimedApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // MapKit needs the API key set before initialize is called, so these two calls must stay
        // in this order.
        MapKitFactory.setApiKey(getString(R.string.yandex_map_key));
        MapKitFactory.initialize(this);

        PinLockManager pinLockManager = PinLockManager.Companion.getInstance(this);
        // 3 minutes
        pinLockManager.setTimeout(180000L);
        pinLockManager.enable();

        WorkManager.getInstance(getApplicationContext()).cancelAllWork();
        ApplicationDataManager.Companion.getInstance(getApplicationContext()).updateRepositories(getApplicationContext());
        ActionsService.Companion.init(getApplicationContext());
    }

    public Class getMainActivityClass() {
        return MainIntentAndListener.class;
    }

}
