/*
 * Application subclass that acts as a process-wide singleton. onCreate stores the instance, starts
 * a logcat child process that writes to the external log directory, and chains itself in as the
 * default uncaught exception handler. It then binds to WebRtcXmppService and registers the
 * media/Bluetooth receiver and headset profile proxy. Components get the service through
 * addServiceListener, which calls them once binding completes. cleanup undoes the receiver, proxy
 * and log process and closes the PeerconnectionManager held in Model, while the log helpers read
 * this process's logcat lines or list and export files in the same directory.
 */
package de.evvenex.apps.go;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GoApp extends Application implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "GoVideo";
	
	/** 
	 * Force usage of udp
	 */
	public static final boolean ACCEPT_UDP_ONLY = false;
	
	/**
	 * Send ICE candidate priorities
	 */
	public static final boolean SEND_CANDIDATE_PRIO = true;
	
	/**
	 * Send mux=ON information
	 */
	public static final boolean MEDIA_MUXING = true;
	
	/**
	 * Fake Chrome payloads
	 */
	public static final boolean FAKE_CHROME_PAYLOADS = false;
	
	/**
	 * Do not send audio for procall client
	 */
	public static final boolean IGNORE_AUDIO_FOR_PROCALL = false;
	
	/**
	 * Send/Accept encryption element
	 */
	public static final boolean SEND_FAKE_ENCRYPTION_INFO = false;
	
	/**
	 * If true, do not close STUN connection when session is accepted.
	 */
	public static final boolean CLOSE_STUN_AS_LATE_AS_POSSIBLE = true;
	
	/**
	 * If true, do NOT close ports immediately when session closes.
	 */
	public static final boolean LEAVE_PORT_OPEN = false;

	/**
	 * Static and only started while null, so repeated startLogToFile calls leave one logcat
	 * process; cleanup destroys it.
	 */
	private static Process logProcess;

	public static boolean LOUDSPEAKER_AUTO_ENABLE = true;
	
	/**
	 * Assigned in onCreate; getApp returns null before that.
	 */
	private static GoApp app;

	private UserPreferencesManager userPreferences;

	private BluetoothProfile.ServiceListener mProfileListener;

	private BluetoothHeadset mBluetoothHeadset;

	private MediaButtonIntentReceiver mMediaButtonReceiver;

	/**
	 * The handler that was installed before this one; uncaughtException forwards to it so the
	 * earlier crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so code reached later in onCreate, and receivers it registers, can use getApp.
		app = this;
		
		// Catch application errors before we die
		startLogToFile();
		// Captured before replacing it, otherwise the chain to the earlier handler would be lost.
		previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	
        // Stays "<unknown>" if the package lookup throws NameNotFoundException.
        String version = "<unknown>";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		Log.i(TAG, "===================================");
		Log.i(TAG, " STARTUP - Version: " + version);
		Log.i(TAG, "===================================");
		Log.d(TAG, "onCreate");
		

		// Binding is asynchronous; mService is filled in later by mConnection.onServiceConnected.
		doBindService();
		userPreferences = new UserPreferencesManager();
		
		setupBluetoothListener();
	}

	/**
	 * Listen for bluetooth intents
	 */
	public void setupBluetoothListener() {
		// The receiver object is reused, but registerReceiver below still runs on every call.
		if (mMediaButtonReceiver == null) {
			mMediaButtonReceiver = new MediaButtonIntentReceiver();
		}
		
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		mediaFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		mediaFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mediaFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		mediaFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mediaFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		mediaFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		mediaFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		mediaFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		
		// Priority matters for ordered broadcasts such as ACTION_MEDIA_BUTTON, where the receiver
		// calls abortBroadcast to keep the event from lower-priority receivers.
		mediaFilter.setPriority(1000);
		
		registerReceiver(mMediaButtonReceiver, mediaFilter);
		
		
		
		// The headset proxy is requested only once; with no Bluetooth adapter the listener stays
		// null and the request below is skipped.
		if (mProfileListener == null) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				mProfileListener = new BluetoothProfile.ServiceListener() {
					// The proxy arrives asynchronously, so getBluetoothHeadset returns null until
					// then and again after the service disconnects.
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						if (profile == BluetoothProfile.HEADSET) {
							mBluetoothHeadset = (BluetoothHeadset) proxy;
						}
					}

					public void onServiceDisconnected(int profile) {
						if (profile == BluetoothProfile.HEADSET) {
							mBluetoothHeadset = null;
						}
					}
				};
			}
					
			if (mProfileListener != null) {
				mBluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
			}
			
		}
	}
	
	public void cleanup() {
		Log.i(TAG, "Cleanup...");
		
		if (mMediaButtonReceiver != null) {
			try {
				unregisterReceiver(mMediaButtonReceiver);
			} catch (Exception ex) {
				Log.w(TAG, "Could not unregister Bluetooth Receiver.", ex);
			}
		}
		// Only closes the proxy if it was actually delivered.
		if (BluetoothAdapter.getDefaultAdapter() != null &&  mBluetoothHeadset != null) {
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
		}
		
		if (logProcess != null) {
			try{
				Log.d(TAG, "Shuting down log-process");
				logProcess.destroy();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to shutdown log-process", ex);
			}
		}
		
		// Closes the shared peer connection manager and then blocks the caller for 50 ms before
		// returning.
		if (Model.getInstance().getPeerconnectionManager() != null) {
			Model.getInstance().getPeerconnectionManager().close();
		
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

	public BluetoothHeadset getBluetoothHeadset() {
		return mBluetoothHeadset;
	}

	private WebRtcXmppService mService;
	private boolean mBounded;

	/**
	 * Return instance of application
	 * 
	 * @return
	 */
	public static GoApp getApp() {
		return app;
	}
	
	public UserPreferencesManager getUserPreferences() {
		return userPreferences;
	}
	
	/**
	 * Casts the binder to WebRtcXmppBinder to reach the service, then notifies every registered
	 * listener; on disconnect the listeners are not told.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = (WebRtcXmppService) ((WebRtcXmppBinder) service).getService();
			mBounded = true;
			Log.d(TAG, "onServiceConnected");
			
			for (ServiceListener l : serviceListeners) {
				l.onServiceConnected(mService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBounded = false;
			Log.d(TAG, "onServiceDisconnected");
		}
	};

	/**
	 * Bind to service
	 */
	void doBindService() {
		bindService(new Intent(this, WebRtcXmppService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbind from service if bound
	 */
	void doUnbindService() {
		// mBounded is false after a disconnect, so no unbind happens then.
		if (mBounded) {
			unbindService(mConnection);
		}
	}

	/**
	 * Not synchronized; add and remove avoid duplicates by checking contains first.
	 */
	private List<ServiceListener> serviceListeners = new ArrayList<ServiceListener>();

	/**
	 * Add a Service Listener. Listeners will be called if service has been connected (if already or later).
	 * @param listener
	 */
	public void addServiceListener(ServiceListener listener) {
		// If the service is already bound, the listener is called immediately; it is called again
		// on any later reconnect.
		if (!serviceListeners.contains(listener)) serviceListeners.add(listener);
		
		if (mService != null) {
			listener.onServiceConnected(mService);
		}
	}
	
	public void removeServiceListener(ServiceListener listener) {
		if (serviceListeners.contains(listener)) serviceListeners.remove(listener);
	}
	
	/**
	 * Get path to log-file
	 * @return
	 */
	public File getLogDir()
	{	
		String logDirString = Environment.getExternalStorageDirectory().toString() + "/govideo";
		File logdir = new File(logDirString);
		// Try to create if missing
		if (!logdir.exists() && !logdir.mkdirs()) {
			Log.v(TAG, "Failed to create " + logdir);
		} else if (!logdir.isDirectory()){
			Log.v(TAG, logdir + " exists but not a folder");
			logdir = null;
		}
		return logdir;
	}
	
	/**
	 * Get all available application logfiles
	 * @return
	 */
	public List<File> getLogfiles() {
		List<File> result = new ArrayList<File>();
		File logDir = getLogDir();
		if (logDir != null)
		{
			 File[] logFiles = logDir.listFiles(new FileFilter() {
		            public boolean accept(File f) {
		                // Matches app.log and logcat's rotated copies whose names begin with
		                // app.log, but not app-mail.log.
		                return f.getName().startsWith("app.log");
		            }
		        });
			 
			 // listFiles returns null on an I/O error or if the path is not a directory.
			 if (logFiles != null) {
				 for (File logFile: logFiles) {
					 result.add(logFile);
				 }
			 }
			
		}
		return result;
	}
	
	private String appLogFile = Environment.getExternalStorageDirectory().toString() + "/govideo/app.log";
	private void startLogToFile() {
		//what is the name and path for the log file
		File logDir = getLogDir();
		if (logDir == null){
			Log.e(TAG, "Failed writing log to file");
			return;
		}
		File logFile = new File(logDir.getAbsolutePath() + "/app.log");
		
		//What is the application pid
		android.os.Process.myPid();
		String[] myTags = {"GoVideo", "SMACK", "WEBRTC", "WEBRTC-JC", "libjingle", "libc", "System.out", "System.err" };
		
		// -v time sets the line format, -r 1000 rotates after 1000 KB and -n 2 keeps two rotated
		// files.
		String cmd = "/system/bin/logcat -v time -f " + logFile.toString() + " -r 1000 -n 2";
		
		for (String tag: myTags) {
			// Each listed tag logs at verbose; the trailing *:S silences every other tag.
			cmd += " " + tag + ":V"; // Define loglevel
		}
		
		cmd += " *:S"; // No other components log more than silent
		
		Log.i(TAG, "Executing log command: " + cmd);
		
		if (logProcess == null) {
			try {
				 logProcess = new ProcessBuilder()
				 .command(cmd.split(" "))
				 .redirectErrorStream(true)
				 .start();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Get all logs written by the application.
	 * @return
	 */
	public String getAppLogs() {
		StringBuilder logs = new StringBuilder();
		int pid = android.os.Process.myPid();
		// For pid 1234 the pattern is "1234):", which matches the "(pid):" part that the time
		// format puts on each line.
		String pidPattern = String.format("%d):", pid);
		int totalLines = 0;
		int strippedLines = 0;
		try {
			// -d dumps the current buffer and exits, which lets the read loop below end.
			Process process = Runtime.getRuntime().exec( "/system/bin/logcat -d -v time");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					totalLines++;
					if (line.contains(pidPattern)) {						
						logs.append(line).append("\r\n");
					} else {
						strippedLines++;
					}
				}
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						Log.e(TAG, "Cannot close input stream", e);
					}
				}
			}
			
		} catch (IOException e) {
			Log.e(TAG, "Cannot read logs", e);
		}
		
		Log.d(TAG, "Got logs from logcat. Total: " + totalLines + " Stripped:" + strippedLines);
		
		return logs.toString();
	}
	
	/**
	 * Write current app logs to file
	 */
	public void writeLogsToFile() {
		writeLogsToFile(getAppLogs());
	}
	
	/***
	 * Write app logs to file
	 * @param text
	 */
	public void writeLogsToFile(String text)
	{
		//what is the name and path for the log file
		File logDir = getLogDir();
		if (logDir == null)
		{
			Log.e(TAG, "Failed writing log to file");
			return;
		}
		File logFile = new File(logDir.getAbsolutePath() + "/app-mail.log");
		
 
		// Deleting and recreating the file means it holds only this export, even though the writer
		// below opens in append mode.
		if (logFile.exists())
		{
			logFile.delete();
		}
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
	      //BufferedWriter for performance, true to set append to file flag
	      try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
	      {
	        buf.append(text);
	        buf.newLine();
	      }
	      Log.d(TAG, "Exported app logs to: " + getAppLogFile());
		}
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }	
	}
	
	/**
	 * Check if app is well visible
	 * @return
	 */
	public boolean isUIShown() {
		boolean isShown = false;
		
		// Returns true when any running process named like the package has foreground importance;
		// a null process list yields false.
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
		    return isShown;
		}
		final String packageName = this.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
		    if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (appProcess.processName.equals(packageName))) {
		       isShown =  true;
		    }
		}
		return isShown;
	}
	
	 /**
	 * Check if Bluetooth is present and enabled
	 * @return
	 */
	public boolean isBluetoothEnabled() {
		 	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
		}

	/**
	 * Last location of generated/saved appLog (External )
	 * @return
	 */
	public String getAppLogFile() {
		return appLogFile;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "FATAL: Unhandled exception. App wil terminate", ex);
		
		// With no earlier handler, nothing runs after the log entry.
		if (previousUncaughtExceptionHandler != null) {
			previousUncaughtExceptionHandler.uncaughtException(thread, ex);
		}
	}
}
