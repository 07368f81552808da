/*
 * Tests and uses an SMTP connection for outgoing mail, with settings kept in a single shared enum
 * instance. testConnection fills in unset STARTTLS and trust values from the saved settings,
 * builds JavaMail properties through composeMailProperties, then opens and closes a transport,
 * returning the outcome in SmtpConnectionStatus instead of throwing. Both sendMail overloads pick
 * a charset from the message encoding name and build a mixed multipart from a text body and
 * comma-separated attachment paths, then call Transport.send. The nine-argument overload decrypts
 * the password through decodePassword, which chooses CipherUtils, a JNI decryptor, or DESede with
 * a key derived from a dynamic key fetched by id.
 */
package com.sap.sbo.mailer.util;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.sbo.mailer.binding.SmtpConnectionStatus;
import com.sap.sbo.mailer.mail.LocaleInfo;
import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.sldclient.SimpleSLDClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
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

    /**
     * Source of saved settings; read by testConnection and both sendMail overloads, and written
     * back when a blank message encoding is defaulted.
     */
    private ConfigMgr configMgr= XmlConfigMgr.INSTANCE;

    private Logger logger= LoggerFactory.getLogger(SmtpClient.class);

    /**
     * test smtp connection
     */
    public SmtpConnectionStatus testConnection(MailerSettings ms){
        // savedMs is used twice: to fill null fields of ms and as the source of the stored
        // password when the marker value arrives.
        MailerSettings savedMs = configMgr.getSettings(MailerSettings.class);
        // Copies only when the caller left the value null, so an explicit false from the caller is
        // kept.
        if(ms.getDisableSTARTTLS()==null&&savedMs.getDisableSTARTTLS()!=null){
            ms.setDisableSTARTTLS(savedMs.getDisableSTARTTLS());
        }
        if(ms.getTrustSites()==null&&savedMs.getTrustSites()!=null){
            ms.setTrustSites(savedMs.getTrustSites());
        }
        // Status starts as "ok" and changes only in the catch blocks, so any connect and close
        // that throws nothing reports success.
        SmtpConnectionStatus ret=new SmtpConnectionStatus();
        ret.setStatus("ok");
        try {
            Properties props=composeMailProperties(ms);
            Session mailSession=Session.getInstance(props);
            // The debug flag comes from the saved settings, not from ms.
            if(configMgr.getSettings(MailerSettings.class).isDebug()){
                mailSession.setDebug(true);
            }
            Transport transport=mailSession.getTransport("smtp");
            // No credentials are sent here; composeMailProperties also sets mail.smtp.auth to
            // false for anonymous settings.
            if(ms.isAnonymous()){
                transport.connect();
            }else {
                String pwd=ms.getPassword();
                // a marker value means the saved password should be used
                // masked password sent back by the client: use the saved one
                if("z9hG4bK{4CFCF3AD-0925-488B-827D-0CB2D1080956}z9hG4bK".equals(pwd)){
                    pwd= CipherUtils.decrypt(savedMs.getPassword());
                }
                transport.connect(ms.getUsername(),pwd);
            }
            transport.close();
        } catch (AuthenticationFailedException e){
            logger.error("testConnection failed",e);
            ret.setStatus("failed");
            ret.setDescription("Username or password is incorrect.");
        } catch (Exception e) {
            logger.error("testConnection failed",e);
            ret.setStatus("failed");
            ret.setDescription("Cannot connect to SMTP server.");
            // The trace holds the cause's message when there is a cause, otherwise the exception's
            // own message.
            Throwable t= ExceptionUtils.getCause(e);
            if(t!=null){
                ret.setTrace(t.getLocalizedMessage());
            }else if(e!=null){
                ret.setTrace(e.getLocalizedMessage());
            }
        }
        return ret;
    }

    /**
     * Builds host, port and auth for every call; TLS keys are added only when isUseTLS is true.
     * Trust sites turn identity checking off, and a true DisableSTARTTLS chooses SSL from connect,
     * while null or false chooses a STARTTLS upgrade.
     */
    private Properties composeMailProperties(MailerSettings ms) throws GeneralSecurityException{
        // These are JVM-wide system properties, set again on every call, so they apply to every
        // SSL connection in the process and not only to this session.
        System.setProperty("javax.net.ssl.keyStoreProvider", "SunJSSE");
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("javax.net.ssl.trustStoreProvider", "");

        Properties props = new Properties();
        props.put("mail.smtp.host", ms.getSmtpHost());
        props.put("mail.smtp.port", ms.getSmtpPort());
        // Stored as a Boolean object; anonymous settings give false, so the session skips
        // authentication.
        props.put("mail.smtp.auth", !ms.isAnonymous());
        if(ms.isUseTLS()){
            boolean checkServerIdentity = true;
            // Any non-blank trust list is passed through as given and also turns off server
            // identity checks in both TLS branches.
            if(StringUtils.isNotBlank(ms.getTrustSites())){
                props.put("mail.smtp.ssl.trust", ms.getTrustSites());
                checkServerIdentity = false;
            }
            // BooleanUtils.isTrue treats null as false, so settings without this value use
            // STARTTLS.
            if(BooleanUtils.isTrue(ms.getDisableSTARTTLS())){
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.ssl.enable",true);
                props.put("mail.smtp.socketFactory.port",ms.getSmtpPort());
                // With fallback true, JavaMail makes a plain socket if the SSL factory cannot
                // create one.
                props.put("mail.smtp.socketFactory.fallback",true);
                props.put("mail.smtp.ssl.checkserveridentity",checkServerIdentity);
            }else{
                props.put("mail.smtp.ssl.checkserveridentity",checkServerIdentity);
                props.put("mail.smtp.starttls.enable", true);
            }
        }
        return props;
    }

    /**
     * Sends an email through the configured SMTP server.
     * @param isSmtpInfoFromGlobal true when the settings are the global ones: the password is decrypted with
     *                             CipherUtils and a defaulted message encoding is saved back
     * @throws MessagingException
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    public void sendMail(String from, String sendTo,String subject,String content,String contentMimeSubtype,
                         int priority,String attachments,MailerSettings ms,boolean isSmtpInfoFromGlobal)
            throws MessagingException, GeneralSecurityException, UnsupportedEncodingException {
        String smtpUsername = "";
        String smtpPassword = "";
        smtpUsername =ms.getUsername();
        // Decryption depends on where the settings came from; see decodePassword.
        smtpPassword = decodePassword(ms, isSmtpInfoFromGlobal);
        String messageEncoding = ms.getMessageEncoding();
        // A blank encoding is defaulted on ms in every case, but saved only for global settings,
        // so caller-owned settings are never persisted.
        if(StringUtils.isBlank(messageEncoding)){
            messageEncoding = "English (United States)";
            ms.setMessageEncoding("English (United States)");
            if(isSmtpInfoFromGlobal){
                configMgr.setSettings(ms, MailerSettings.class);
            }
        }
        // Used when the encoding name is not a key in the available locales map; a match replaces
        // it with that locale's charset.
        String charset = LocaleInfo.getCharset(1252);
        LocaleInfo localeInfo = LocaleInfo.getAllAvailableLocales().get(messageEncoding);
        if (localeInfo != null) {
            charset = localeInfo.getCharset();
        }
        if(StringUtils.isBlank(contentMimeSubtype)){
            contentMimeSubtype="html";
        }
        Properties props=composeMailProperties(ms);
        final String userName = smtpUsername;
        final String password= smtpPassword;
        // Captures the already decrypted credentials; the session asks for them only when
        // mail.smtp.auth is true.
        Authenticator authenticator=new Authenticator(){
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, password);
            }
        };
        Session mailSession=Session.getInstance(props, authenticator);
        if(ms.isDebug()){
            mailSession.setDebug(true);
        }
        MimeMessage message=new MimeMessage(mailSession);
        message.addHeader("Content-Transfer-Encoding", "quoted-printable");
        message.setSubject(subject, charset);
        // Recipients are split on commas with no trimming, and each piece goes through
        // getInternetAddress.
        String[] toList=sendTo.split(",");
        for(String to:toList){
            InternetAddress toUser = getInternetAddress(to);
            message.addRecipient(Message.RecipientType.TO,toUser);
        }
        // Maps the caller's 0, 1 or 2 scale to X-Priority values through convertPriorityVal.
        message.setHeader("X-Priority", convertPriorityVal(priority));
        message.setFrom(getInternetAddress(from));

        Multipart multipart = new MimeMultipart("mixed");
        MimeBodyPart msgPart=new MimeBodyPart();
        // The first body part is the text, encoded in the chosen charset with the given subtype,
        // or html when none is given.
        msgPart.setText(content, charset, contentMimeSubtype);
        multipart.addBodyPart(msgPart);
        // Attachments are comma-separated paths. On Windows each is attached as given. Elsewhere
        // each is resolved through NetworkFileUtils and skipped with no log when it is null or
        // missing. Any exception for one attachment is logged and skipped, so the mail still goes
        // out with the other parts.
        if(StringUtils.isNotBlank(attachments)){
            String[] attachs=attachments.split(",");
            for(String att:attachs){
                try{
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    if(OsUtils.isWindows()) {
                        attachmentPart.attachFile(att);
                        multipart.addBodyPart(attachmentPart);
                    }else{
                        File file = NetworkFileUtils.getNetworkFile(att);
                        if(file != null && file.exists()){
                            attachmentPart.attachFile(file);
                            multipart.addBodyPart(attachmentPart);
                        }
                    }
                }catch (Exception e){
                    logger.error("attach file '"+att+"' failed.",e);
                }
            }
        }
        message.setContent(multipart);
        // Transport.send connects with the session properties and authenticator, sends, and closes
        // in one call.
        Transport.send(message);
    }

    /**
     * Always works from the saved settings. A defaulted encoding is always persisted, and sender
     * and recipients go straight to the InternetAddress constructor rather than
     * getInternetAddress.
     */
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
                // Settings are read again when authentication happens, so the credentials are the
                // saved ones at send time, with the password always decrypted by CipherUtils.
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

        message.setHeader("X-Priority", convertPriorityVal(priority));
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
     * Splits on "<": "Name <a@b>" gives address "a@b" and personal "Name " with its trailing
     * space. Input without "<" is used as both address and personal name. The personal name is
     * encoded as UTF-8, which is why UnsupportedEncodingException can arise.
     */
    private InternetAddress getInternetAddress(String user) throws UnsupportedEncodingException {
        String userAddress = "";
        String personalName = "";

        String[] arrUser = user.split("<");
        if(arrUser.length >= 2){
            userAddress = arrUser[1].replace(">", "");
            personalName = arrUser[0];
        }else{
            userAddress = user;
            personalName = user;
        }
        return new InternetAddress(userAddress, personalName, "UTF-8");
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
            default:
                break;
        }
        return p;
    }

    /**
     * Null or empty passwords are returned unchanged. Global settings use CipherUtils. Other
     * settings use the dynamic key when a DkeyId is present, else the static JNI path.
     */
    private String decodePassword(MailerSettings ms, boolean msFromGlobal) {
        String encryptPassword = ms.getPassword();
        if (encryptPassword == null || encryptPassword.length() == 0) {
            return encryptPassword;
        }

        if(msFromGlobal){
            return CipherUtils.decrypt(encryptPassword);
        }else {
            if (ms.getDkeyId() != null) {
                return decodeWithDynamicKey(encryptPassword, ms.getDkeyId());
            } else {
                return decodeWithStaticKey(encryptPassword);
            }
        }
    }

    private String decodeWithStaticKey(String encodeString) {
        if (encodeString == null || encodeString.length() == 0) {
            return encodeString;
        }
        // The stored string is Base64, and its decoded bytes are what DataConvJNI decrypts.
        return new DataConvJNI().decrypt(Base64.getDecoder().decode(encodeString));
    }


    private String decodeWithDynamicKey(String encodeString, String dKeyId) {
        if (encodeString == null || encodeString.length() == 0) {
            return encodeString;
        }
        // Each call fetches the key again by id through getDkeyById; nothing is cached here.
        byte[] dKey = getDkeyById(dKeyId);
        byte[] staticKey = null;

        // A missing key gives a null password, which reaches the authenticator as null.
        if (dKey == null){
            logger.debug("DKey in company DB is null.");
            return null;
        }else{
            staticKey = convertDKey(dKey);
            return decrept(encodeString, staticKey);
        }
    }

    // Derives a 24-byte DESede key from the MD5 of the dynamic key, padded with 0x36 / 0x5C blocks
    private byte[] convertDKey(byte[] key) {

        // Trace: MD5 of the key gives 16 bytes in cKey. buf1 is those 16 bytes XOR 0x36 followed
        // by 48 bytes of 0x36, and buf2 is the same with 0x5C. Each buffer is hashed to 16 bytes,
        // and the two are joined into 32. The key is the first 24: all of MD5(buf1) plus the first
        // 8 bytes of MD5(buf2).
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            byte[] md5value = digest.digest(key);
            byte[] cKey = new byte[16];
            System.arraycopy(md5value, 0, cKey, 0, 16);

            byte[] buf1 = new byte[64];
            byte[] buf2 = new byte[64];

            for (int i = 0; i < 64; i++) {
                if (i < 16)
                    buf1[i] = (byte) (cKey[i] ^ 0x36);
                else
                    buf1[i] = 0x36;
            }

            for (int i = 0; i < 64; i++) {
                if (i < 16)
                    buf2[i] = (byte) (cKey[i] ^ 0x5C);
                else
                    buf2[i] = 0x5C;
            }

            // One digest object is reused; each digest() call resets it, so the hashes do not
            // affect one another.
            buf1 = digest.digest(buf1);
            buf2 = digest.digest(buf2);

            byte[] res = new byte[32];

            System.arraycopy(buf1, 0, res, 0, 16);
            System.arraycopy(buf2, 0, res, 16, 16);

            return Arrays.copyOfRange(res, 0, 24);

        }catch (Exception e) {
            logger.error("Convert dynamic key failed.", e);
            e.printStackTrace();
        }
        return null;
    }

    private byte[] getDkeyById(String id) {
        // Writes SLDInfo into the shared DeploymentMode instance on every call before reading the
        // SLD address from it.
        DeploymentMode.INSTANCE.SLDInfo = B1LocalMachineConfig.getB1LocalMachineParser();
        return new SimpleSLDClient(DeploymentMode.INSTANCE.SLDInfo.getSLDAddress()).getDKey(id);
    }

    private String decrept(String encodeString, byte[] staticKey) {
        if (encodeString == null || encodeString.length() == 0) {
            return encodeString;
        }

        try {
            // DESede in CBC mode with PKCS5 padding and an IV of eight zero bytes; the key must be
            // the 24 bytes from convertDKey.
            SecretKeySpec sessionKeySpec = new SecretKeySpec(staticKey, "DESede");
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);

            byte[] res = cipher.doFinal(Base64.getDecoder().decode(encodeString));

            // The plaintext bytes are read as UTF-16LE, two bytes per char, so decrypted data that
            // is not UTF-16LE gives the wrong text.
            return new String(res, "utf-16LE");
        } catch (Exception e) {
            logger.error("Decrept failed.", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same decryption steps as decrept on a fixed Base64 string, using a key from a local
     * array, and prints the result.
     */
    public static void main(String[] args) {
        // placeholder: supply the 24-byte DESede key
        byte[] staticKey = new byte[24];

        String re = null;
        String encodeString = "jpCBX4YV3IRQWC+Cq1NMAMA1PzmN8Yej";
        try {
            SecretKeySpec sessionKeySpec = new SecretKeySpec(staticKey, "DESede");
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);

            byte[] res = null;

            res = cipher.doFinal(Base64.getDecoder().decode(encodeString));

            re = new String(res, "utf-16LE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(new String(re));
    }
}
