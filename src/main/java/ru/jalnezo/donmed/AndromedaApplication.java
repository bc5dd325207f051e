/*
 * Starts the app: sets the Yandex MapKit key from a string resource and initializes MapKit, turns
 * on the PIN app lock with CustomPinActivity, a logo and a timeout of 180000, then starts the
 * repository loader. It also names SplashActivity as the splash screen class for the shared code.
 */
package ru.jalnezo.donmed;

import android.app.Application;
import android.util.Log;

import com.yandex.mapkit.MapKitFactory;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.IApplicationViewProvider;
import ru.jalnezo.simedpatientcommon.StartAction;
import ru.jalnezo.simedpatientcommon.start.SplashActivity;

import senatorov.roman.simedpatient_security.managers.LockManager;

public class AndromedaApplication extends Application implements IApplicationViewProvider {
    @Override
    public void onCreate() {
        super.onCreate();
        //нужно для карт. Этот класс инициализирует ключ( его мы получаем в настройках аккаунта в Яндекс)
        try {
            // The key has to be set before initialize is called.
            MapKitFactory.setApiKey(this.getString(R.string.yandex_map_key));
            MapKitFactory.initialize(this);
        }
        catch (Exception ex) {
            // A map failure is only logged, so the app lock and the loader below are still set up.
            Log.e("Application", "map kit error : " + ex.toString());
        }

        LockManager<CustomPinActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, CustomPinActivity.class);
        lockManager.getAppLock().setLogoId(R.drawable.donmed);
        lockManager.getAppLock().setTimeout(180000);

        // промис для автоматического обновления баз данных и др.
        new StartAction(getApplicationContext()).startRepositoryLoader();
    }

    @Override
    public Class getSplashActivityClass() {
        return SplashActivity.class;
    }
}
