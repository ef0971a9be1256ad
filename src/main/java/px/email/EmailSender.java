/*
 * Sends two kinds of SMTP mail through a session built from Conf.PROPS and Conf.MAIL_CONFIG: log
 * mails to the log address, and billing mails with file attachments to the billing address.
 * sendLogMail wraps sendMail and never throws, while sendAbrMail passes every failure up to its
 * caller.
 */
package px.email;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import px.Conf;

public class EmailSender {
	
	public static void sendLogMail(String subject, String msg, Exception ex) {
        try {
        	// When an exception is given, its stack trace follows the text after two CRLFs;
        	// without one, the text is sent unchanged.
        	if (ex != null) {
        		StringWriter trace = new StringWriter();
        		ex.printStackTrace(new PrintWriter(trace));
        		sendMail(subject, msg+"\r\n\r\n"+trace);
        	}
            else 
            	sendMail(subject, msg);
        }
        catch (Exception e) {
        	// A failed log mail is only printed, so it never interrupts the caller.
        	e.printStackTrace();
        }
    }
	
	public static void sendAbrMail(String subject, String messageText, ArrayList<String> atts) throws Exception  {
		// getDefaultInstance creates the shared session on its first call and returns it on later
		// calls. Every call here passes the same Conf objects.
		Session session = Session.getDefaultInstance(Conf.PROPS, Conf.MAIL_CONFIG);
        MimeMessage message = new MimeMessage(session);
        
        message.setFrom(new InternetAddress(Conf.MAIL_CONFIG.getFrom()));
        message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress(Conf.getToAbr()) } );
        message.setSubject(subject);

        BodyPart messageBodyPart = new MimeBodyPart();
        // Now set the actual message
        messageBodyPart.setText(messageText);
        // Create a multipart message
        Multipart multipart = new MimeMultipart();
        // Set text message part
        multipart.addBodyPart(messageBodyPart);
        
        // Remaining parts are attachments
        for (String att : atts) {
        	// Each file is checked while the message is built, so one missing file aborts before
        	// Transport.send and no mail goes out. An empty list gives a mail with only the text
        	// part.
        	if (!new File(att).exists())
        		throw new RuntimeException("Datei "+att+" existiert nicht.");
	        messageBodyPart = new MimeBodyPart();
	        DataSource source = new FileDataSource(att);
	        messageBodyPart.setDataHandler(new DataHandler(source));
	        // The receiver sees only the bare file name, not the local directory.
	        messageBodyPart.setFileName(new File(att).getName());
	        multipart.addBodyPart(messageBodyPart);
        }

        // Send the complete message parts
        message.setContent(multipart);
        
        Transport.send(message);
	}
	
	private static void sendMail(String subject, String messageText) throws Exception {
		Session session = Session.getDefaultInstance(Conf.PROPS, Conf.MAIL_CONFIG);
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(Conf.MAIL_CONFIG.getFrom()));
        message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress(Conf.getToLog()) } );
        message.setSubject(subject);
        message.setText(messageText);
        
        Transport.send(message);
	}
	
}
