/*
 * Runs one WebRTC call at a time for Jingle signaling. It builds a PeerConnection with ICE servers
 * from the service list, attaches a local stream that always has audio and has camera video when a
 * camera opens, and converts between SDP and Jingle through an SdpConverter. The public do*
 * methods post their work to the UI thread; doOffer and doCreateAnswer then poll until the
 * SDPObserver callbacks have set the local description or reported a failure. Remote candidates
 * are held in a queue until both descriptions are set, then flushed and deduplicated. PCObserver
 * events and close() report back to the registered PcEventListeners, and close() resets all
 * per-session state and audio routing.
 */
package de.evvenex.apps.go.jingle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.MediaButtonIntentReceiver;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.R;
import de.evvenex.apps.go.ui.VideoStreamsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleTransport;
import org.jivesoftware.smackx.packet.Services;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * This class manages the Peerconnection with methods to add media streaming.
 */
public class PeerconnectionManager {

  private static final String TAG = "GoVideo";

  /**
   * Which way a camera faces.
   */
  public enum CAM_FACING {none, front, back}

  /**
   * Used for system services, string resources and UI-thread posting; nearly every state change is
   * funnelled through activity.runOnUiThread.
   */
  private Activity activity;
  /**
   * Stays null when native initialization fails in the constructor; resetPeerConnection then
   * creates no PeerConnection.
   */
  private PeerConnectionFactory factory;
  private AudioManager audioManager;
  /**
   * Set to true in SDPObserver.onCreateSuccess once a local offer or answer exists and cleared by
   * close(); doCloseSession does nothing while it is false.
   */
  private boolean isPcInUse = false;

  private PeerConnection pc;
  /**
   * Both observers are created once per instance and reused for every PeerConnection created by
   * resetPeerConnection.
   */
  private final PCObserver pcObserver = new PCObserver();
  private final SDPObserver sdpObserver = new SDPObserver();
  /**
   * Local media stream created in initMedia; removed from the PeerConnection and disposed in
   * close().
   */
  private MediaStream lMS;
  private VideoCapturer capturer;
  private List<Services.Service> services;

  /**
   * Raw transport-info packets that arrived before both descriptions were set;
   * checkReadyToReceiveCandidates converts and flushes them.
   */
  private LinkedList<Jingle> queuedRemoteCandidates = new LinkedList<Jingle>();
  /**
   * Every remote candidate already handed to the PeerConnection, compared by sdp, sdpMid and
   * sdpMLineIndex so that duplicates are skipped.
   */
  private LinkedList<IceCandidate> acceptedRemoteCandidates = new LinkedList<IceCandidate>();

  private List<PcEventListener> listeners = new ArrayList<PcEventListener>();
  /**
   * Local candidates gathered in this session; waitForFirstGatheredCandidate polls this list and
   * close() clears it.
   */
  private List<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();
  private VideoStreamsView vsv;

  /**
   * Guards initMedia against running twice for the same PeerConnection; close() clears it.
   */
  private boolean mediaReady = false;

  /**
   * One callback per display endpoint, kept for the life of the manager so that
   * setVideoStreamsView can rebind all three at any time.
   */
  private VideoCallbacks localVideoCallbacks = new VideoCallbacks(null, VideoStreamsView.Endpoint.LOCAL);
  private VideoCallbacks remoteVideoCallbacks = new VideoCallbacks(null, VideoStreamsView.Endpoint.REMOTE);
  private VideoCallbacks remote2VideoCallbacks = new VideoCallbacks(null, VideoStreamsView.Endpoint.REMOTE_2);
  /**
   * Record which remote endpoints already have a renderer, so that at most two remote video
   * streams are shown; close() clears both.
   */
  private boolean remoteStreamInUse = false;
  private boolean remote2StreamInUse = false;

  /**
   * Polled by resetPeerConnection and by the offer and answer runnables to learn that the
   * UI-thread part of a reset has finished.
   */
  private boolean peerConnectionReady = false;
  /**
   * Passed to SdpConverter.sessionToSDP for incoming offers and answers; close() resets it, but
   * resetPeerConnection restores it.
   */
  private boolean forceBundleForeSession = false;
  /**
   * Records whether music was playing when media started, so that close() can toggle it back
   * exactly once.
   */
  private boolean wasMusicActive = false;
  private SdpConverter sdpConverter = new SdpConverter();
  /**
   * Lock order is this lock first, then queuedRemoteCandidates, in both
   * checkReadyToReceiveCandidates and doReceiveCandidate, so the two paths cannot deadlock.
   */
  private Object isReadyToReceiveCandidatesLock = new Object();
  private Boolean isReadyToReceiveCandidates = false;
  /**
   * Makes only the first incoming offer of a session be applied; guarded by offerLock and cleared
   * in close().
   */
  private boolean hasOffer = false;
  private Object offerLock = new Object();
  private Handler speakerChangeHandler = new Handler();
  /**
   * Audio routing step built in initMedia and posted one second after ICE connects; close()
   * cancels it if it is still pending.
   */
  private Runnable speakerChangeThread;

  private boolean useVideo = true;
  private boolean initFailed = false;
  private EstosWebrtcSignaling.TextMessageService messageService;
  private boolean startedBluetoothSco = false;
  private boolean closingPc;
  /**
   * Volatile because SDPObserver failure callbacks set it on the UI thread while doOffer and
   * doCreateAnswer poll it from the caller's thread.
   */
  private volatile boolean sdpFailed = false;

  /**
   * Static, so native initialization and the camera check run only for the first instance created
   * in the process.
   */
  private static boolean initiaized = false;
  /**
   * Camera mounting angle in quarter turns (raw orientation divided by 90, so 270 becomes 3);
   * setOrientation uses it.
   */
  private int camOrientation = 0;
  private CAM_FACING camFacing = CAM_FACING.front;
  /**
   * The currently armed TimeoutRunnable; replacing or clearing it always calls setValid(false) on
   * the old one first.
   */
  private TimeoutRunnable mediaTimeoutChecker;

