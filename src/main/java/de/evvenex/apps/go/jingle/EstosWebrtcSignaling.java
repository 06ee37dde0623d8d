/*
 * Runs call signaling over XMPP. It logs in anonymously, then either joins a multi-user chat room
 * or addresses one peer directly, and negotiates a Jingle session whose media managers pass SDP to
 * the shared PeerconnectionManager. startChat and startDirect both begin with stop(false), which
 * tears down the Jingle session, leaves the room, detaches the packet listeners and swaps a
 * connected XMPP connection for a fresh unconnected one, so only one call is active at a time.
 * Progress goes to registered listeners as WebRtcSignalingStatus values through fireStatusChange.
 * Error packets, Jingle session events, peer connection callbacks and network loss all feed into
 * that status, and some of them also show dialogs on the main activity.
 */
package de.evvenex.apps.go.jingle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import de.evvenex.apps.go.AppSettings;
import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.NetworkStateChangedReceiver;
import de.evvenex.apps.go.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jingle.JingleManager;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.JingleSessionRequest;
import org.jivesoftware.smackx.jingle.listeners.JingleListener;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionListener;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionRequestListener;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.BasicTransportManager;
import org.jivesoftware.smackx.jingle.nat.FixedResolver;
import org.jivesoftware.smackx.jingle.nat.FixedTransportManager;
import org.jivesoftware.smackx.jingle.nat.ICETransportManager;
import org.jivesoftware.smackx.jingle.nat.SdpTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.packet.Services;
import org.webrtc.IceCandidate;

/**
 * Also acts as listener for peer connection events and network state, so media timeouts,
 * disconnects and loss of connectivity can change the signaling status and end the call.
 */
