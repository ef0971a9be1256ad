/*
 * Holds the fixed mail settings the mail classes share: the sender and recipient addresses, the
 * SMTP connection properties in PROPS, and the authenticating MAIL_CONFIG, which is built from the
 * same host, sender and password getters. Both PROPS and MAIL_CONFIG are filled once, when the
 * class is initialised.
 */
package px;

import java.util.Properties;

import px.email.EmailConfig;

/**
 * Konfiguration:
 * Diese Klasse wird so von der App verwendet! 
 *
 */
public class Conf  
{

	/**
	 * Built during class initialisation, so the smtp.host system property must be set before Conf
	 * is first used. Later changes to it do not reach this field or PROPS.
	 */
	public static final EmailConfig MAIL_CONFIG = EmailConfig.createSendMailConfig(getSmtpHost(), "smtp", getFromClient(), getSmtpPass());
	public static final Properties PROPS = new Properties();

	public static final String VERSION = "0.32.0";

	// Default-Werte für optionale Updater-Properties.
	public static final String UPDATE_URL_DEFAULT = "";
	public static final String FARCHUB_BASE_URL_DEFAULT = "";

	public static String getUrlAkp()  {
		return "https://portal.example/service/";
	}
	
	public static String getToAbr() {
		return "abrechnung@portal.example";
	}
	
	public static String getFromClient() {
		return "client@app.example";
	}
	
	public static String getSmtpHost() {
		return System.getProperty("smtp.host", "smtp.variomedia.de");
	}
	
	public static String getSmtpPass() {
		return "<SMTP_PASSWORD>";
	}
	
	public static String getToLog() {
		return "log@app.example";
	}
	
	
	static {
		PROPS.put("mail.transport.protocol", "smtp");
		PROPS.put("mail.smtp.host", getSmtpHost());
		PROPS.put("mail.smtp.port", System.getProperty("smtp.port", "587"));

		PROPS.put("mail.smtp.starttls.enable", "true");
		PROPS.put("mail.smtp.auth","true");
		PROPS.put("mail.smtp.ssl.checkserveridentity", "true");
	}
}
