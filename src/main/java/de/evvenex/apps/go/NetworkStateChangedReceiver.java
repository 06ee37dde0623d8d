package de.evvenex.apps.go;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * NetworkStateChangedReceiver is a wrapper which allows you to check
 * connectivity and set a StateListener on network connection changes
 * 
 *
 */
public class NetworkStateChangedReceiver extends BroadcastReceiver {

    private    static String  TAG  = "GoVideo";
    /**
     * Shared by all receiver instances. Listeners stay registered until removed.
     */
    private static   List<NetworkStatusChangedListener> listeners = new ArrayList<NetworkStatusChangedListener>();

 // Interface to subscribe to network status changes
    public interface NetworkStatusChangedListener {
    	public void onStatusChanged(boolean networkConnected);
    }

    @Override
    public void  onReceive(final Context context,  final Intent intent) {
       if (context == null) {
           return;
       }

       if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ) {
    	   boolean connected = isOnline(context);
    	   if (connected) {
    		   Log.i(TAG, "Connectivity change: online");
    	   } else {
    		   Log.i(TAG, "Connectivity change: offline");
    	   }
          
    	   // Listeners must not add or remove listeners inside onStatusChanged, because the
    	   // for-each iterator would throw ConcurrentModificationException.
    	   for (NetworkStatusChangedListener listener : listeners) {
    		   listener.onStatusChanged(connected);
    	   }
       }
    }


 // Helper tool, checks network connection
    public static boolean isOnline(Context context) {
        boolean isOnline = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting also counts as online.
            isOnline = netInfo != null && netInfo.isConnectedOrConnecting();
        }

        return isOnline;
    }

 // Adds a Listener    
    public static void addListener(NetworkStatusChangedListener listener) {
    	// Duplicates are not checked, so a listener added twice is notified twice.
    	listeners.add(listener);
    }

 // Removes the listener, if it is in the list.   
    public static void removeListener(NetworkStatusChangedListener listener) {
    	// Removes only the first occurrence.
    	listeners.remove(listener);
    }
}
