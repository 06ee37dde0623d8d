/*
 * Android service that owns one signaling object and hands each start or stop request to a fresh
 * background thread. Clients bind to get a binder built around this service, then call startDirect
 * or startChat and later stopChat. getSignaling exposes the same instance for direct use. The
 * signaling object lives as long as the service and is disposed in onDestroy.
 */
package de.evvenex.apps.go;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.evvenex.apps.go.jingle.EstosWebrtcSignaling;

public class WebRtcXmppService extends Service {
	
	private static final String TAG = "GoVideo";
	/**
	 * Created once with the service; every worker thread below calls into this same instance.
	 */
	private EstosWebrtcSignaling xmppSignaling = new EstosWebrtcSignaling();
	
	@Override
	public IBinder onBind(Intent intent) {
		return new WebRtcXmppBinder<>(this);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    Log.i(TAG, "Service created");
	 }

	 /**
	  * Runs signaling on a new thread so the caller never waits for it.
	  */
	 public synchronized void startDirect(String partnerId, String nickname, String customHost) {
		 new Thread(new Runnable() {
            @Override
            public void run() {
            	xmppSignaling.startDirect(partnerId, nickname, customHost);
               }
            }).start(); 
		
	 }
	 
	 /**
	  * Same pattern as startDirect: the lock covers only starting the thread, not the signaling
	  * call itself.
	  */
	 public synchronized void startChat(String partnerId, String customHost, boolean waitforinvite) {
			 new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	xmppSignaling.startChat(partnerId, customHost, waitforinvite);
	               }
	            }).start(); 
			
		 }
	 
	 public void stopChat(){
		 new Thread(new Runnable() {
            @Override
            public void run() {
            	xmppSignaling.stop(false);
               }
            }).start(); 
	 }
	 
	 public EstosWebrtcSignaling getSignaling(){
		 return xmppSignaling;
	 }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the process, the service is not recreated on its own.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 if(xmppSignaling!=null) xmppSignaling.dispose();
	 }
	 
	 /**
	  * Formats the calling thread, e.g. a thread named worker with id 12 and priority 5 gives
	  * worker[id=12, priority=5].
	  */
	 public static String getThreadSignature() {
		    Thread t = Thread.currentThread();
		    return t.getName() + "[id=" + t.getId() + ", priority=" + t.getPriority() + "]";
	}

}