public class EstosWebrtcSignaling
    implements PeerconnectionManager.PcEventListener, NetworkStateChangedReceiver.NetworkStatusChangedListener {

    /**
     * Lets the PeerconnectionManager send chat text without knowing whether a room or a one-to-one
     * chat carries it.
     */
    public interface TextMessageService {
        public void sendMessage(String message);
    }

	//static
	private static String TAG = "GoVideo";
	
	/**
	 * addStatusListener keeps duplicates out; fireStatusChange notifies every entry in order of
	 * registration.
	 */
	private List<WebRtcStatusListener> statusListeners = new ArrayList<WebRtcStatusListener>();
	/**
	 * Last status passed to fireStatusChange; stop and onStatusChanged read it so they do not
	 * report None or UnableToConnect a second time.
	 */
	private WebRtcSignalingStatus status = WebRtcSignalingStatus.None;
	
	private XMPPConnection chatConnection;
	private MultiUserChat chat;
	private Chat privateChat; // the private one2one alternative if chat was deleted / leaved
	
	private JingleManager jingleManager;
	/**
	 * Current call session; sessionClosed compares events against this field to ignore callbacks
	 * from sessions already replaced.
	 */
	private JingleSession jingleSession;
	/**
	 * Kept so stop can detach it; registering a new one while this is still set only logs a
	 * warning.
	 */
	private JingleListener jingleSessionListener;
	/**
	 * Kept so stop can remove it from the connection before the connection is replaced.
	 */
	private PacketListener packetErrorListener;
	/**
	 * True when startChat found no other occupant in the room; startDirect always sets it to
	 * false.
	 */
	private boolean isChatCreator = false;
	
	private String username;
	private String userId;
	private String roomId;
	private boolean isChatStarted = false;
	/**
	 * Makes sure JingleManager.setJingleServiceEnabled is called at most once per instance, on the
	 * first call that is started.
	 */
	private boolean jingleEnabled = false;
	
	private WebRtcAudioMediaSession audioSession;
	private WebRtcVideoMediaSession videoSession;
	
	private TransportCandidate localTransportCandidateVideo;
	private TransportCandidate remoteTransportCandidateVideo;
	private PayloadType payloadTypeVideo;
	/**
	 * Incremented by sessionEstablished and reset to zero by stop.
	 */
	private int transportSessionEstablishedCount;
	
	/**
	 * Target address of a direct call; startChat sets it to null.
	 */
	private String xmppAdress;
	/**
	 * Session id of the last accepted incoming request; a request carrying the same id is logged
	 * and ignored.
	 */
	protected String jingleSessionRequestId;
	/**
	 * Packet id of the pending Services query, so the error listener can tell a failed TURN lookup
	 * from a fatal error.
	 */
	private String serviceDiscoveryRequestId = null;
	private PacketListener serviceDiscoveryListener;

    private PacketListener messageListener;
    private TextMessageService messageService;

    /**
     * Ensures this object is added as PeerconnectionManager listener only once, however many calls
     * are started.
     */
    private boolean isPcmListenerAdded = false;

	/**
	 * Creates the default, still unconnected connection and registers for network changes. The
	 * listeners and message service are built once here and attached again for each call.
	 */
	public EstosWebrtcSignaling() {
		super();
		
		prepareConnection(null);
		
		NetworkStateChangedReceiver.addListener(this);
		
    	serviceDiscoveryListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
			    // A Services reply carries the ICE server list, which goes to the peer connection
			    // manager when one exists; the listener receives every packet, so other types are
			    // skipped.
			    if (packet instanceof Services) {
			        Log.d(TAG, "Received SERVICES");
			        Services services = (Services)packet;
			        PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
			        if (pcm != null) {
                        pcm.setIceServices(services.getServices());
			        }
				}
			}
    	};

    	// Attached to the room in startChat, or to the whole connection in startDirect. A message
    	// with an error or no body is shown as a send error rather than as text.
    	messageListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    Log.d(TAG, "Received text message");
                    final Activity activity = Model.getInstance().getMainActivity();
                    if (activity == null) {
                        return;
                    }
                    Message msg = (Message)packet;
                    String usermsg;
                    if (msg.getError() == null && msg.getBody() != null) {
                        usermsg = activity.getString(R.string.message_prefix) 
                                + " \"" + msg.getBody() + "\"";
                    } else {
                        usermsg = activity.getString(R.string.message_send_error);
                    }
                    if (activity != null && !activity.isFinishing()) {
                        // runOnUiThread is needed because a toast must be shown on the UI thread,
                        // whichever thread delivered the packet.
                        activity.runOnUiThread(new ToastRunnable(activity, usermsg));
                    }
                }
            }
    	};

    	// Sends through the room when one is joined. Otherwise it sends through a one-to-one chat
    	// that is created on first use and reused until stop clears it.
    	messageService = new TextMessageService() {
            @Override
            public void sendMessage(String message) {
                try {
                    if (chat != null) {
                        chat.sendMessage(message);
                    } else {
                        if (privateChat == null) {
                            // initializing chat
                            String address = jingleSession.getResponder().split("/")[0];
                            privateChat = chatConnection.getChatManager().createChat(address, null);
                        }
                        privateChat.sendMessage(message);
                    }
                } catch(XMPPException e) {
                    Log.e(TAG, "Failed to send chat message", e);
                    final Activity activity = Model.getInstance().getMainActivity();
                    if (activity == null) {
                        return;
                    }
                    String usermsg = activity.getString(R.string.message_send_error);
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new ToastRunnable(activity, usermsg));
                    }
                }
            }
    	};
	}

    /**
     * Builds the configuration for the default server and port, or for customHost alone. An
     * existing connection is kept only when its host matches, otherwise it is disconnected and
     * replaced. The resulting connection is not connected yet; callers connect it.
     */
    private void prepareConnection(String customHost) {
        ConnectionConfiguration chatXmppConfig = new ConnectionConfiguration(
            AppSettings.XMPP_CHAT_SERVER, AppSettings.XMPP_CHAT_SERVER_PORT);
        if (customHost != null && customHost.length() > 0) {
            chatXmppConfig = new ConnectionConfiguration(customHost);
            // This one host needs a service name that differs from the host name.
            if (customHost.equals("video.example"))
                chatXmppConfig.setServiceName("visitors.example");
        }
        // Example: after a default-server call, startChat with customHost "h" finds a different
        // host, so the old connection is dropped and a new one is built for "h".
        if (chatConnection != null && !chatConnection.getHost().equals(
                    chatXmppConfig.getHost())) {
            chatConnection.disconnect();
            chatConnection = null;
        }
        if (chatConnection == null) {
            chatXmppConfig.setDebuggerEnabled(true);
            chatConnection = new XMPPConnection(chatXmppConfig);
        }
    }
	
	/**
	 * Ends any call and unregisters from network events, then pauses briefly before returning.
	 */
	public synchronized void dispose() {
		Log.d(TAG, "Disposing...");
		stop(false);
		NetworkStateChangedReceiver.removeListener(this);

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on a connected connection; an unconnected one is kept as it is. Afterwards
	 * chatConnection again refers to a fresh, unconnected connection to the default server.
	 */
	public synchronized void disconnectFromXmpp() {
		Log.d(TAG, "Disconnecting XMPP...");
		if (chatConnection != null && chatConnection.isConnected()) {
		    try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
		    // The field is cleared before the background thread runs, so synchronized callers
		    // never use the connection that is closing; this local keeps the reference for the
		    // thread.
		    final XMPPConnection connectionToDispose = chatConnection;
		    chatConnection = null;
		    // disconnect the old connection in the background
		    new Thread() {
		    	public void run() {
		    	    connectionToDispose.disconnect();
		    	}
		    }.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		    // Leaves chatConnection non-null, which stop and the start methods rely on.
		    prepareConnection(null);
		}
	}
	
	/**
	 * Tears everything down in a fixed order: the Jingle session and managers, the room, the
	 * listeners, the ICE servers, the peer connection and then the XMPP connection. Each start
	 * method calls this first, and it is also called from onDisconnected and from network loss.
	 */
	public synchronized void stop(boolean wasStoppedByRemote) {
		isChatStarted = false;
		Log.i(TAG, "stop()");
		videoSession = null;
		audioSession = null;
		transportSessionEstablishedCount = 0;
		
		if (jingleSession != null) {
			try {
				Log.i(TAG, "terminating jingle session...");
				
				// Detaching the session listener before terminate and close means closing the
				// session here does not call back into sessionClosed.
				if (jingleSessionListener != null) {
				    jingleSession.removeListener(jingleSessionListener);
				    jingleSessionListener = null;
				    Log.i(TAG, "Removed jingle session listener");
				}
				if (packetErrorListener != null) {
				    chatConnection.removePacketListener(packetErrorListener);
				    packetErrorListener = null;
				    Log.i(TAG, "Removed packet error listener");
				}
				// When the peer already ended the call, no terminate is sent back; the session is
				// only closed locally.
				if (!wasStoppedByRemote) {
    				jingleSession.terminate("Closed localy", false);
				}
				jingleSession.close();
				if (jingleManager != null) {
					jingleManager.disconnectAllSessions();
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			
			jingleSession = null;
		}
		// Runs even when no session existed, so a manager from a call that never reached a session
		// is also released.
		if (jingleManager != null) {
			jingleManager.disconnectAllSessions();
			jingleManager = null;
		}
		
		// Errors while leaving are logged and swallowed so the rest of the teardown still runs.
		if (chat != null && chat.isJoined()) {
		    try { 
		        Log.i(TAG, "leaving chat...");
		        chat.removeMessageListener(messageListener);
		        chat.leave();
		    } catch (Exception e) {
                Log.w(TAG, "Error occured on leaving chat", e);
		    }
		}
		chat = null;

		// messageListener may be attached to the connection in direct calls, so it is removed here
		// as well as from the room.
		chatConnection.removePacketListener(messageListener);
		chatConnection.removePacketListener(serviceDiscoveryListener);
		// Clears the ICE servers so the next call uses the list from its own Services reply.
		Model.getInstance().getPeerconnectionManager().setIceServices(null);
		
		if (privateChat != null) {
		    privateChat = null;
		}

        Model.getInstance().getPeerconnectionManager().close();

		disconnectFromXmpp();
		
		// An error status is left in place so the user still sees it; the error dialogs reset the
		// status to None when dismissed.
		if (status != WebRtcSignalingStatus.None
				&& status != WebRtcSignalingStatus.UnableToConnect) {
			fireStatusChange(WebRtcSignalingStatus.None);
		}
	}
	
	/**
	 * Joins the room under this user's id and decides the role. If another occupant is present and
	 * waitforinvite is false, it calls the first one found; otherwise it waits for an incoming
	 * Jingle request. Any exception along the way is reported as ServerNotReachable.
	 */
	public synchronized void startChat(String room, String customHost, boolean waitforinvite) {
		stop(false);
		
		xmppAdress = null;
		isChatStarted = true;
		
		roomId = room;
		try {
		    fireStatusChange(WebRtcSignalingStatus.ConnectingServer);
			prepareConnection(customHost);
			if (!chatConnection.isConnected())
			{
				chatConnection.connect();
			}
			
			Log.i(TAG, "Connection ID: "+chatConnection.getConnectionID());
			
			if (!chatConnection.isAuthenticated()) {
				// Logs in only if not yet authenticated; a reused connection keeps its earlier
				// session and resource.
				loginAnonymously(getResource());
			}
			
			setupConnectionListener(chatConnection);

			username = chatConnection.getUser();
			// Example: "ab12@host/res" gives the user id "ab12", which also becomes the room
			// nickname.
			userId = parseUserIdFromUsername(username);

            Log.i(TAG, "My User ID: "+userId);
			
			String mucDomain = getMucDomain(customHost);
			
			String xmppRoom = room+"@"+mucDomain;
			chat = new MultiUserChat(chatConnection, xmppRoom);
			chat.join(userId);
			Log.i(TAG, "Joined chatroom: "+chat.getRoom());

            Model.getInstance().getPeerconnectionManager().setMessageService(messageService);
			startIceServiceRequest(chatConnection);
			
            // Waits briefly after joining before reading the occupant count; a count of -1 leads
            // to one more second of waiting and a second query.
            Thread.sleep(200);
            int occupantCount = chat.getOccupantsCount();
            if (occupantCount == -1) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                chat.getOccupantsCount();
            }

            chat.addMessageListener(messageListener);

            Log.i(TAG, "Scanning for participants...");

			int numberOfOccupantsExcludingMe = 0;
			Iterator<String> occupants = chat.getOccupants();
			List<String> participantIds = new ArrayList<String>();
			while(occupants.hasNext()) {
				// Occupant entries have the form room@domain/nick; the nick is compared with
				// userId because that is the nick this client joined with.
				String occupantId = parseUserIdFromFullyQuallyfiedOccupant(occupants.next());
				participantIds.add(occupantId);
				if (!occupantId.equals(userId)) {
					numberOfOccupantsExcludingMe++;
					Log.i(TAG, "Participant: "+occupantId);
				}
			}
			Log.i(TAG, "Number of participants: "+numberOfOccupantsExcludingMe+" (excluding me)");

			// Becomes the creator only when nobody else is in the room.
			if (numberOfOccupantsExcludingMe > 0) {
			    isChatCreator = false;
			} else {
			    isChatCreator = true;
			}
			
			// Since isChatCreator is the negation of the first condition, this is true exactly
			// when another occupant exists.
			boolean foundPartner = (numberOfOccupantsExcludingMe > 0 && !isChatCreator);
			
			Log.i(TAG, "Preparing Jingle Session...");
			
			if (!jingleEnabled) {
			    jingleEnabled= true;
			    JingleManager.setJingleServiceEnabled();
			}
			
			// foundPartner is passed as isOfferer: as offerer, video is added only when the peer
			// connection uses video; as answerer, audio and video are always added.
			List<JingleMediaManager> jingleMediaManagers = createMediaManagersSDP(chatConnection, foundPartner);
			registerMediaManagers(jingleMediaManagers);
			jingleManager = new JingleManager(chatConnection, jingleMediaManagers);
			
			if (foundPartner && !waitforinvite) {
			    fireStatusChange(WebRtcSignalingStatus.ScanningForRoute);
				
				// foundPartner guarantees at least one id different from userId, so the loop
				// replaces the fallback value.
				String avParticipantId = "UNKNOWN";
				for (int i=0; i<participantIds.size(); i++) {
					if (!participantIds.get(i).equals(userId)) {
						avParticipantId = participantIds.get(i);
						break;
					}
				}
				Log.i(TAG, "Connecting to AV participant: "+avParticipantId);
				
				jingleSession = jingleManager.createOutgoingJingleSession(chat.getRoom()+"/"+avParticipantId);

		        registerJingleSessionListener(jingleSession);
		        jingleSession.startOutgoing(null);
				
				Log.i(TAG, "Jingle request sent");
			} else {
				// With an empty room or waitforinvite set, this client waits for the peer to call.
				fireStatusChange(WebRtcSignalingStatus.JoinedEmptyRoom);
				
				System.out.println("Listening for incoming requests...");

				jingleManager.addJingleSessionRequestListener(new JingleSessionRequestListener() {
					public void sessionRequested(JingleSessionRequest request) {
						try {
							System.out.println("Received a Jingle request: " + request.getJingle().toXML());
							
						    // A repeated request with the same session id is ignored, so a single
						    // call is not accepted twice.
						    if (jingleSessionRequestId != null 
						            && request.getSessionID().equals(jingleSessionRequestId)) {
						        Log.w(TAG, "Ignored double jingle session request: " + request.getSessionID());
						    } else {
    						    jingleSessionRequestId = request.getSessionID();

						        // Accepting replaces jingleSession, and the listener is registered
						        // before start so no event is missed.
						        jingleSession = request.accept();

						        registerJingleSessionListener(jingleSession);
						        jingleSession.start();
    						    fireStatusChange(WebRtcSignalingStatus.ScanningForRoute);
						    }
						} catch (XMPPException e) {
							e.printStackTrace();
						}

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			fireStatusChange(WebRtcSignalingStatus.ServerNotReachable);
		}
	}

    /**
     * Example: null gives XMPP_CHAT_SERVER_ROOM, "video.example" is used as its own domain, and
     * "h" gives "conference.h".
     */
    private String getMucDomain(String customHost) {
        String mucDomain;
        if (customHost == null)
            mucDomain = AppSettings.XMPP_CHAT_SERVER_ROOM;
        else {
            if (customHost.equals("video.example"))
                mucDomain = "video.example";
            else
                mucDomain = "conference." + customHost;
        }

        return mucDomain;
    }

    /**
     * Stores the created audio and video sessions. TransportSessionReady is reported once both
     * exist, and again for each later session while both are set. stop clears both fields.
     */
    private void registerMediaManagers(List<JingleMediaManager> jingleMediaManagers) {
        mediaSessionListener = new MediaSessionCreatedListener() {
			@Override
			public void onSessionCreated(JingleMediaSession session) {
				Log.i(TAG, "onSessionCreated: "+session.getMediaLocator());
				if (session instanceof WebRtcAudioMediaSession) {
					audioSession = (WebRtcAudioMediaSession) session;
				}
				if (session instanceof WebRtcVideoMediaSession) {
					videoSession = (WebRtcVideoMediaSession) session;
				}
				if (audioSession != null && videoSession != null) {
					fireStatusChange(WebRtcSignalingStatus.TransportSessionReady);
				} 
			}
		};
		// Only managers of the two WebRtc types get the listener; other managers in the list are
		// skipped.
		for (JingleMediaManager m: jingleMediaManagers) 
		{
			if (m instanceof WebRtcAudioMediaManager) {
				WebRtcAudioMediaManager mm = (WebRtcAudioMediaManager) m;
				mm.addListener(mediaSessionListener);
			}
			if (m instanceof WebRtcVideoMediaManager) {
				WebRtcVideoMediaManager mm = (WebRtcVideoMediaManager) m;
				mm.addListener(mediaSessionListener);
			}
		}
    }
	
	/**
	 * Calls one peer directly with no room: it sends a subscribe presence, then an outgoing Jingle
	 * request carrying a Nick extension. This side always offers. Any exception is reported as
	 * ServerNotReachable.
	 */
	public synchronized void startDirect(String xmppAddress, String nickname, String customHost) {
		stop(false);
		
		xmppAdress = xmppAddress;
		
		isChatCreator = false;
		isChatStarted = true;
		try {
		    fireStatusChange(WebRtcSignalingStatus.ConnectingServer);
			prepareConnection(customHost);
			if (!chatConnection.isConnected())
			{
				chatConnection.connect();
			}
			
			System.out.println("Connection ID: "+chatConnection.getConnectionID());
			
			if (!chatConnection.isAuthenticated()) {
				loginAnonymously(getResource());
			}
			
			setupConnectionListener(chatConnection);
	
			username = chatConnection.getUser();
			userId = parseUserIdFromUsername(username);

            Log.i(TAG, "My User ID: "+userId);

            Model.getInstance().getPeerconnectionManager().setMessageService(messageService);
            // With a null filter, every packet on the connection reaches messageListener, which
            // handles only Message packets.
            chatConnection.addPacketListener(messageListener, null);

			startIceServiceRequest(chatConnection);
			
			Log.i(TAG, "Preparing Jingle Session...");
			
			if (!jingleEnabled) {
			    jingleEnabled = true;
	            JingleManager.setJingleServiceEnabled();
			}
			
			PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
			// No mediaSessionListener is registered on this path, so TransportSessionReady comes
			// only from sessionEstablished.
			List<JingleMediaManager> jingleMediaManagers = createMediaManagersSDP(chatConnection, true);
			jingleManager = new JingleManager(chatConnection, jingleMediaManagers);
			
			fireStatusChange(WebRtcSignalingStatus.CallingParticipant);
			System.out.println("Connecting to AV participant: "+xmppAdress);
			
			// send subscribe packet to the other peer
			Presence p = new Presence(Presence.Type.subscribe);
            p.setTo(xmppAdress);
            chatConnection.sendPacket(p);

            String jingleAddress = xmppAdress;
			// Covers a missing slash (-1) as well as one at index 0. Example: "bob@host" becomes
			// "bob@host/xmppgateway", while "bob@host/phone" is used unchanged.
			if (xmppAdress.indexOf('/') <= 0) {
			    // send to special subaddress for XMPP gateway
			    jingleAddress += "/xmppgateway";
			}
			jingleSession = jingleManager.createOutgoingJingleSession(jingleAddress);

            registerJingleSessionListener(jingleSession);

            List<PacketExtension> extensions = new ArrayList<PacketExtension>();
            String displayName = "Anonymous";
            if (nickname != null)
                displayName = nickname;
            // Falls back to "Anonymous" when no nickname is given.
            Nick nick = new Nick(displayName);
            extensions.add(nick);
            jingleSession.startOutgoing(extensions);
			
			Log.i(TAG, "Jingle request sent");
		} catch (Exception e) {
			e.printStackTrace();
			fireStatusChange(WebRtcSignalingStatus.ServerNotReachable);
		}
	}

    /**
     * Sends a Services query to the server host and records its packet id. The reply reaches
     * serviceDiscoveryListener, and an error reply reaches the error listener, which recognises it
     * by that id.
     */
    private void startIceServiceRequest(XMPPConnection connection) {
        Services serviceIq = new Services();
        serviceIq.setTo(chatConnection.getHost());
        serviceDiscoveryRequestId = serviceIq.getPacketID();
        chatConnection.addPacketListener(serviceDiscoveryListener, null);
        chatConnection.sendPacket(serviceIq);
    }

	public void addStatusListener(WebRtcStatusListener listener) {
		if (!statusListeners.contains(listener)) {
			statusListeners.add(listener);
		}
	}
	
	public void removeStatusListener(WebRtcStatusListener listener) {
		if (statusListeners.contains(listener)) {
			statusListeners.remove(listener);
		}
	}
	
	/**
	 * Stores the new status and notifies every listener synchronously on the calling thread, even
	 * when the status is unchanged.
	 */
	protected void fireStatusChange(WebRtcSignalingStatus status) {
		WebRtcSignalingStatus oldStatus = this.status;
		this.status = status;
		Log.i(TAG, "Signaling status change: "+oldStatus+" -> "+status);
		for (WebRtcStatusListener listener: statusListeners) {
			listener.statusChanged(status);
		}
	}
	
	/**
	 * Its filter passes only packets that carry an error. Message errors and a failed Services
	 * query are only logged. Any other error is fatal: it sets UnableToConnect, shows a dialog and
	 * closes the peer connection session.
	 */
	private void setupConnectionListener(Connection connection) {
	    if (packetErrorListener != null) {
	        Log.w(TAG, "The last packet error listener was not removed");
	    }

	    packetErrorListener = new PacketListener() {
			@Override
			public void processPacket(final Packet packet) {
				if (packet.getError() != null) {
				    if (packet instanceof Message) {
		                Log.w(TAG, "Message error: "+ packet.getError().getMessage());
				    } else if (serviceDiscoveryRequestId != null 
				            && serviceDiscoveryRequestId.equals(packet.getPacketID())) {
                        Log.w(TAG, "Failed to discover TURN services: "+ packet.getError().getMessage());
				    } else {
    				    Log.e(TAG, "XMPP error: "+ packet.getError().getMessage());
    					fireStatusChange(WebRtcSignalingStatus.UnableToConnect);
    					final Activity activity = Model.getInstance().getMainActivity(); 
    					if (activity != null) {
    					    activity.runOnUiThread(new Runnable() {
    					        public void run() {
                                    // Reads the activity again when the runnable runs, because it
                                    // may have changed since the runnable was posted.
                                    final Activity activity = Model.getInstance().getMainActivity();
        					        String title = null;
        					        String msg = null;
        					        String from = "<UNKNOWN>";
        					        if (packet.getFrom() != null)
        					            from = packet.getFrom().split("/")[0];
        					        if (activity != null && !activity.isFinishing()) {
            					        // "service-unavailable" is shown as an unavailable user
            					        // and "not-allowed" as missing federation; any other
            					        // condition uses the error text, or the condition, wrapped
            					        // with the sender.
            					        if (packet.getError().getCondition() != null 
            					                && "service-unavailable".equals(packet.getError().getCondition())) {
            					            title = activity.getString(R.string.unavailable_title);
            					            msg = activity.getString(R.string.user_unavailable_error_info, from);
            					        } else if(packet.getError().getCondition() != null 
                                                    && "not-allowed".equals(packet.getError().getCondition())) {
                                            title = activity.getString(R.string.no_federation_title);
                                            msg = activity.getString(R.string.no_federation_info);
        					        } else {
                                        msg = packet.getError().getMessage();
                                        if (msg == null)
                                            msg = packet.getError().getCondition();
            					        if (msg != null)
                                            msg = activity.getString(R.string.connection_error_info, 
                                                    packet.getFrom(), msg);
        					        }
        					        
        					        // Falls back to the generic connection error text for
        					        // whichever of title or message is still null.
        					        if (title == null) {
        					            title = activity.getString(R.string.connection_error);
        					        }
        					        if (msg == null) {
                                        msg = activity.getString(R.string.connection_error);
        					        }
    					    	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    					            builder.setTitle(title);
    					            if (msg != null)
    					                builder.setMessage(msg);
    					            builder.setCancelable(false);
    					            builder.setPositiveButton(activity.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Dismissing the dialog resets the status to None.
                                                fireStatusChange(WebRtcSignalingStatus.None);
                                            }
                                    });
    					            builder.show();
        					        } else {
        					            // Without a usable activity, a toast on the application
        					            // context is shown instead.
        					            Toast.makeText(GoApp.getApp(), R.string.connection_error, Toast.LENGTH_LONG).show();
        					        }
    					        }
    					    });
    					}
    					// The session is closed right away on the listener's thread, without
    					// waiting for the dialog.
    					Model.getInstance().getPeerconnectionManager().doCloseSession();
				    }
				}
			}
		};

        PacketFilter packetFilter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return (packet.getError() != null);
			}
		};
		connection.addPacketListener(packetErrorListener, packetFilter);
	}
	
	/**
	 * Connects Jingle session events to the peer connection manager and the status. Decline and
	 * error both close the peer session and report UnableToConnect; a normal close reports None.
	 */
	private void registerJingleSessionListener(JingleSession session) {
	    if (jingleSessionListener != null) {
	        Log.w(TAG, "The last jingle session listener was not removed");
	    }

	    jingleSessionListener = new JingleSessionListener() {

            @Override
            public void sessionMediaReceived(JingleSession jingleSession, String participant)
            {
            }

            @Override
            public void sessionRedirected(String redirection, JingleSession jingleSession) {
            }

            @Override
            public void sessionDeclined(String reason, JingleSession jingleSession) {
                System.out.println("sessionDeclined().");
                Model.getInstance().getPeerconnectionManager().doCloseSession();
				fireStatusChange(WebRtcSignalingStatus.UnableToConnect);
            }

            @Override
            public void sessionClosed(String reason, boolean byRemote, JingleSession jingleSession) {
                System.out.println("sessionClosed().");
                // Events from a session that is no longer current are ignored, so a late close
                // cannot end the new call.
                if (jingleSession == EstosWebrtcSignaling.this.jingleSession) {
                    Model.getInstance().getPeerconnectionManager().doCloseSession(byRemote, reason);
                    fireStatusChange(WebRtcSignalingStatus.None);
                } else {
                    Log.w(TAG, "Ignored jingle session change from old session");
                }
            }

            @Override
            public void sessionClosedOnError(XMPPException e, JingleSession jingleSession) {
                System.out.println("sessionClosedOnError().");
                Model.getInstance().getPeerconnectionManager().doCloseSession();
                fireStatusChange(WebRtcSignalingStatus.UnableToConnect);
            }

            @Override
            public void sessionEstablished(PayloadType pt, TransportCandidate rc, TransportCandidate lc,
                    JingleSession jingleSession) {
                System.out.println("Responder: the session is fully established.");
                // Called once per established transport; each call reports TransportSessionReady
                // again.
                transportSessionEstablishedCount++;
                fireStatusChange(WebRtcSignalingStatus.TransportSessionReady);
            }
        };
        session.addListener(jingleSessionListener);
	}
	
	private List<JingleMediaManager> createMediaManagersFixed() {
		List<JingleMediaManager> jingleMediaManagers = new ArrayList<JingleMediaManager>();
		FixedResolver resolver = new FixedResolver("127.0.0.1", 50_000);
		FixedTransportManager transportManager = new FixedTransportManager(resolver);
		jingleMediaManagers.add(new WebRtcAudioMediaManager(transportManager));
		jingleMediaManagers.add(new WebRtcVideoMediaManager(transportManager));
		return jingleMediaManagers;
	}
	
    /**
     * Audio and video managers share one SdpTransportManager bound to the peer connection manager.
     * Audio is always added, and video is added when the peer connection uses video or when this
     * side answers.
     */
    private List<JingleMediaManager> createMediaManagersSDP(Connection connection, boolean isOfferer) {
        List<JingleMediaManager> jingleMediaManagers = new ArrayList<JingleMediaManager>();
        PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
        if (!isPcmListenerAdded) {
            isPcmListenerAdded = true;
            pcm.addListener(this);
        }
        SdpTransportManager tpm = new SdpTransportManager(pcm);
        jingleMediaManagers.add(new SdpMediaManager(tpm, pcm, "audio"));
        if (pcm.getUseVideo() || !isOfferer)
            jingleMediaManagers.add(new SdpMediaManager(tpm, pcm, "video"));
        return jingleMediaManagers;
    }

    /**
     * Builds WebRtc video and audio managers with ICE transport against the STUN server and port
     * from AppSettings.
     */
    private List<JingleMediaManager> createMediaManagersICE(Connection connection, boolean isDirectToProCall) {
        List<JingleMediaManager> jingleMediaManagers = new ArrayList<JingleMediaManager>();
		ICETransportManager iceTransportManagerAudio = new ICETransportManager(connection, AppSettings.STUN_IP, AppSettings.STUN_PORT);
		ICETransportManager iceTransportManagerVideo = new ICETransportManager(connection, AppSettings.STUN_IP, AppSettings.STUN_PORT);
		jingleMediaManagers.add(new WebRtcVideoMediaManager(iceTransportManagerVideo));
		jingleMediaManagers.add(new WebRtcAudioMediaManager(iceTransportManagerVideo));
		return jingleMediaManagers;
	}
	
	/**
	 * Builds a single video manager over a basic transport.
	 */
	private List<JingleMediaManager> createMediaManagersBasic(XMPPConnection connection) {
		List<JingleMediaManager> jingleMediaManagers = new ArrayList<JingleMediaManager>();
		BasicTransportManager transportManagerVideo = new BasicTransportManager();
		jingleMediaManagers.add(new WebRtcVideoMediaManager(transportManagerVideo));
		return jingleMediaManagers;
	}

	private MediaSessionCreatedListener mediaSessionListener;


	/**
	 * Example: "alice@host/r" gives "alice". With no '@', or with '@' at index 0, the input is
	 * returned unchanged.
	 */
	public static String parseUserIdFromUsername(String username) {
		int index = username.indexOf('@');
		return index>0? username.substring(0, index) : username;
	}

    /**
     * Example: "room@conf/bob" gives "bob"; with no '/', the input is returned unchanged.
     */
    public static String parseUserIdFromFullyQuallyfiedOccupant(String occupant) {
        int index = occupant.indexOf('/');
        return index >= 0 ? occupant.substring(index+1) : occupant;
    }

    @Override
    public void onIceCandidateFound(IceCandidate candidate) {
    }

    @Override
    public void onRemoteAccept() {
        // The peer accepted, so route scanning starts.
        fireStatusChange(WebRtcSignalingStatus.ScanningForRoute);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(boolean byRemote) {
        // Passes byRemote through so that stop skips sending terminate when the peer ended the
        // call.
        stop(byRemote);
    }
    
    @Override
    public void onMediaTimeoutOccured() {
        // Reports UnableToConnect and shows a timeout dialog naming the STUN port; dismissing it
        // resets the status to None. This method does not call stop.
        fireStatusChange(WebRtcSignalingStatus.UnableToConnect);
        final Activity activity = Model.getInstance().getMainActivity(); 
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) { 
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.connection_timeout));
                        builder.setMessage(activity.getString(R.string.connection_timeout_info, AppSettings.STUN_PORT));
                        builder.setCancelable(false);
                        builder.setPositiveButton(activity.getString(R.string.ok), 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fireStatusChange(WebRtcSignalingStatus.None);
                                }
                        });
                        builder.show();
                    }
                }
            });
        }
    }

    @Override
    public void onStatusChanged(boolean online) {
        // Reacts only to going offline while a call status other than None or UnableToConnect is
        // active.
        if(!online && status != WebRtcSignalingStatus.None 
                && status != WebRtcSignalingStatus.UnableToConnect) {
            fireStatusChange(WebRtcSignalingStatus.UnableToConnect);
            final Activity activity = Model.getInstance().getMainActivity(); 
           if (activity != null && !activity.isFinishing()) {
    	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	        builder.setTitle(activity.getString(R.string.no_connection_title));
    	        builder.setMessage(activity.getString(R.string.no_network_access));
    	        builder.setCancelable(false);
    	        builder.setPositiveButton(activity.getString(R.string.ok),
    	        	new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface dialog,	int which) {
    	        			fireStatusChange(WebRtcSignalingStatus.None);
    	        		}
                });
                final AlertDialog offlineInfoDialog = builder.create();
                offlineInfoDialog.show();
            } else {
                Toast.makeText(GoApp.getApp(), R.string.no_network_access, Toast.LENGTH_LONG).show();
            }
            // The status is UnableToConnect at this point, so stop does not report None and the
            // dialog's OK button performs the reset.
            stop(false);
        }
        
    }

	public boolean isChatStarted() {
		return isChatStarted;
	}
	
	public JingleMediaSession getAudioSession() {
		// Asks the current Jingle session for the media session by name; null when there is no
		// session.
		return jingleSession != null ? jingleSession.getMediaSession("audio") : null;
	}
	
	public JingleMediaSession getVideoSession() {
		return jingleSession != null ? jingleSession.getMediaSession("video") : null;
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * Reads the persisted "resourceid". On first use it builds "ma" plus a RandomString(7) value
	 * and saves it, so later logins reuse the same resource.
	 */
	private String getResource() {
		String resource = GoApp.getApp().getUserPreferences().getSetting("resourceid");
		if (resource == null || resource.length() == 0) {
			RandomString rs = new RandomString(7); 
			resource =  "ma"+rs.nextString();
			GoApp.getApp().getUserPreferences().setSetting("resourceid", resource);
		}
		
		return resource;
	}
	
	/**
	 * Smack's loginAnonymously() takes no resource, so an interceptor sets the given one on the
	 * Bind request.
	 */
	private void loginAnonymously(String resource) throws XMPPException {
		// Must be added before login because the Bind request is sent during login; the type
		// filter ensures the cast only receives Bind packets.
		chatConnection.addPacketInterceptor(packet -> ((Bind) packet).setResource(resource), new PacketTypeFilter(Bind.class));
		chatConnection.loginAnonymously();
	}
	
	public void stopStun() {
		stopStun(false);
	}
	
	/**
	 * For each media manager of the current session, removes the candidate echo from the preferred
	 * candidate only, or from every candidate. An XMPPException is logged and the loop moves on to
	 * the next manager. Does nothing without a session.
	 */
	public void stopStun(boolean onlyForBestCandidate) {
		if (jingleSession != null) {
			Log.d(TAG, "Stopping STUN ...");
			int closedCandidates = 0;
			for (JingleMediaManager mm : jingleSession.getMediaManagers()) {
				try {
				    if (onlyForBestCandidate)
				    {
				        TransportCandidate bestCand = 
		                    mm.getTransportManager().getResolver(null).getPreferredCandidate();
				        if (bestCand != null) {
				            bestCand.removeCandidateEcho();
				            closedCandidates++;
				        }
				    }
				    else
				    {
                        for (TransportCandidate tc : 
                            mm.getTransportManager().getResolver(null).getCandidatesList()) 
                        {
                            tc.removeCandidateEcho();
                            closedCandidates++;
                        }
				    }
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
			// Logs the number of candidates handled together with the number of media managers
			// visited.
			Log.d(TAG, "Stopping STUN complete (on "+closedCandidates+" candidates in "+jingleSession.getMediaManagers().size()+" media managers)");
		}
	}
	
}
