package cz.caltelix.communications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the check-in app's service that talks to its dealer-system server. Neither that
 * server nor the service's own code is in this tree; CustomerVehiclesGrid only names this class as
 * the target of the intent it returns (type 9 with the picked vehicleId), so it exists to be named
 * and declared.
 */
public class CommunicationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
