/*
 * Opens an XMPP client connection with the Smack TCP library to a server host given at
 * construction or through setOpenFireServ. getConnection builds a fresh configuration on each
 * call, connects, and returns the connection object without logging in.
 */
package tv.altetra.abviewer;

import java.io.FileInputStream;
import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import tv.altetra.utils.Log;

public class OpenFireConnection {
	private static final Log LOG = Log.getLog();
	private FileInputStream in;
	AbstractXMPPConnection conn = null;
	XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
	String openFireServ;

	public OpenFireConnection() {

	}

	public OpenFireConnection(String openFireServ) {
		this.openFireServ = openFireServ;

	}

	/**
	 * Requires TLS on port 5222 with a 6000 ms connect timeout. On a Smack, IO or XMPP error the
	 * trace is printed and the conn field is returned as it stands after the failure.
	 */
	public AbstractXMPPConnection getConnection() {
		try {
			config = XMPPTCPConnectionConfiguration.builder();
			config.setConnectTimeout(6000);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			config.setHost(openFireServ);
			config.setPort(5222);
			config.setResource("androidsmack41");
			conn = new XMPPTCPConnection(config.build());
			conn.connect();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		return conn;

	}

	public String getOpenFireServ() {
		return openFireServ;
	}

	public void setOpenFireServ(String openFireServ) {
		this.openFireServ = openFireServ;
	}

}
