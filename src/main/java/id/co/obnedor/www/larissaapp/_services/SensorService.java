/*
 * A started service that does no work of its own. onStartCommand only asks the system to restart
 * it after it is killed, and onBind refuses binding.
 */
package id.co.obnedor.www.larissaapp._services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service. MainActivity starts it once (unless it is already listed as
 * running) and stops it in onDestroy; it asks to be kept alive and offers no binding.
 */
public class SensorService extends Service {

    /**
     * The context argument is not stored.
     */
    public SensorService(Context applicationContext) {
        super();
    }

    /**
     * Needed by the system, which creates the service itself.
     */
    public SensorService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after killing it for memory. It then
        // calls onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
