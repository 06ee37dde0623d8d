package de.evvenex.apps.go;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Debian's prosody, the real XMPP server of the tests and the start: started from the project's
 * config in a temp folder when 127.0.0.1:5222 is closed, its output going to a file there, and
 * stopped by whoever started it (at the latest when the JVM ends). useForApp also points the app's
 * settings at it.
 */
public final class ProsodyServer {
	public static final String HOST = "localhost";
	private static Process process;

	private ProsodyServer() {
	}

	public static synchronized void useForApp() throws Exception {
		start();
		AppSettings.XMPP_CHAT_SERVER = HOST;
		AppSettings.XMPP_CHAT_SERVER_ROOM = "conference." + HOST;
		AppSettings.INVITE_ADDRESS = "https://" + HOST + "/chat/";
		AppSettings.STUN_IP = HOST;
	}

	public static synchronized void start() throws Exception {
		if (isOpen()) {
			return;
		}
		File dir = Files.createTempDirectory("prosody").toFile();
		String config = new String(Files.readAllBytes(Paths.get(System.getProperty("prosody.config",
				"src/test/prosody/prosody.cfg.lua"))), StandardCharsets.UTF_8);
		File configFile = new File(dir, "prosody.cfg.lua");
		Files.write(configFile.toPath(),
				config.replace("@DIR@", dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
		new File(dir, "data").mkdirs();
		process = new ProcessBuilder("prosody", "-F", "--config", configFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(ProsodyServer::stop));
		for (int i = 0; i < 100 && !isOpen(); i++) {
			Thread.sleep(100);
		}
		if (!isOpen()) {
			throw new IOException("prosody did not start, see " + dir);
		}
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	private static boolean isOpen() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 5222), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
