package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.binding.SmtpConnectionStatus;
import com.sap.sbo.mailer.mail.LocaleInfo;
import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.MailerSettings;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mail client support both TLS and SSL
 */
public enum SmtpClient {
  INSTANCE;

  private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;

  private Logger logger = LoggerFactory.getLogger(SmtpClient.class);

  /**
   * test smtp connection
   */
  public SmtpConnectionStatus testConnection(MailerSettings ms) {
    MailerSettings savedMs = configMgr.getSettings(MailerSettings.class);
    if (ms.getDisableSTARTTLS() == null && savedMs.getDisableSTARTTLS() != null) {
      ms.setDisableSTARTTLS(savedMs.getDisableSTARTTLS());
    }
    if (ms.getTrustSites() == null && savedMs.getTrustSites() != null) {
      ms.setTrustSites(savedMs.getTrustSites());
    }
    SmtpConnectionStatus ret = new SmtpConnectionStatus();
    ret.setStatus("ok");
    try {
      Properties props = composeMailProperties(ms);
      Session mailSession = Session.getInstance(props);

      if (configMgr.getSettings(MailerSettings.class).isDebug())
        mailSession.setDebug(true);

      Transport transport = mailSession.getTransport("smtp");
      if (ms.isAnonymous()) {
        transport.connect();
      } else {
        String pwd = ms.getPassword();
        // masked password sent back by the client: use the saved one
        if ("z9hG4bK{4CFCF3AD-0925-488B-827D-0CB2D1080956}z9hG4bK".equals(pwd)) {
          pwd = CipherUtils.decrypt(savedMs.getPassword());
        }
        transport.connect(ms.getUsername(), pwd);
      }
      transport.close();
    } catch (AuthenticationFailedException e) {
      logger.error("testConnection failed", e);
      ret.setStatus("failed");
      ret.setDescription("Username or password is incorrect.");
    } catch (Exception e) {
      logger.error("testConnection failed", e);
      ret.setStatus("failed");
      ret.setDescription("Cannot connect to SMTP server.");
      Throwable cause = ExceptionUtils.getCause(e);
      ret.setTrace(cause != null ? cause.getLocalizedMessage() : e.getLocalizedMessage());
    }
    return ret;
  }

  private Properties composeMailProperties(MailerSettings ms) throws GeneralSecurityException {
    System.setProperty("javax.net.ssl.keyStoreProvider", "SunJSSE");
    System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
    if (ms.getSmtpHost().endsWith("gmail.com"))
      System.setProperty("javax.net.ssl.trustStoreType", "");
    else
      System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    Properties props = new Properties();
    props.put("mail.smtp.host", ms.getSmtpHost());
    props.put("mail.smtp.port", ms.getSmtpPort());
    props.put("mail.smtp.auth", !ms.isAnonymous());
    if (ms.isUseTLS()) {
      boolean hasTrustSites = StringUtils.isNotBlank(ms.getTrustSites());
      if (hasTrustSites)
        props.put("mail.smtp.ssl.trust", ms.getTrustSites());
      if (BooleanUtils.isTrue(ms.getDisableSTARTTLS())) {
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.ssl.enable", true);
        props.put("mail.smtp.socketFactory.port", ms.getSmtpPort());
        props.put("mail.smtp.socketFactory.fallback", true);
        props.put("mail.smtp.ssl.checkserveridentity", !hasTrustSites);
      } else {
        props.put("mail.smtp.ssl.checkserveridentity", !hasTrustSites);
        props.put("mail.smtp.starttls.enable", true);
      }
    }
    return props;
  }

  public void sendMail(
      final String from, String sendTo, String subject, String content, String contentMimeSubtype, int priority,
      String attachments) throws MessagingException, GeneralSecurityException {
    MailerSettings ms = configMgr.getSettings(MailerSettings.class);
    String messageEncoding = ms.getMessageEncoding();

    if (StringUtils.isBlank(messageEncoding)) {
      messageEncoding = "English (United States)";
      ms.setMessageEncoding(messageEncoding);
      configMgr.setSettings(ms, MailerSettings.class);
    }

    String charset = LocaleInfo.getCharset(1252);
    LocaleInfo localeInfo = LocaleInfo.getAllAvailableLocales().get(messageEncoding);
    if (localeInfo != null) {
      charset = localeInfo.getCharset();
    }

    if (StringUtils.isBlank(contentMimeSubtype))
      contentMimeSubtype = "html";
    // Set connection properties.
    Properties props = composeMailProperties(ms);

    // Make an auth object for pass in the Session.
    Authenticator authenticator = new Authenticator() {
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(configMgr.getSettings(MailerSettings.class).getUsername(),
            CipherUtils.decrypt(configMgr.getSettings(MailerSettings.class).getPassword()));
      }
    };

    // Create the Session object with connection properties, authenticator, and
    // debug info (if desired).
    Session mailSession = Session.getInstance(props, authenticator);

    if (ms.isDebug())
      mailSession.setDebug(true);

    // Assemble the MIME email message.
    MimeMessage message = new MimeMessage(mailSession);
    message.addHeader("Content-Transfer-Encoding", "quoted-printable");
    message.setSubject(subject, charset);

    String[] toList = sendTo.split(",");
    for (String to : toList) {
      message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
    }

    String p = convertPriorityVal(priority);
    message.setHeader("X-Priority", p);
    message.setFrom(new InternetAddress(from));

    Multipart multipart = new MimeMultipart("mixed");

    MimeBodyPart msgPart = new MimeBodyPart();
    msgPart.setText(content, charset, contentMimeSubtype);
    multipart.addBodyPart(msgPart);

    // If there are attachments, loop through the list.
    if (StringUtils.isNotBlank(attachments)) {
      String[] attachs = attachments.split(",");
      for (String att : attachs) {
        try {
          MimeBodyPart attachmentPart = new MimeBodyPart();
          // Add JavaMail API attachments.
          if (OsUtils.isWindows()) {
            attachmentPart.attachFile(att);
            multipart.addBodyPart(attachmentPart);
          } else {
            File file = NetworkFileUtils.getNetworkFile(att);
            if (file != null && file.exists()) {
              attachmentPart.attachFile(file);
              multipart.addBodyPart(attachmentPart);
            }
          }
        } catch (Exception e) {
          logger.error("attach file '" + att + "' failed.", e);
        }
      }
    }
    message.setContent(multipart);
    Transport.send(message);
  }

  /**
   * convert a priority value to an X-Priority header value
   */
  private String convertPriorityVal(int priority) {
    // 0 = 5, 1 = 3, 2 = 1, anything else = 3
    String p = "3";
    switch (priority) {
    case 0:
      p = "5";
      break;
    case 1:
      p = "3";
      break;
    case 2:
      p = "1";
      break;
    }
    return p;
  }

}