  /**
   * Creates a class instance that will be initilized, if needed.
   *
   * @param activity
   */
  public PeerconnectionManager(Activity activity) {
    // The constructor checks every camera and initializes the native globals once; on failure it
    // leaves factory null, sets initFailed and tells the user, and a dialog ends the process when
    // it is confirmed.
    this.activity = activity;

    this.audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

    // init Audio and Video
    if (!initiaized) {
      initiaized = true;
      boolean initOK = true;
      String detailInfo = null;

      // Native initialization is attempted only if every camera can be opened and released; if any
      // cannot, it counts as a failure.
      if (allCamerasReady()) {
        try {
          if (!PeerConnectionFactory.initializeAndroidGlobals(activity)) {
            Log.e(TAG, "Failed to initializeAndroidGlobals");
            initOK = false;
          }
        } catch (RuntimeException e) {
          Log.e(TAG, "Ecxeption while initializeAndroidGlobals", e);
          initOK = false;
          detailInfo = e.getMessage();
        }
      } else {
        initOK = false;
      }

      if (!initOK) {
        initFailed = true;
        String message = activity.getString(R.string.native_init_error);
        if (detailInfo != null) {
          // Any exception text is placed between the generic error text and the detail-info text.
          message = message + " " + detailInfo + " " + activity.getString(R.string.detail_info);
        }
        // The dialog is used only while the activity is not finishing; otherwise a Toast is shown,
        // since a dialog cannot be attached to a finishing activity.
        if (activity != null && !activity.isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(activity.getString(R.string.error));
          builder.setMessage(message);
          builder.setCancelable(false);
          builder.setPositiveButton(activity.getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  System.exit(0); // fatal error
                }
              });
          builder.show();
        } else { // try fallback
          Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        // Returning here skips the factory creation, so any later reset builds no PeerConnection.
        return;
      }
    }

