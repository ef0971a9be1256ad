/*
 * Carries SMTP credentials and sender data and acts as the Jakarta Mail Authenticator, which the
 * mail session asks for a username and password when it authenticates. The fetch host and fetch
 * protocol are stored but never read here.
 */
package px.email;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * SMTP only 
 * 
 *
 */
public class EmailConfig extends Authenticator {
	private String password;
	private String sendHost;
	private String sendProtocol;
	private String fetchHost;
	private String fetchProtocol;
	private String from;
	private String username;
	
	public final static String STANDARD_SEND_PROTOCOL = "smtp";
	public final static String STANDARD_FETCH_PROTOCOL = "imap";
	
	public EmailConfig(String sendHost, String sendProtocol, String fetchHost, String fetchProtocol, String from, String username, String password) {
		this.sendHost = sendHost;
		this.sendProtocol = sendProtocol;
		this.fetchHost = fetchHost;
		this.fetchProtocol = fetchProtocol;
		this.from = from;
		this.username = username;
		this.password = password;
		
		// A null username falls back to the sender address, and null protocols fall back to smtp
		// and imap.
		if (username == null)
			this.username = from;
		if (sendProtocol == null)
			this.sendProtocol = STANDARD_SEND_PROTOCOL;
		if (fetchProtocol == null)
			this.fetchProtocol = STANDARD_FETCH_PROTOCOL;
	}
	
	public static EmailConfig createSendMailConfig(String sendHost, String sendProtocol, String from, String password) {
		// The fetch settings are passed as null, so fetchProtocol becomes imap and fetchHost stays
		// null. The username is the sender address.
		return new EmailConfig(sendHost, sendProtocol, null, null, from, from, password);
	}
	
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
    
    protected String getFrom() {
    	return from;
    }
}
