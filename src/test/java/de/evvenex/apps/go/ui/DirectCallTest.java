/*
 * Tests of direct calls. call launches the main intent with an address and a nickname extra. The
 * callee is either a FarSide with the resource xmppgateway or a bare connection bound to that
 * resource that answers every IQ set with an error. dialog waits up to 15 s for a shown alert,
 * returns its title and message joined by " / ", and dismisses it with the positive button.
 */
package de.evvenex.apps.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import de.evvenex.apps.go.AppDriver;
import de.evvenex.apps.go.AppTestBase;
import de.evvenex.apps.go.FarSide;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.ProsodyServer;
import de.evvenex.apps.go.jingle.WebRtcSignalingStatus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A direct call to an address's xmppgateway resource, with the nickname and private chat
 * messages, and the dialogs of its errors.
 */
public class DirectCallTest extends AppTestBase {

	private void call(String address) {
		// XMPP_ADDRESS starts a direct call instead of a room; every test uses the same nickname.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("XMPP_ADDRESS", address).putExtra("NICKNAME", "Alice"));
	}

	private static String dialog() {
		AppDriver.until(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are read before the click, since the click dismisses the dialog.
		String shown = shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
		// Pressing the positive button closes the dialog, so a later check does not find it still
		// showing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.until(0, () -> false);
		return shown;
	}

	@Test
	public void directCallCarriesTheNicknameAndPrivateMessages() throws Exception {
		// The far side binds the resource xmppgateway and answers requests by itself.
		FarSide far = new FarSide("xmppgateway", true);
		try {
			// The app gets only the bare address, yet must reach the far side's xmppgateway
			// resource.
			call(StringUtils.parseBareAddress(far.connection.getUser()));
			assertTrue(reaches(WebRtcSignalingStatus.TransportSessionReady, 20000));
			assertTrue(far.has("established"));
			// The nickname travels as a nick extension on the first request's session-initiate.
			Nick nick = (Nick) far.requests.get(0).getJingle().getExtension("nick", Nick.NAMESPACE);
			assertEquals("Alice", nick.getName());

			Model.getInstance().getPeerconnectionManager().sendMessage("hi gateway");
			assertTrue(far.has("message hi gateway"));
			// The reply goes as chat to the app's full username, outside any room.
			Message reply = new Message(service.getSignaling().getUsername(), Message.Type.chat);
			reply.setBody("hi app");
			far.connection.sendPacket(reply);
			assertTrue(AppDriver.until(5000, () -> "Message: \"hi app\"".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// There is no @After here, so the far side is closed in finally.
			far.close();
		}
	}

	@Test
	public void unreachableAddressGivesTheUnavailableDialog() {
		call("nobody@localhost");
		assertTrue(reaches(WebRtcSignalingStatus.UnableToConnect, 15000));
		// An address with no user behind it ends in UnableToConnect and names that address in the
		// dialog.
		assertEquals("Unavailable / nobody@localhost is not available.", dialog());
	}

	@Test
	public void notAllowedGivesTheNoFederationDialog() throws Exception {
		assertEquals("No federation / This server cannot reach the server of that address.",
				dialogForGatewayError(XMPPError.Condition.not_allowed, null));
		assertTrue(statuses.contains(WebRtcSignalingStatus.UnableToConnect));
	}

	@Test
	public void otherErrorsGiveTheConnectionErrorDialog() throws Exception {
		// Works as an out-parameter, because the expected message contains the gateway's bare
		// address, which is known only after login.
		String[] address = new String[1];
		String shown = dialogForGatewayError(XMPPError.Condition.forbidden, address);
		assertEquals("Connection error / Error from " + address[0] + "/xmppgateway: forbidden", shown);
	}

	/**
	 * Calls a gateway that answers every IQ set with the given error.
	 */
	private String dialogForGatewayError(XMPPError.Condition condition, String[] address) throws Exception {
		XMPPConnection gateway = new XMPPConnection(new ConnectionConfiguration(ProsodyServer.HOST, 5222));
		gateway.connect();
		// Rewrites the resource in the bind request, so the anonymous login gets the xmppgateway
		// resource the app calls.
		gateway.addPacketInterceptor(packet -> ((Bind) packet).setResource("xmppgateway"), new PacketTypeFilter(Bind.class));
		gateway.loginAnonymously();
		// Every IQ set, including the session-initiate, is answered with an error of the given
		// condition.
		gateway.addPacketListener(packet -> gateway.sendPacket(IQ.createErrorResponse((IQ) packet, new XMPPError(condition))),
				packet -> packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.SET);
		try {
			String bare = StringUtils.parseBareAddress(gateway.getUser());
			// Callers that don't need the address pass null.
			if (address != null) {
				address[0] = bare;
			}
			call(bare);
			return dialog();
		} finally {
			// Disconnects even when the dialog never shows.
			gateway.disconnect();
		}
	}
}