    factory = new PeerConnectionFactory();
  }

  /**
   * Only the instance whose constructor did the first initialization can report true here.
   */
  public boolean isInitFailed() {
    return initFailed;
  }

  /**
   * The list is read at the next PeerConnection reset, not at once.
   */
  public void setIceServices(List<Services.Service> services) {
    this.services = services;
  }

  /**
   * Builds the ICE server list from the service entries, first waiting up to 1 s (10 polls of 100
   * ms) for setIceServices when no list has been set yet. The URI is type:host[:port[:transport]],
   * and the transport is added only when a port is present, so type stun, host H, port 3478 gives
   * "stun:H:3478". TURN entries are kept only when useTurn is true and carry their credentials;
   * STUN entries get empty credentials; entries of any other type are dropped.
   */
  private List<PeerConnection.IceServer> createIceServerList(boolean useTurn) {
    if (services == null) {
      // Wait up to one second for the services...
      for (int i = 0; i < 10; i++) {
        try {
          Thread.sleep(100);
          if (services != null) {
            break;
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    if (services != null) {
      for (Services.Service s : services) {
        String combinedUri = s.type + ":" + s.host;
        if (s.port != null && s.port.length() > 0) {
          combinedUri = combinedUri + ":" + s.port;

          if (s.transport != null && s.transport.length() > 0) {
            combinedUri = combinedUri + ":" + s.transport;
          }
        }

        if (useTurn && "turn".equalsIgnoreCase(s.type)) {
          iceServers.add(new PeerConnection.IceServer(combinedUri, s.username, s.password));
        } else if ("stun".equalsIgnoreCase(s.type)) {
          iceServers.add(new PeerConnection.IceServer(combinedUri, "", ""));
        }
      }
    } else {
      Log.w(TAG, "No ICE services available!");
    }

    Log.i(TAG, "Using " + iceServers.size() + " ICE servers");

    return iceServers;
  }


  /**
   * Default reset, which allows TURN servers.
   */
  private void resetPeerConnection() {
    resetPeerConnection(true);
  }

  /**
   * Prepare for new call session.
   * If connection already exist, it closes it. Init Audio and Video streams.
   */
  private void resetPeerConnection(final boolean useTurn) {

    // Cleared before the runnable is posted so that the wait loop below cannot see a value left
    // over from an earlier reset.
    peerConnectionReady = false;

    // Activity.runOnUiThread runs the action at once when already on the UI thread, so the wait
    // below ends immediately there; from any other thread the caller blocks, polling every 50 ms,
    // until the UI thread has rebuilt the connection.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d(TAG, "Resetting PeerConnection...");

        // reset PC but keep the bundle setting
        boolean forceBundleForeSessionReminder = forceBundleForeSession;
        // close() clears forceBundleForeSession along with the other session state, so its value
        // is saved around the call.
        close();
        forceBundleForeSession = forceBundleForeSessionReminder;

        if (factory != null) {
          // If creation with TURN servers returns null, one more attempt uses only STUN servers;
          // initMedia runs either way and uses pc.
          pc = factory.createPeerConnection(createIceServerList(useTurn), createMediaConstraintsForPcCreation(), pcObserver);
          if (pc == null) {
            // try again with STUN only
            pc = factory.createPeerConnection(createIceServerList(false), createMediaConstraintsForPcCreation(), pcObserver);
          }
          initMedia();
        }

        Log.d(TAG, "Resetting PeerConnection Done");
        peerConnectionReady = true;
      }
    });

    while (!peerConnectionReady) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * VideoStreamsView is used to display video source - the camera.
   *
   * @return
   */
  public VideoStreamsView getVideoStreamsView() {
    return vsv;
  }

  public boolean isForceBundleForeSession() {
    return forceBundleForeSession;
  }

  public void setForceBundleForeSession(boolean forceBundleForeSession) {
    this.forceBundleForeSession = forceBundleForeSession;
  }

  /**
   * Sets view for video - the camera.
   *
   * @param vsv
   */
  public void setVideoStreamsView(VideoStreamsView vsv) {
    // Every video endpoint callback gets the new view so that frame sizes already known are
    // applied to it.
    this.vsv = vsv;
    localVideoCallbacks.setView(vsv);
    remoteVideoCallbacks.setView(vsv);
    remote2VideoCallbacks.setView(vsv);
  }

  /**
   * Returns {@link SdpConverter} working with this instance.
   *
   * @return
   */
  public SdpConverter getSdpConverter() {
    return sdpConverter;
  }

  /**
   * Get the stored and converted actual SDP session description.
   *
   * @return
   */
  public List<JingleContent> getJingleContent() {
    // Converts the current local description on every call, so the result follows the latest offer
    // or answer; the list is empty until one is set.
    List<JingleContent> ret = new ArrayList<JingleContent>();
    if (pc != null && pc.getLocalDescription() != null) {
      sdpConverter.sdpToJingle(pc.getLocalDescription().description, ret);
    }
    return ret;
  }

  /**
   * Gets the JingleDescription for the requested media.
   *
   * @param media
   * @return
   */
  public JingleDescription getJingleDescription(String media) {
    // Returns the description of the first local content whose name equals media, or null when
    // media is null or nothing matches.
    JingleDescription description = null;

    if (media != null) {
      for (JingleContent jc : getJingleContent()) {
        if (jc.getName() != null && media.equals(jc.getName())) {
          description = jc.getDescription();
          break;
        }
      }
    }
    return description;
  }

  /**
   * Gets the list JingleTransport entries for the requested media.
   *
   * @param media
   * @return
   */
  public List<JingleTransport> getJingleTransport(String media) {
    // Returns the transports of the first content whose name matches; otherwise a new empty list,
    // never null.
    if (media != null) {
      for (JingleContent jc : getJingleContent()) {
        if (jc.getName() != null && media.equals(jc.getName())) {
          return jc.getJingleTransportsList();
        }
      }
    }
    return new ArrayList<JingleTransport>();
  }

  /**
   * Start audio and video.
   */
  private void initMedia() {
    synchronized (this) {
      if (mediaReady) {
        Log.e(TAG, "Media was already initialized - skipping");
        return;
      }

      // The flag is stored before toggling so that close() knows whether to toggle the music
      // again.
      wasMusicActive = audioManager.isMusicActive();
      if (audioManager.isMusicActive()) {
        toggleMusic();
      }

      // available BT headset ?
      GoApp.getApp().setupBluetoothListener();
      // Bluetooth audio is chosen only when Bluetooth is enabled, a headset proxy exists with at
      // least one connected device, and SCO is available off call; otherwise the in-communication
      // mode is used.
      if (GoApp.getApp().isBluetoothEnabled() && GoApp.getApp().getBluetoothHeadset() != null
          && GoApp.getApp().getBluetoothHeadset().getConnectedDevices().size() > 0
          && this.audioManager.isBluetoothScoAvailableOffCall()) {
        Log.d(TAG, "Initializing media using Bluetooth Audio");
        this.startedBluetoothSco = true;
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        this.audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        this.audioManager.setBluetoothScoOn(true);
        this.audioManager.startBluetoothSco();
      } else {
        Log.d(TAG, "Initializing media using common Audio");
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      }

      // Defined here but run only after ICE connects (see onConnected), one second later; either
      // way it changes only audio mode or speaker state.
      speakerChangeThread = new Runnable() {

        /**
         * Switches to in-call mode for Bluetooth, otherwise enables the loud speaker
         * if no headset is connected and auto-enabling of the loud speaker is configured.
         */
        @Override
        public void run() {
          if (startedBluetoothSco) {
            Log.d(TAG, "Delayed mode change to 'in-call' for Bluetooth devices");
            audioManager.setMode(AudioManager.MODE_IN_CALL);
          } else if (!audioManager.isWiredHeadsetOn()
              && !MediaButtonIntentReceiver.isAudioConnected()
              && GoApp.LOUDSPEAKER_AUTO_ENABLE) {
            Log.d(TAG, "Delayed speaker enable...");
            audioManager.setSpeakerphoneOn(true);
          }
        }
      };

      Log.d(TAG, "Creating local video source...");
      // May be null when video is off or no camera opens; the stream then carries audio only.
      capturer = getVideoCapturer();

      lMS = factory.createLocalMediaStream("ARDAMS");
      if (capturer != null) {
        Log.d(TAG, "Video capturer: INIT OK");
        VideoSource videoSource = factory.createVideoSource(capturer, new MediaConstraints());
        VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        // The local track renders through localVideoCallbacks, so local preview frames reach
        // whatever view is set later.
        videoTrack.addRenderer(new VideoRenderer(localVideoCallbacks));
        lMS.addTrack(videoTrack);
      } else {
        Log.w(TAG, "No camera found - proceed without video");
      }
      // An audio track is always added, with or without video.
      lMS.addTrack(factory.createAudioTrack("ARDAMSa0"));

      pc.addStream(lMS, new MediaConstraints());

      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      Log.d(TAG, "Waiting for ICE candidates...");

      mediaReady = true;
      // The timeout check runs from here until ICE connects or close() invalidates it.
      startMediaTimeoutChecker();
    }
  }

  /**
   * Enables or disables every video track of the local stream; does nothing before initMedia or
   * after close().
   */
  public void setVideoTrackEnabled(boolean enable) {
    if (lMS != null) {
      for (VideoTrack videoTrack : lMS.videoTracks) {
        videoTrack.setEnabled(enable);
      }
    }
  }

  /**
   * Opens and releases each camera in index order and stops at the first one that throws; with no
   * cameras it returns true.
   */
  private boolean allCamerasReady() {
    boolean ready = true;
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      try {
        Camera.open(i).release();
      } catch (Exception ex) {
        Log.w(TAG, "Camera " + i + " cannot be opened.", ex);
        ready = false;
        break;
      }
    }
    return ready;
  }

  /**
   * Chooses the camera for capture by priority: front cameras score 100 and back cameras 0, and
   * only cameras that open and release count. Because the test is strictly greater, the lowest
   * index wins among equals; for cameras 0 back and 1 front, camera 1 is chosen. The winner's
   * facing and orientation (in quarter turns) are stored for setOrientation; when none qualifies,
   * the default camera is tried and, if it opens, a device info with default fields is used.
   */
  private VideoCapturer getVideoCapturer() {
    VideoCapturer capturer = null;

    if (useVideo) {
      int bestPrio = -1;
      int current;
      MyAndroidDeviceInfo bestDevice = null;
      // Reset before the loop so that values from an earlier call do not survive when no camera
      // qualifies.
      camOrientation = 0;
      camFacing = CAM_FACING.front;
      for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
        current = 0;
        boolean capable = false;
        MyAndroidDeviceInfo n = new MyAndroidDeviceInfo();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);

        n.index = i;
        n.orientation = info.orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          n.facing = CAM_FACING.back;
          n.uniqueDeviceName = "Camera " + i + ", Facing back, Orientation " + info.orientation;
        } else {
          n.facing = CAM_FACING.front;
          n.uniqueDeviceName = "Camera " + i + ", Facing front, Orientation " + info.orientation;
          current = 100;
        }

        try {
          Camera camera = Camera.open(i);
          capable = true;
          camera.release();
        } catch (Exception ex) {
          Log.w(TAG, "Camera " + i + " cannot be opened.", ex);
        }

        if (capable && current > bestPrio) {
          bestPrio = current;
          bestDevice = n;
          camFacing = n.facing;
          camOrientation = n.orientation / 90;
        }
      }

      if (bestDevice == null) {
        try {
          Camera camera = Camera.open(); // get default camera
          if (camera != null) {
            bestDevice = new MyAndroidDeviceInfo();
            camera.release();
          }
        } catch (Exception e) {
          Log.w(TAG, "Default Camera cannot be opened.", e);
        }
      }

      if (bestDevice != null) {
        capturer = VideoCapturer.create(bestDevice.uniqueDeviceName);
      }
    }

    return capturer;
  }

  private void stopMusic() {
    String SERVICECMD = "com.android.music.musicservicecommand";
    String CMDNAME = "command";
    String CMDSTOP = "stop";

    Intent i = new Intent(SERVICECMD);
    i.putExtra(CMDNAME, CMDSTOP);
    GoApp.getApp().sendBroadcast(i);
  }

  /**
   * Broadcasts the togglepause command, once from initMedia when music is playing and once from
   * close() to flip it back.
   */
  private void toggleMusic() {
    String SERVICECMD = "com.android.music.musicservicecommand";
    String CMDNAME = "command";
    String CMDTOGGLEPAUSE = "togglepause";

    Intent i = new Intent(SERVICECMD);
    i.putExtra(CMDNAME, CMDTOGGLEPAUSE);
    GoApp.getApp().sendBroadcast(i);
  }

  private static void abortUnless(boolean condition, String msg) {
    if (!condition) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Runs after every successful set of a description and acts only once both local and remote
   * descriptions exist. It then converts each queued packet to candidates, adds them with
   * deduplication, empties the queue and marks the manager ready, so later candidates skip the
   * queue.
   */
  private void checkReadyToReceiveCandidates() {
    if (pc == null || pc.getRemoteDescription() == null || pc.getLocalDescription() == null) {
      return;
    }

    synchronized (this.isReadyToReceiveCandidatesLock) {

      synchronized (queuedRemoteCandidates) {
        // The synchronized statement above already dereferences the list, so this check can only
        // succeed.
        if (queuedRemoteCandidates != null) {
          int queuedCandidateCount = queuedRemoteCandidates.size();
          Log.d(TAG, "Ready to receive SDP candidates. Queued candidates: " + queuedCandidateCount);
          for (Jingle candidateJingle : queuedRemoteCandidates) {
            List<IceCandidate> candidates = sdpConverter.transportInfoToCandidateList(candidateJingle, false);
            for (IceCandidate c : candidates) {
              Log.d(TAG, "Dequeueing candidate: " + c);
              addCandidateToPeerconnection(c);
            }
          }
          queuedRemoteCandidates.clear();
        }
      }

      this.isReadyToReceiveCandidates = true;
    }

    // restart the media timeout check
    if (mediaTimeoutChecker != null) {
      startMediaTimeoutChecker();
    }
  }

  /**
   * Starts a new media timeout check; the one it replaces no longer fires.
   */
  private void startMediaTimeoutChecker() {
    if (mediaTimeoutChecker != null) {
      mediaTimeoutChecker.setValid(false);
    }
    // Each checker runs on its own new thread; setValid(false) on the old one is what stops it
    // from acting.
    mediaTimeoutChecker = new TimeoutRunnable(this);
    (new Thread(mediaTimeoutChecker)).start();
  }

  /**
   * If call is in progress, it will be stopped. The device will be closed
   * switched to normal audio.<br>
   * The disconnect notification will be sent to listeners.
   */
  public void doCloseSession() {
    doCloseSession(false, null);
  }

  /**
   * If call is in progress, it will be stopped. The device will be closed
   * switched to normal audio.
   * The disconnect notification will be sent to listeners.
   *
   * @param isRemote
   * @param reason   The disconnection reason.
   */
  public void doCloseSession(boolean isRemote, String reason) {
    // Nothing happens unless a local description was created in this session, so repeated close
    // requests notify listeners only once.
    if (isPcInUse) {
      // userInfo stays null for a local close; only a remote close gets the "ended by remote"
      // text.
      String userInfo = null;
      if (isRemote) {
        userInfo = activity.getString(R.string.call_ended_by_remote);
      }

      // inform the user on the UI thread of the main activity
      Activity mainActivity = Model.getInstance().getMainActivity();
      if (mainActivity != null && !mainActivity.isFinishing()) {
        mainActivity.runOnUiThread(new ToastRunnable(mainActivity, userInfo));
      }

      // close() runs before listeners are told, so they see the manager already reset.
      close();
      synchronized (listeners) {
        for (PcEventListener l : listeners) {
          l.onDisconnected(isRemote);
        }
      }
    }
  }

  /**
   * Close all device and stream ready for new session establishing.
   */
  public synchronized void close() {
    closingPc = true;
    activity.runOnUiThread(new Runnable() {
      public void run() {

        Log.d(TAG, "Closing PeerConnection...");

        isPcInUse = false;
        mediaReady = false;
        isReadyToReceiveCandidates = false;
        remoteStreamInUse = false;
        remote2StreamInUse = false;
        // The session fields are reset before anything is disposed, so that concurrent paths see
        // an idle manager first.
        queuedRemoteCandidates.clear();
        acceptedRemoteCandidates.clear();
        iceCandidates.clear();
        hasOffer = false;
        forceBundleForeSession = false;

        if (mediaTimeoutChecker != null) {
          mediaTimeoutChecker.setValid(false);
          mediaTimeoutChecker = null;
        }

        if (pc != null) {
          sdpConverter.clearSessionValues();
        }
        // The local stream is removed before the connection is closed, and the connection is
        // disposed before the stream.
        if (pc != null && lMS != null) {
          pc.removeStream(lMS);
        }
        if (pc != null) {
          pc.close();
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          pc.dispose();
          pc = null;
        }
        if (lMS != null) {
          lMS.dispose();
          lMS = null;
        }
        if (capturer != null) {
          capturer.dispose();
          capturer = null;
          Log.d(TAG, "Video capturer: DE-INIT OK");
        }
        if (speakerChangeThread != null) {
          speakerChangeHandler.removeCallbacks(speakerChangeThread);
        }
        // Audio is returned to normal mode and speaker off; the Bluetooth SCO steps are undone
        // only if initMedia started them.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (startedBluetoothSco) {
          startedBluetoothSco = false;
          audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
          audioManager.setBluetoothScoOn(false);
          audioManager.stopBluetoothSco();
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Toggles music back only if it was playing when media started; the flag is cleared so
        // that a second close does not toggle again.
        if (wasMusicActive) {
          wasMusicActive = false;
          toggleMusic();
        }

        closingPc = false;
      }
    });

    int closePcCounter = 0; // prevent closingPc lock
    while (closingPc && closePcCounter < 20) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      closePcCounter++;
    }
    if (closingPc) {
      Log.e(TAG, "PeerConnection closing thread does not respond!");
      closingPc = false;
    }

    Log.d(TAG, "PeerConnection Closed");
  }

  /**
   * Constraints for offers and answers: audio is always requested from the peer, video only while
   * useVideo is true.
   */
  private MediaConstraints createMediaConstraints() {
    MediaConstraints constraints = new MediaConstraints();

    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    String vOption = "false";
    if (useVideo) {
      vOption = "true";
    }
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", vOption));
    return constraints;
  }

  /**
   * Constraints used only when creating the PeerConnection, asking for DTLS-SRTP key agreement as
   * an optional setting.
   */
  private MediaConstraints createMediaConstraintsForPcCreation() {
    MediaConstraints constraints = new MediaConstraints();

    constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

    return constraints;
  }

  /**
   * Creates the {@link SessionDescription Offer} and sets it as local description.
   *
   * @return
   */
  public SessionDescription doOffer() {
    // createOffer runs on the UI thread, while the calling thread polls every 10 ms. So this must
    // be called off the UI thread. The local description is set later, from
    // SDPObserver.onCreateSuccess; a create or set failure ends the wait and null is returned.
    sdpFailed = false;
    activity.runOnUiThread(new Runnable() {

      public void run() {
        if (pc == null) {
          // pc is null here only before the first reset or after a close; this call runs on the UI
          // thread, so the reset finishes before createOffer.
          resetPeerConnection(true);
        }
        Log.d(TAG, "Creating SDP offer...");
        pc.createOffer(sdpObserver, createMediaConstraints());
      }
    });
    try {
      while (!sdpFailed && (pc == null || pc.getLocalDescription() == null)) { // wait until the local description is set
        Thread.sleep(10);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Returns null when pc is gone, for example after a failure has closed the session.
    return pc != null ? pc.getLocalDescription() : null;
  }

  public boolean isRemoteDescriptionSet() {
    return (pc != null && pc.getRemoteDescription() != null);
  }

  /**
   * Applies only the first offer of a session; later offers are dropped until close() clears
   * hasOffer.
   */
  public void doReceiveSessionDesriptionOffer(Jingle jingle) {
    synchronized (this.offerLock) {
      if (!this.hasOffer) {
        this.hasOffer = true;
        String sdp = sdpConverter.sessionToSDP(jingle, isForceBundleForeSession());
        doReceiveSessionDesriptionOffer(sdp);
      }
    }
  }

  /**
   * Sets the offer as remote description on the UI thread; the answer is created later through
   * doCreateAnswer.
   */
  private void doReceiveSessionDesriptionOffer(final String offer) {
    activity.runOnUiThread(new Runnable() {
      public void run() {

        if (pc == null) {
          synchronized (offerLock) {
            // The reset calls close(), which clears hasOffer, so the flag is set again right after
            // it to keep rejecting duplicate offers.
            resetPeerConnection();
            hasOffer = true;
          }
        }

        // wait just in case the PC is not ready
        for (int w = 0; !peerConnectionReady && w < 10; w++) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        Log.d(TAG, "Received SDP Offer: " + offer);

        SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offer);
        // Its onSetSuccess runs checkReadyToReceiveCandidates, which flushes queued candidates
        // only after the local answer is also set.
        pc.setRemoteDescription(sdpObserver, sdp);
      }
    });
  }

  /**
   * When video is off, rewrites each occurrence of the text "m=video 1" as "m=video 0"; port 0 in
   * an SDP m-line marks that media as rejected. Offers only; answers are not changed.
   */
  private String checkForDisabledMedia(String sdp) {
    String changedSdp = sdp;
    if (!useVideo) {
      if (sdp.indexOf("m=video 1") >= 0) {
        changedSdp = changedSdp.replace("m=video 1", "m=video 0");
        Log.d(TAG, "Disabled video m-line in SDP");
      }
    }
    return changedSdp;
  }

  private String checkForUnsupportedCodecs(String changedSdp) {
    if (startedBluetoothSco) {
    }

    return changedSdp;
  }

  private String removeCodec(String sdp, String media, String codec) {
    String newSdp = SdpConverter.findPreMedia(sdp);
    List<String> medias = SdpConverter.findMediaparts(sdp);
    for (String m : medias) {
      if (m.startsWith("m=" + media)) {
        String RTP_PREFIX = "a=rtpmap:";
        List<String> mPartLineList = SdpConverter.getLines(m);
        for (int i = 0; i < mPartLineList.size(); i++) {
          String line = mPartLineList.get(i);
          if (line.startsWith(RTP_PREFIX) && line.contains(" " + codec + "/")) {
            String codecId = SdpConverter.findAttribute(RTP_PREFIX, line);
            // remove from first line
            String firstline = mPartLineList.get(0).replace(" " + codecId, "");
            mPartLineList.set(0, firstline);
            mPartLineList.remove(i);
            // remove fmtp line
            for (int j = 0; j < mPartLineList.size(); j++) {
              if (mPartLineList.get(j).startsWith("a=fmtp:" + codecId)) {
                mPartLineList.remove(j);
                break;
              }
            }
            break;
          }
        }
        for (String line : mPartLineList) {
          newSdp = newSdp + line;
        }
      } else {
        newSdp = newSdp + m;
      }
    }
    return newSdp;
  }

  /**
   * Call when this instance receives and Offer from caller and needs to response.
   *
   * @return
   */
  public SessionDescription doCreateAnswer() {
    // This works like doOffer. The caller waits until onCreateSuccess has set the answer as the
    // local description, or until a create or set failure.
    sdpFailed = false;
    activity.runOnUiThread(new Runnable() {
      public void run() {

        if (pc == null) {
          resetPeerConnection();
        }

        // wait just in case the PC is not ready
        for (int w = 0; !peerConnectionReady && w < 10; w++) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        Log.d(TAG, "Creating SDP Answer...");

        pc.createAnswer(sdpObserver, createMediaConstraints());
      }
    });
    try {
      while (!sdpFailed && (pc == null || pc.getLocalDescription() == null)) { // wait until answer is created
        Thread.sleep(10);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return pc != null ? pc.getLocalDescription() : null;
  }

  /**
   * Call when this instance receives Answer from callee.
   *
   * @param jingle
   */
  public void doReceiveSessionDescriptionAnswer(Jingle jingle) {
    // Uses the same bundle setting as incoming offers when converting the Jingle session to SDP.
    String sdp = sdpConverter.sessionToSDP(jingle, isForceBundleForeSession());
    doReceiveSessionDescriptionAnswer(sdp);
  }

  private void doReceiveSessionDescriptionAnswer(final String answer) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (pc != null) {
          // A connection that already has a remote description ignores the answer, so a repeated
          // answer or one arriving after an incoming offer has no effect.
          if (pc.getRemoteDescription() != null) {
            Log.w(TAG, "Ignored SDP Answer - already set");
            return;
          }

          Log.d(TAG, "Received SDP Answer: " + answer);

          SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, answer);
          pc.setRemoteDescription(sdpObserver, sdp);

          // the remote accepted our Offer
          synchronized (listeners) {
            for (PcEventListener l : listeners) {
              l.onRemoteAccept();
            }
          }
        } else {
          Log.w(TAG, "Ignored SDP Answer - can't remeber that I sent and offer");
          return;
        }
      }
    });
  }

  /**
   * Adds a single candidate only when both descriptions are set; otherwise it is logged and
   * dropped, not queued.
   */
  private void doReceiveCandidate(IceCandidate candidate) {
    Log.d(TAG, "Received SDP candidate: sdpMid=" + candidate.sdpMid
        + " sdpMLineIndex=" + candidate.sdpMLineIndex + " sdp=" + candidate.sdp);
    if (pc != null && pc.getRemoteDescription() != null && pc.getLocalDescription() != null) {
      addCandidateToPeerconnection(candidate);
    } else {
      Log.e(TAG, "Failed to receive Candidate. PeerConnection not ready yet.");
    }
  }

  /**
   * Call when this instance receives new ICE Candidate from the Peer.
   *
   * @param jingle
   */
  public void doReceiveCandidate(final Jingle jingle) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        synchronized (isReadyToReceiveCandidatesLock) {
          if (isReadyToReceiveCandidates) {
            List<IceCandidate> candidates = sdpConverter.transportInfoToCandidateList(jingle, false);
            for (IceCandidate c : candidates) {
              doReceiveCandidate(c);
            }
          } else {
            Log.d(TAG, "Adding SDP candidate to queue...");

            synchronized (queuedRemoteCandidates) {
              queuedRemoteCandidates.add(jingle);
            }
          }
        }
      }
    });
  }

  /**
   * Compares with every accepted candidate, so the cost grows with the list; a candidate seen
   * twice, for example once from the queue and once directly, reaches the PeerConnection only
   * once.
   */
  private void addCandidateToPeerconnection(IceCandidate candidate) {
    synchronized (acceptedRemoteCandidates) {
      boolean alreadyAdded = false;
      for (IceCandidate acceptedCand : acceptedRemoteCandidates) {
        if (acceptedCand.sdp.equals(candidate.sdp)
            && acceptedCand.sdpMid.equals(candidate.sdpMid)
            && acceptedCand.sdpMLineIndex == candidate.sdpMLineIndex) {
          alreadyAdded = true;
          break;
        }
      }
      if (!alreadyAdded) {
        acceptedRemoteCandidates.add(candidate);
        pc.addIceCandidate(candidate);
      } else {
        Log.w(TAG, "IceCandidate was already added - ignored: " + candidate.toString());
      }
    }
  }

  /**
   * Call when this instance received new stream source from the Peer.
   */
  public void doReceiveAddSource(final Jingle jingle) {
    addSource(jingle);
  }

  /**
   * This method will add receive additional sources of Audio/Video into the Peerconnection.
   */
  private void addSource(final Jingle jingle) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        synchronized (this) {
          if (pc == null || pc.getRemoteDescription() == null) {
            Log.w(TAG, "Additional source was not added - not ready yet");
            return;
          }

          // A null result means there is nothing to change, and both descriptions are left as they
          // are.
          String extendedSdp = sdpConverter.addSourceToSDP(jingle, false);

          if (extendedSdp != null) {
            Log.d(TAG, "Set SDP with additional sources: " + extendedSdp);

            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, extendedSdp);
            pc.setRemoteDescription(sdpObserver, sdp);  // set new sdp with additional sources

            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            pc.setLocalDescription(sdpObserver, pc.getLocalDescription()); // re-apply the local description
          }
        }
      }
    });
  }

  private void onConnected() {
    Log.d(TAG, "ICE connected");

    // Once ICE connects, the running media timeout check is marked invalid and dropped, so a later
    // description set (e.g. for an added source) does not restart it.
    if (mediaTimeoutChecker != null) {
      mediaTimeoutChecker.setValid(false);
      mediaTimeoutChecker = null;
    }

    // delayed audio routing change
    speakerChangeHandler.postDelayed(speakerChangeThread, 1000);

    synchronized (listeners) {
      for (PcEventListener l : listeners) {
        l.onConnected();
      }
    }
  }

  /**
   * Notifies listeners before closing, so they still see the session as in use; then the session
   * is closed as a local close.
   */
  public void onMediaTimeoutOccured() {
    Log.e(TAG, "Timeout for media / ICE occured!");

    synchronized (listeners) {
      for (PcEventListener l : listeners) {
        l.onMediaTimeoutOccured();
      }
    }

    doCloseSession();
  }

  /**
   * Each local candidate is stored for waitForFirstGatheredCandidate and getIceCandidates and then
   * forwarded to every listener; with no listeners it is only stored.
   */
  private void onSendIceCandidate(final IceCandidate candidate) {
    Log.d(TAG, "Found SDP candidate: " + candidate.toString());
    iceCandidates.add(candidate);
    synchronized (listeners) {
      if (listeners.size() == 0) {
        Log.w(TAG, "Found SDP Candidate was not sent! (no listeners)");
      }
      for (PcEventListener l : listeners) {
        l.onIceCandidateFound(candidate);
      }
    }
  }

  /**
   * Blocks until the first Candidate was gathered or the timeout elapsed.
   *
   * @param timeoutMs
   */
  public void waitForFirstGatheredCandidate(int timeoutMs) {
    // The loop runs while elapsed time is below timeoutMs, polling every 50 ms, and returns early
    // once a candidate exists; with 0 or less it returns at once.
    long startT = System.currentTimeMillis();
    while (iceCandidates.size() == 0
        && System.currentTimeMillis() - timeoutMs < startT) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public List<IceCandidate> getIceCandidates() {
    // Returns the live list, which close() clears.
    return iceCandidates;
  }

  public void addListener(PcEventListener l) {
    synchronized (listeners) {
      listeners.add(l);
    }
  }

  public void removeListener(PcEventListener l) {
    synchronized (listeners) {
      listeners.remove(l);
    }
  }

  public void setMessageService(EstosWebrtcSignaling.TextMessageService service) {
    this.messageService = service;
  }

  /**
   * Sends text message via the Message Service binded in {@link #setMessageService(de.evvenex.apps.go.jingle.EstosWebrtcSignaling.TextMessageService) setMessageService}
   *
   * @param jsonMessage The message text.
   */
  public void sendMessage(String jsonMessage) {
    if (messageService != null) {
      messageService.sendMessage(jsonMessage);
    }
  }

  /**
   * Test if there is a MessageService in this instance.
   *
   * @return
   */
  public boolean hasMessageService() {
    return messageService != null;
  }

  /**
   * True only when video is enabled and some media part of the remote SDP that has an m=video
   * entry is sendrecv or sendonly, meaning the peer sends video.
   */
  public boolean hasRemoteVideo() {
    if (pc != null && pc.getRemoteDescription() != null && useVideo) {
      List<String> mediaparts = SdpConverter.findMediaparts(pc.getRemoteDescription().description);
      for (String mediapart : mediaparts) {
        if (SdpConverter.findAttribute("m=video", mediapart) != null) {
          String direction = SdpConverter.findDirection(mediapart);
          if ("sendrecv".equals(direction) || "sendonly".equals(direction)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void setUseVideo(boolean useVideo) {
    this.useVideo = useVideo;
  }

  public boolean getUseVideo() {
    return useVideo;
  }

  public boolean isInUse() {
    return isPcInUse;
  }

  public boolean useBluetoothAudio() {
    return startedBluetoothSco;
  }

  /**
   * Converts a screen rotation in quarter turns into a capture rotation code. For a front camera
   * the rotation is mirrored first; with camera orientation 3 and newOrientation 1 the value
   * becomes 3, and (3 + 4 - 3) % 4 gives 0. For a back camera with orientation 1 and
   * newOrientation 2 the code is (1 + 4 - 2) % 4 = 3, scaled by 5 to 15.
   */
  public void setOrientation(int newOrientation) {
    // take the camera orientation into account
    int newOrientationCode = 0;
    if (camFacing == CAM_FACING.front) {
      newOrientation = (4 - newOrientation) % 4;  // inverted rotation for the front camera
      newOrientationCode = (camOrientation + 4 - newOrientation) % 4;
    } else {
      newOrientationCode = (camOrientation + 4 - newOrientation) % 4;
    }

    newOrientationCode *= 5; // use codes from range: 0, 5, 10, 15

    if (capturer != null) {
      // Nothing changes until a capturer exists, so a rotation set before initMedia is not
      // applied.
      capturer.setRotation(newOrientationCode);
    }
  }

  /**
   * Bridges native video frames to one endpoint of the view. It remembers the last frame size so
   * that a view attached later still gets it, and keeps retrying view.setSize on each frame until
   * the view accepts it.
   */
  private class VideoCallbacks implements VideoRenderer.Callbacks {
    private int width = 0;
    private int height = 0;
    private boolean sizeSet = false;
    private VideoStreamsView view;
    private VideoStreamsView.Endpoint stream;

    public VideoCallbacks(VideoStreamsView view, VideoStreamsView.Endpoint stream) {
      this.view = view;
      this.stream = stream;
    }

    public void setView(VideoStreamsView v) {
      if (this.view != v) {
        // A new view has not seen the size yet, so it must be sent again.
        sizeSet = false; // there is a different view now
      }
      this.view = v;
      if (this.view != null) {
        if (!sizeSet && width > 0 && height > 0) {
          setSize(width, height);
        }
      } else {
        // Without a view the stored size is dropped, so the next view waits for a fresh setSize.
        width = 0;
        height = 0;
        sizeSet = false;
      }
    }

    @Override
    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      if (view != null) {
        // Stores whether the view accepted the size; false makes renderFrame retry before queueing
        // each frame.
        sizeSet = view.setSize(stream, width, height);
      }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
      if (view != null) {
        if (!sizeSet && width > 0 && height > 0) {
          setSize(width, height);
        }
        view.queueFrame(stream, frame);
      }
    }
  }

  /**
   * Turns SDP results into state changes, always on the UI thread. Any failure sets sdpFailed,
   * which ends the waits in doOffer and doCreateAnswer, and then closes the session.
   */
  private class SDPObserver implements SdpObserver {

    @Override
    public void onCreateFailure(final String error) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.e(TAG, "SDP Create error: " + error);
          sdpFailed = true;
          // close the pc anyway
          PeerconnectionManager.this.doCloseSession();
        }
      });
    }

    @Override
    public void onSetFailure(final String error) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.e(TAG, "SDP Set error: " + error);
          sdpFailed = true;
          // close the pc anyway
          PeerconnectionManager.this.doCloseSession();
        }
      });
    }

    @Override
    public void onCreateSuccess(final SessionDescription originalSdp) {
      activity.runOnUiThread(new Runnable() {
        public void run() {

          // The session counts as in use from here, even before the local description is set.
          isPcInUse = true;

          String changedSdp = originalSdp.description;
          // Only offers get video m-lines disabled; answers pass through apart from the codec
          // step.
          if (originalSdp.type == SessionDescription.Type.OFFER) {
            changedSdp = checkForDisabledMedia(originalSdp.description);
          }
          changedSdp = checkForUnsupportedCodecs(changedSdp);
          SessionDescription mySdp = new SessionDescription(originalSdp.type, changedSdp);

          Log.d(TAG, "Created SDP successfully: " + mySdp.type + "\n" + mySdp.description);

          // short delay in case "pc" is not set yet
          if (pc == null) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          if (pc != null) {
            pc.setLocalDescription(sdpObserver, mySdp);
          } else {
            Log.e(TAG, "Peerconnection object is NULL. Cannot set created offer");
            close();
          }
        }
      });
    }

    @Override
    public void onSetSuccess() {
      activity.runOnUiThread(new Runnable() {

        public void run() {
          // Called after every successful local or remote set; only the call after both exist
          // opens the gate for candidates.
          checkReadyToReceiveCandidates();
        }
      });
    }
  }

  // An implementation of the PeerConnection observer.
  private class PCObserver implements PeerConnection.Observer {
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          onSendIceCandidate(candidate);
        }
      });
    }

    @Override
    public void onError() {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.e(TAG, "PeerConnection error!");
          doCloseSession();
        }
      });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
      Log.d(TAG, "Signaling state changed to: " + newState.toString());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      Log.d(TAG, "IceConnection state changed to: " + newState.toString());
      // Only CONNECTED is acted on; other ICE states are just logged.
      if (newState == PeerConnection.IceConnectionState.CONNECTED) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            onConnected();
          }
        });
      }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      Log.d(TAG, "IceGathering state changed to: " + newState.toString());
    }

    @Override
    public void onAddStream(final MediaStream stream) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.i(TAG, "onAddStream() video-tracks:" + stream.videoTracks.size() + " audio-tracks:" + stream.audioTracks.size());
          // The first remote stream with video goes to REMOTE, the second to REMOTE_2, and any
          // later ones are not rendered; only the first video track of each stream is used.
          if (stream.videoTracks.size() >= 1) {
            if (!remoteStreamInUse) {
              remoteStreamInUse = true;
              stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteVideoCallbacks));
            } else if (!remote2StreamInUse) {
              remote2StreamInUse = true;
              stream.videoTracks.get(0).addRenderer(new VideoRenderer(remote2VideoCallbacks));
            }
          }
        }
      });
    }

    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // Disposes only the first video track of the removed stream; the endpoint flags stay set
          // until close().
          if (mediaStream.videoTracks.size() >= 1) {
            mediaStream.videoTracks.get(0).dispose();
          }
        }
      });
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
    }
  }

  public class MyAndroidDeviceInfo {
    /**
     * Original index from the Camera API.
     */
    int index;
    /**
     * Raw value from the Camera API.
     */
    int orientation;
    /**
     * Which way the camera faces.
     */
    CAM_FACING facing = CAM_FACING.none;
    /**
     * Name passed to the video capturer.
     */
    String uniqueDeviceName = "";
  }

  /**
   * Implemented by object doing peerconnection actions.
   */
  public interface PcEventListener {
    /**
     * Notifies the peerconnection was connected.
     */
    public void onConnected();

    /**
     * Notifies the peerconnection was disconnected.
     *
     * @param isRemoteClose
     */
    public void onDisconnected(boolean isRemoteClose);

    /**
     * Called when peerconnection finds new ICE Candidate.
     *
     * @param candidate
     */
    public void onIceCandidateFound(IceCandidate candidate);

    /**
     * Called when a reply/accept to sent Offer was received from remote.
     */
    public void onRemoteAccept();

    /**
     * Called when the timeout for media / ICE occurred.
     */
    public void onMediaTimeoutOccured();
  }
}
