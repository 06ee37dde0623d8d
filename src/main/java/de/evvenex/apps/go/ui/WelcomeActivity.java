/*
 * Runs the start screen of a call: one button starts or aborts call setup, and call targets come
 * from that button, a typed partner ID, the recent-calls menu, launch extras or a launched URI.
 * Once GoApp reports the service, a status listener maps each signaling state onto the button text
 * and, on TransportSessionReady, opens CallActivity through setSignalingReady. A start request
 * that arrives before the service is parked in cachedChatStartArgument and replayed by
 * checkReadyForAutostart, which both the launch paths and the service callback call, so whichever
 * comes last starts the call. IDs containing "@" start a direct call and others join a room, and
 * each start is saved in a capped recent-call list in user preferences. When the joined room is
 * empty, an invite dialog offers mail or a text share carrying a link with the room ID.
 */
package de.evvenex.apps.go.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evvenex.apps.go.AppSettings;
import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.NetworkStateChangedReceiver;
import de.evvenex.apps.go.R;
import de.evvenex.apps.go.ServiceListener;
import de.evvenex.apps.go.WebRtcXmppService;
import de.evvenex.apps.go.jingle.PeerconnectionManager;
import de.evvenex.apps.go.jingle.RandomString;
import de.evvenex.apps.go.jingle.WebRtcSignalingStatus;
import de.evvenex.apps.go.jingle.WebRtcStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WelcomeActivity extends Activity {

    private static final String TAG = "GoVideo";

    /**
     * Applies to the next call only: startChat hands it to the PeerconnectionManager and then
     * resets it to true, so a "v=0" link or a false VIDEO extra affects a single call.
     */
    private boolean useVideo = true;

    private WebRtcXmppService mService;

    /**
     * Guards signalingStatus, so the listener's compare-and-set of the status is done as one step.
     */
    private Object signalingStatusLock = new Object();
    /**
     * Last status reported by the listener; null until the first report, which onStartChatClicked
     * treats like None.
     */
    private WebRtcSignalingStatus signalingStatus;
    /**
     * True once TransportSessionReady has opened CallActivity; read and written under
     * signalingChangeLock in setSignalingReady.
     */
    private boolean signalingReady = false;
    private Object signalingChangeLock = new Object();
    /**
     * Guards the assignment of mService and the whole of checkReadyForAutostart, so a cached start
     * request is consumed at most once.
     */
    private Object mServiceLock = new Object();

    private Button goButton;

    private WebRtcStatusListener webRtcStatusListener;

    private AlertDialog invitePartnerDialog;
    private AlertDialog advanceChatDialog;
    private Intent inviteEmailChooser;

    /**
     * Nickname from the NICKNAME extra or the "n" query parameter; it is passed only to direct
     * calls and cleared after one use.
     */
    private String tempNickname;

    /**
     * Host handed to the service on every start; null unless set by the XMPP_SERVER extra or by a
     * launch URI whose host differs from AppSettings.XMPP_CHAT_SERVER.
     */
    private String customHost;

    /**
     * Request code shared by the mail and share invite intents and checked in onActivityResult.
     */
    private static int FLAG_RESULT_MESSAGEAPP = 6667;

    /**
     * Address to prefill in the invite mail; while set, askForInviteMail skips its dialog. Cleared
     * once used and by setChat(false).
     */
    private String intentEmailAddress;

    /**
     * ID of the current or next call; null or empty makes startChat generate a random room ID.
     */
    private String roomID;

    /**
     * Set when a cached start request is consumed; afterwards a return to status None, or
     * confirming the offline dialog, closes the activity.
     */
    private boolean wasStartedFromOtherApp = false;
    /**
     * Pending start request, null when none; an empty string means a random room should be
     * generated.
     */
    private String cachedChatStartArgument;
    /**
     * Room ID of the last handled launch URI, so onStart on the same intent after a restart does
     * not start the call again.
     */
    private String lastStartArgument;
    /**
     * When true, joining an empty room does not open the invite dialog; it is also passed to the
     * service's startChat.
     */
    private boolean waitforinvite = false;
    /**
     * Recent call targets, newest first, limited by updateLastCalls; reloaded from preferences in
     * onCreate and onResume.
     */
    private List<String> lastCalls = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This button is both the start/stop control and the status display filled in by the
        // status listener.
        goButton = (Button) findViewById(R.id.button1);

        //set font for go button
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/miso-bold.otf");
        goButton.setTypeface(tf);
        //set button to default state
        setMainButtonStartsChat(true);

        // load recently used calls:
        lastCalls = GoApp.getApp().getUserPreferences().getRecentlyUsed();

        // The callback can run again for a new service; the old status listener is removed before
        // a new one is added so each status change reaches this activity once.
        GoApp.getApp().addServiceListener(new ServiceListener() {

            @Override
            public void onServiceConnected(WebRtcXmppService service) {
                synchronized (mServiceLock) {
                    mService = service;
                }
                if (webRtcStatusListener != null) {
                    //unregister the previous listener
                    service.getSignaling().removeStatusListener(webRtcStatusListener);
                }
                webRtcStatusListener = new WebRtcStatusListener() {

                    @Override
                    public void statusChanged(WebRtcSignalingStatus status) {
                        synchronized (signalingStatusLock) {
                            // Identical repeated statuses are dropped, so for example
                            // JoinedEmptyRoom reported twice opens the invite flow only once;
                            // runOnUiThread posts the view updates to the main thread.
                            if (signalingStatus != status) {
                                signalingStatus = status;
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Idle again: the button returns to start mode and, if a
                                        // call had reached the ready state, setChat(false) clears
                                        // it and stops the service chat.
                                        if (status == WebRtcSignalingStatus.None) {
                                            //signaling is idle.
                                            setMainButtonStartsChat(true);
                                            if (signalingReady) {
                                                setChat(false);
                                            }
                                            cancelInviteDialogs();
                                            if (wasStartedFromOtherApp) {
                                                finish();
                                            }
                                        } else if (status == WebRtcSignalingStatus.ConnectingServer) {
                                            goButton.setText(getString(R.string.connecting_to_server));
                                        } else if (status == WebRtcSignalingStatus.ServerNotReachable) {
                                            goButton.setText(getString(R.string.could_not_connect_to_server));
                                        } else if (status == WebRtcSignalingStatus.JoinedEmptyRoom) {
                                            goButton.setText(getString(R.string.waiting_for_partner));
                                            // An empty room asks the user to invite a partner
                                            // unless the launch requested waiting for an invite.
                                            if (!waitforinvite) {
                                                askForInviteMail();
                                            }
                                        } else if (status == WebRtcSignalingStatus.CallingParticipant) {
                                            goButton.setText(getString(R.string.connecting_to_partner));
                                        } else if (status == WebRtcSignalingStatus.ScanningForRoute) {
                                            goButton.setText(getString(R.string.scanning_for_route));
                                        } else if (status == WebRtcSignalingStatus.TransportSessionReady) {
                                            goButton.setText(getString(R.string.starting_video));
                                            // setSignalingReady opens CallActivity only on the
                                            // false-to-true change, so this status arriving again
                                            // opens no second call screen.
                                            setSignalingReady(true);
                                        } else if (status == WebRtcSignalingStatus.UnableToConnect) {
                                            goButton.setText(getString(R.string.unable_to_connect));
                                            // Clears the ready flag, stops the service chat and
                                            // closes any open invite dialog.
                                            setChat(false);
                                            cancelInviteDialogs();
                                        }
                                    }
                                });
                            }
                        }

                    }
                };
                //register listener for status changes:
                service.getSignaling().addStatusListener(webRtcStatusListener);

                // A launch request may have been cached before the service existed; this replays
                // it now.
                checkReadyForAutostart();
            }
        });

        Model.getInstance().setMainActivity(this);

        // The PeerconnectionManager is created once and kept in Model, so a recreated activity
        // reuses the existing one.
        if (Model.getInstance().getPeerconnectionManager() == null){
            PeerconnectionManager peerconnectionManager = new PeerconnectionManager(this);
            Model.getInstance().setPeerconnectionManager(peerconnectionManager);
        }

        // XMPP_ADDRESS takes priority over EMAIL_ADDRESS; an email address starts a random room
        // and keeps the address for the invite mail.
        if (getIntent() != null && getIntent().getExtras() != null) {

            String nickname = getIntent().getExtras().getString("NICKNAME");
            if (nickname != null && nickname.length() > 0) {
                tempNickname = nickname;
            }
            if (getIntent().getExtras().containsKey("VIDEO")) {
                useVideo = getIntent().getExtras().getBoolean("VIDEO");
            }
            if (getIntent().getExtras().containsKey("XMPP_SERVER")) {
                customHost = getIntent().getExtras().getString("XMPP_SERVER");
            }

            String intentXmppAddress = getIntent().getExtras().getString("XMPP_ADDRESS");
            intentEmailAddress = getIntent().getExtras().getString("EMAIL_ADDRESS");

            if (intentXmppAddress != null && intentXmppAddress.length() > 0) {
                Log.i(TAG, "App started with XMPP Address by intent: " + intentXmppAddress);
                cachedChatStartArgument = intentXmppAddress;
                // If the service is not connected yet this does nothing, and onServiceConnected
                // retries it later.
                checkReadyForAutostart();
            } else if (intentEmailAddress != null && intentEmailAddress.length() > 0) {
                Log.i(TAG, "App started with Email Address by intent: " + intentEmailAddress);
                // empty argument: a random room ID is generated
                cachedChatStartArgument = "";
                checkReadyForAutostart();
            }

        }

    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        // A launch URI picks the call target: last path segment "bob@host" with fragment "res"
        // gives "bob@host/res"; segment "room1" without fragment gives "room1"; any fragment wins
        // over a segment lacking "@", so segment "room1" with fragment "abc" gives "abc".
        Intent intent = getIntent();
        Uri myURI = intent.getData();
        if (myURI != null)
        {
        	String roomIDstring = null;
        	String innerfragment = myURI.getFragment(); // after "#"
        	String fragment = myURI.getLastPathSegment();   // will be before "?"
        	// if full roomname with including @domain or else only roomname without host
        	if (fragment!=null && fragment.contains("@"))
        	{
        		roomIDstring = fragment;
        		if (innerfragment !=null)
                {
                    roomIDstring +="/" + innerfragment;
                }
        	} else if (innerfragment == null && fragment != null)
            {
                innerfragment = fragment;
            }

            if (roomIDstring != null || innerfragment != null) {

                if (roomIDstring == null)
                {
                    roomIDstring = innerfragment;
                }

                // Overwritten on every handled URI, so a link without "n" clears any nickname from
                // the extras.
                tempNickname = myURI.getQueryParameter("n");

                String v = myURI.getQueryParameter("v");
                // Only "0" or "false" turn video off; any other value, or no "v" at all, means
                // video.
                if(v != null && (v.equals("0") || v.equals("false"))) {
                  useVideo = false;
                }else{
                    useVideo = true;
                }

                if (myURI.getHost() != null && !myURI.getHost().equals(AppSettings.XMPP_CHAT_SERVER))
                {
                    customHost = myURI.getHost();
                }

                String useRemoteServer = myURI.getQueryParameter("useremotehost");
                if (useRemoteServer != null) {
                    if(fragment != null && fragment.indexOf('@') >=0 ){
                        customHost = fragment.substring(fragment.indexOf('@')+1);
                    }
                }
                String waitForInviteString = myURI.getQueryParameter("waitforinvite");

                if (waitForInviteString!=null){waitforinvite = true;}
                // Two specific hosts always force waiting for an invite instead of asking to send
                // one.
                if (customHost!=null && customHost.equals("lambada.jitsi.net")) {
                    waitforinvite = true;
                }
                 if (customHost!=null && customHost.equals("meet.example")) {
                    waitforinvite = true;
                }

                if (lastStartArgument == null || !roomIDstring.equals(lastStartArgument)) {
                    //only process, if this is not the cached link
                    //the cached link was from the last restart and not a new one
                    lastStartArgument = roomIDstring;
                    Log.i(TAG, "App started with parameter: " + roomIDstring);
                    cachedChatStartArgument = roomIDstring;
                    checkReadyForAutostart();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lastCalls =  GoApp.getApp().getUserPreferences().getRecentlyUsed();
    }

    /**
     * Acts only when both the service and a cached request exist; either onCreate, onStart or the
     * service callback may be the last to supply one, so all three call it.
     */
    private void checkReadyForAutostart()
    {
        synchronized (mServiceLock) {
            if (mService != null) {
                if (cachedChatStartArgument != null) {
                    wasStartedFromOtherApp = true;
                    // A session already running is not replaced: the user gets a toast and
                    // setChat(false) resets the button and stops the service chat.
                    if (mService != null && mService.getSignaling() != null && mService.getSignaling().isChatStarted()) {
                        Toast.makeText(WelcomeActivity.this, getString(R.string.error_session_already_active), Toast.LENGTH_LONG).show();
                        setChat(false);
                    } else {
                        roomID = cachedChatStartArgument;
                        // Cleared before the call is posted so a later call of this method cannot
                        // start the same request twice; setChat runs on the UI thread because this
                        // can be reached from the service callback.
                        cachedChatStartArgument = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setChat(true);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Toggles on the last reported status: idle, failed or no status yet start a call, any other
     * status aborts the setup.
     */
    public void onStartChatClicked(View view) {
        if (signalingStatus == WebRtcSignalingStatus.None || signalingStatus == WebRtcSignalingStatus.UnableToConnect || signalingStatus == null) {
            //user is initiating a call:
            setChat(true);
        } else {
            //user is aborting the current call setup:
            setChat(false);
        }
    }

    private void setChat(boolean start)
    {
        // Without a usable PeerconnectionManager nothing happens and the button keeps its state.
        if(Model.getInstance().getPeerconnectionManager() != null && !Model.getInstance().getPeerconnectionManager().isInitFailed()) {
            // Always stops any running service chat first, so a new start tears down the previous
            // session.
            setSignalingReady(false);
            if (start) {
                setMainButtonStartsChat(false);
                hideKeyboard();
                startChat(roomID);
            } else {
                setMainButtonStartsChat(true);
                // Clearing roomID makes the next start without an ID generate a fresh random room.
                roomID = null;
                intentEmailAddress = null;
            }

        }
    }

    private void setMainButtonStartsChat(boolean start) {
        if (start) {
            goButton.setText(getString(R.string.start));
            goButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.go, 0);
        } else {
            // Stop mode only swaps the icon; the status listener supplies the text.
            goButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.stop, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (WelcomeActivity.this.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(WelcomeActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void startChat(String roomID)
    {
        // The parameter shadows the field; a generated ID is written back so createInviteText and
        // the recent list use the same ID.
        if (roomID == null || roomID.length() == 0) {
            //No room ID, so generate a random ID
            RandomString generator = new RandomString(7);
            roomID = generator.nextString();

            this.roomID = roomID;
        }
        Log.i(TAG, "Try to start chat. ID='" + roomID + "'");

        // Recorded before the network check, so even an offline attempt appears in the recent
        // list.
        updateLastCalls(roomID);

        //dont attempt to start a call
        //if you are offline
        if (!NetworkStateChangedReceiver.isOnline(getApplicationContext())) {

            // Offline: the button returns to start mode and no call is attempted.
            this.setMainButtonStartsChat(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_connection_title));
            builder.setMessage(getString(R.string.no_network_access));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //This alert was started from an other app?
                    //Then close the app!
                    if (wasStartedFromOtherApp) {
                        //Close the current activity
                        finish();
                    }
                }

            });
            AlertDialog offlineInfoDialog = builder.create();
            offlineInfoDialog.show();
        } else {

            // Online but without a service only a log line is written; the button stays in stop
            // mode.
            if (mService != null) {

                Model.getInstance().getPeerconnectionManager().setUseVideo(this.useVideo);
                //reset video 
                useVideo = true;

                // An ID with "@" is treated as a user and called directly with the one-shot
                // nickname; any other ID is a room joined on customHost.
                if(roomID.indexOf("@") >= 0){
                    //RoomID is an xmpp user
                    mService.startDirect(roomID, tempNickname, customHost);
                    tempNickname = null;
                }else {
                    mService.startChat(roomID, customHost, waitforinvite);
                }
            } else {
                Log.e(TAG, "Service not ready");
            }
        }

    }

    /**
     * Moves the ID to the front without duplicates, then filters by position: index 0 is always
     * kept, later entries only if they contain "@", and only the first 20 positions. Example: [r2,
     * a@x, r1, b@y] becomes [r2, a@x, b@y]. The result is saved and replaces the in-memory list.
     */
    private void updateLastCalls(String roomID) {
        // update recently used calls:
        if (lastCalls.contains(roomID)) {
            lastCalls.remove(roomID);
        }
        // add new or existing room to the beginning of the list...
        lastCalls.add(0, roomID);

        int MAX_NON_XMPP = 1;
        int MAX_OVERALL = 20;

        ArrayList<String> cleanedLastCalls = new ArrayList<String>();

        for (int i = 0; i < lastCalls.size(); i++){
          if(i < MAX_NON_XMPP   || lastCalls.get(i).contains("@")){
            if(i < MAX_OVERALL){
	        cleanedLastCalls.add(lastCalls.get(i));
            }
          }
        } 
        GoApp.getApp().getUserPreferences().setRecentlyUsed(cleanedLastCalls);
        lastCalls = cleanedLastCalls;
    }

    public void onCopyrightClick(View view) {
        String url = getString(R.string.copyright_link);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void showProductFamilyWebsite() {
        String url = getString(R.string.product_family_link);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Runs before each menu display, so the recent-calls item follows the current list size.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // If there are no recently used calls, then disable the menu option
        if(lastCalls.size() == 0){
            menu.findItem(R.id.menu_last_calls).setEnabled(false);
        }else{
            menu.findItem(R.id.menu_last_calls).setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_feedback:
                sendFeedbackMail();
                return true;
            case R.id.menu_license:
                Intent licenseIntent = new Intent(this, LicenseActivity.class);
                startActivity(licenseIntent);
                return true;
            case R.id.menu_product_family:
                showProductFamilyWebsite();
                return true;
            case R.id.menu_last_calls:
                showLastCallsDialog();
                return true;
            case R.id.menu_custom_chat:
                showCustomChatDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A typed ID is trimmed and lowercased and then started exactly like a button press; the
     * dialog is kept in a field so the keyboard handler can close it.
     */
    private void showCustomChatDialog() {
        AlertDialog.Builder advanceChatDialogBuilder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setHint(R.string.partnerIdHint);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A null event covers IME actions delivered without a key event, so the editor's
                // action key also submits the ID.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // user pressed enter or search in our edit text:
                    roomID = v.getText().toString().trim().toLowerCase();
                    hideKeyboard();
                    //close the dialog
                    if(advanceChatDialog != null){
                        advanceChatDialog.cancel();
                    }
                    setChat(true);
                    handled = true;
                }
                return handled;
            }
        });
        advanceChatDialogBuilder.setView(input);

        advanceChatDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                roomID = input.getText().toString().trim().toLowerCase();
                hideKeyboard();
                dialog.cancel();
                setChat(true);
            }
        });

        advanceChatDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        advanceChatDialog = advanceChatDialogBuilder.create();
        advanceChatDialog.show();
    }

    private void showLastCallsDialog(){
        //Seems like there are no recent calls, so just exit
        if(lastCalls.size() == 0){
            return;
        }

        String[] lastCallItems = lastCalls.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_last_calls);
        builder.setItems(lastCallItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The index addresses lastCalls as it stands at click time.
                String[] items = lastCalls.toArray(new String[0]);
                roomID = items[which];
                setChat(true);
            }
        });
        builder.show();
    }

    /**
     * Log files from GoApp are attached as file URIs; the stream extra is added only when at least
     * one exists.
     */
    private void sendFeedbackMail() {
        //Export the log files
        Toast.makeText(this, "Exporting logs...", Toast.LENGTH_SHORT).show();

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_default_text));

        emailIntent.setType("message/rfc822");

        ArrayList<Uri> logFiles = new ArrayList<Uri>();
        for (File logfile : GoApp.getApp().getLogfiles()) {
            logFiles.add(Uri.parse("file://" + logfile.getAbsolutePath()));
        }
        if (logFiles.size() > 0) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFiles);
        }

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_option)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three cases: a dialog already showing is left alone; a known address goes straight to the
     * mail intent; otherwise the user picks mail or a text share.
     */
    private void askForInviteMail() {
        //dont open multiple dialogs
        if (invitePartnerDialog !=null && invitePartnerDialog.isShowing()) {
            // Do nothing.
        } else if (intentEmailAddress != null) {
            //Do not ask, directly ask for an email address
            startInviteEmailIntent();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.invite_someone_dialog));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getText(R.string.email_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startInviteEmailIntent();

                }
            });
            builder.setNeutralButton(getResources().getText(R.string.im_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startShareIntent();

                }
            });
            // Cancel fires on back or outside taps, not on the buttons, so the warning appears
            // only when the user declines to invite.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //The user is on his own now ;-)
                    Toast.makeText(WelcomeActivity.this, getString(R.string.warning_no_partner), Toast.LENGTH_LONG).show();
                }
            });
            invitePartnerDialog = builder.create();
            invitePartnerDialog.show();
     }
    }

    /**
     * Builds a link like INVITE_ADDRESS + "?v=0" + "#" + roomID for an audio call, which onStart
     * parses back into the room (fragment) and audio mode (v=0); the JID part is empty when no
     * service is connected.
     */
    private String createInviteText() {
        //Create invite mail message
        DateFormat.getDateFormat(getApplicationContext());
        String currentDateTimeString = java.text.DateFormat.getDateTimeInstance().format(new Date());
        String jid = "";
        if (mService != null) {
            jid = "JID: " + mService.getSignaling().getUsername();
        }

        String inviteUrl = AppSettings.INVITE_ADDRESS;

        //Check if an audio call is inviting someone => the invitee need to know that
        if (!Model.getInstance().getPeerconnectionManager().getUseVideo()) {
            inviteUrl += "?v=0";
        }


        inviteUrl += "#" + roomID;

        String inviteText = getString(R.string.invite_mail_default_text, inviteUrl,
                "'" + roomID + "'",
                currentDateTimeString,
                jid);

        return inviteText;
    }

    private void startShareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, createInviteText());
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the share target from remaining in this task
        // when the task is reset.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setType("text/plain");
        startActivityForResult(sendIntent, FLAG_RESULT_MESSAGEAPP);
    }

    private void startInviteEmailIntent() {
        String subject = getString(R.string.invite_mail_subject);
        String mailBody = createInviteText();
        String address = "";
        // A launch address is used once; an empty address gives a mailto URI with no recipient for
        // the user to fill in.
        if (intentEmailAddress != null) {
            address = intentEmailAddress;
            intentEmailAddress = null;
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode(address);
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

        try {
            inviteEmailChooser = Intent.createChooser(emailIntent, getString(R.string.send_mail_option));
            startActivityForResult(inviteEmailChooser, FLAG_RESULT_MESSAGEAPP);
        } catch (ActivityNotFoundException ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_email_client_installed_title));
            builder.setMessage(getString(R.string.no_email_client_installed_dialog));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getText(R.string.ok), null);
            builder.show();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FLAG_RESULT_MESSAGEAPP) {
            if (resultCode != RESULT_OK && signalingStatus == WebRtcSignalingStatus.JoinedEmptyRoom) {
            }
        }
    }

    /**
     * Only the invite choice dialog is closed; a mail or share app already opened stays open.
     */
    private void cancelInviteDialogs() {
        if (invitePartnerDialog != null && invitePartnerDialog.isShowing()) {
            invitePartnerDialog.dismiss();
        }
    }

    /**
     * Called on signaling has done or was released
     *
     * @param option true if signaling is done
     */
    private void setSignalingReady(boolean option) {

        // reallyChanged stops repeated ready reports from opening CallActivity twice; a false
        // request always stops the service chat, even when the flag was already false.
        synchronized (signalingChangeLock) {
            boolean reallyChanged = option != signalingReady;
            if (option) {
                signalingReady = true;
                if (reallyChanged) {
                    hideKeyboard();
                    Log.d(TAG, "Switching to Video Activity");
                    Intent i = new Intent(getApplicationContext(), CallActivity.class);
                    startActivity(i);
                }
            } else {
                signalingReady = false;
                if (mService != null) {
                    mService.stopChat();
                }
            }
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity directly instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Close the current activity
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops signaling status updates reaching this destroyed activity; GoApp cleanup runs only
        // when it reports no UI shown.
        if (webRtcStatusListener != null) {
            mService.getSignaling().removeStatusListener(webRtcStatusListener);
        }
        if (!GoApp.getApp().isUIShown()){
            GoApp.getApp().cleanup();
        }
        super.onDestroy();
    }
}
