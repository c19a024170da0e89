/*
 * Android calls this connection when the app binds to NCenter. It stores the remote NetworkService
 * and the bound flag on the shared AlletixCloudService, then registers the app's callback so
 * direct messages can reach the app.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ir.alletix.service.AlletixCloudService;

/**
 * The app's binding to NCenter: keeps the remote service and hands it the app's callback.
 */
public class CloudServiceConnection implements ServiceConnection {

    private final AlletixCloudService service;

    public CloudServiceConnection(AlletixCloudService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service.remoteService = NetworkService.Stub.asInterface(binder);
        service.bound = true;
        try {
            // The listener can only be registered after remoteService is set; a RemoteException
            // here is only printed, and bound stays true.
            service.remoteService.setStatusListener(service.callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears both fields so callers see no remote service until Android connects the binding
        // again.
        service.remoteService = null;
        service.bound = false;
    }
}
