/*
 * Sends one HTML message over SMTP, taking the host, port and sender from app configuration.
 */
package com.vlee.util.mail;

import com.vlee.bean.application.AppConfigManager;

import java.util.Properties;

import javax.mail.*;
import javax.mail.Message.RecipientType;
import javax.mail.internet.*;

public class SendMail {
	public static void sendMailAdvance(String[] to, String[] cc, String[] bcc, String subject, String content)
			throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", AppConfigManager.getProperty("SMTP-HOST"));
		props.put("mail.smtp.port", AppConfigManager.getProperty("SMTP-PORT"));
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(AppConfigManager.getProperty("SENDER-EMAIL-ADDRESS")));
		// The TO entries are joined with commas and parsed as one address list, so a single entry
		// may itself hold several addresses.
		msg.setRecipients(RecipientType.TO, String.join(",", to));
		msg.setSubject(subject);
		msg.setContent(content, "text/html; charset=UTF-8");
		// Connects, sends and disconnects on each call; failures surface as MessagingException.
		Transport.send(msg);
	}
}
