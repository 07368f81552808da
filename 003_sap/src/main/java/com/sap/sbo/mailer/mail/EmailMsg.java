/*
 * Builds one HTML mail and sends it through SmtpClient. send first settles the mail-server
 * settings, because setMessageData reads the text direction and subject options from them. It then
 * fills three fields in order: content (a wrapped HTML page with optional header and data tables
 * and a signature read from the database), attachmentStr and toStr. The two table passes share a
 * boolean column map: the header pass writes it and the data pass reads it to choose which fields
 * become cells. Cells are appended straight to content as they are built.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.FileUtils;
import com.sap.sbo.mailer.util.SmtpClient;
import com.sap.sbo.mailer.util.VarUtil;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailMsg extends MessageEntity
{
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	private Logger logger = LoggerFactory.getLogger(EmailMsg.class);
	private String toStr;

	private String attachmentStr;

	private String content;

	/**
	 * Returns a new, empty instance; no field of this message is carried over.
	 */
	public EmailMsg clone()
	{
		return new EmailMsg();
	}

	/**
	 * Runs once when the class loads and adds MIME-type-to-handler entries to the JVM-wide default
	 * CommandMap, so every JavaMail user in the process sees them.
	 */
	static
	{
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-" + "handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-" + "handler=com.sun.mail.handlers.message_rfc822");

	}

	/**
	 * Sends the mail message
	 * 
	 * @return <BR> 0 = no error 
	 * 				<BR>-1 = some error
	 */
	public int send()
	{
		// Stays -1 on every early return and failure; only a sendMail call that returns normally
		// sets it to 0.
		int ret = -1;

		try
		{
			//get the smtp host information
			String smtpHost = configMgr.getSettings(MailerSettings.class).getSmtpHost();
			if (smtpHost.isEmpty())
			{
				logger.error("SMTP server address is empty");
				return ret;
			}

			String fromAddrStr = String.format("%s<%s>", getFromName(), getFromAddress());
			// A null getMs() means the message has no server settings of its own, so the global
			// MailerSettings are stored on it and sendMail is told they came from the global
			// configuration.
			boolean isSmtpInfoFromGlobal = true;
			//get mail server settings
			if (getMs() == null)
			{
				setMs(configMgr.getSettings(MailerSettings.class));
			}
			else
			{
				isSmtpInfoFromGlobal = false;
			}

			// Must come after the settings step, since setMessageData dereferences getMs(); the
			// three builders refill content, attachmentStr and toStr from scratch on each send.
			setMessageData();

			setAttachmentData();
			setAddressData();

			// toStr is empty only when getRecipients() has no entries, because each entry adds at
			// least "<>".
			if (toStr.isEmpty())
			{
				logger.error("Invalid recipient (or empty to address)");
				return ret;
			}

			try
			{
				SmtpClient.INSTANCE.sendMail(fromAddrStr, toStr,
						getSubject(), content, "html", getPriority(),
						attachmentStr, getMs(),isSmtpInfoFromGlobal);
				ret = 0;
			}
			catch (MessagingException e)
			{
				logger.error("Failed to send the mail message", e);
				return ret;
			}

		}
		catch (Exception e)
		{
			// Any other exception, including a runtime one from the table code, ends here and send
			// returns -1.
			logger.error("unexpected error while sending email.", e);
		}

		return ret;
	}

	public int getConfFieldNum()
	{
		return VarUtil.MAIL_FIELD_NUM;
	}

	private int setMessageData()
	{
		// The case-sensitive test knows two spellings: a body containing "<HTML" or "<html" is
		// sent unchanged, with no tables or signature and the subject untouched, while one with
		// "<Html" is wrapped.
		if (StringUtils.indexOf(getBody(), "<HTML") < 0
				&& StringUtils.indexOf(getBody(), "<html") < 0)
		{
			content = getMs().isHtmlDirectionRightToLeft()? "<html dir=\"rtl\">\n<head>\n" : "<html dir=\"ltr\">\n<head>\n";

			int codePage = 1252;
			LocaleInfo locInf = MessageMgr.INSTANCE.getCurrentLocaleInfo();
			if (locInf != null) codePage = locInf.getCodePage();
			content += getHtmlEncodingHeader(codePage);

			content += "</head>\n\n<body>\n";

			// When enabled, the subject moves to the top of the body and the message subject is
			// replaced by a fixed text as a side effect.
			if (getMs().isIncludeSubjectInMessageBody()
					&& StringUtils.isNotBlank(getSubject()))
			{
				content += getSubject();
				content += "<HR>";
				content += "\n";

				setSubject("SAP Business One mail message, the subject is in the message body.");
			}

			content += getBody();

			// The header pass must run first to set these flags; with no header stream every flag
			// stays false and no data cells are written.
			boolean[] getColArr = new boolean[(int) getNumOfCols()];

			for (int i = 0; i < getColArr.length; i++)
				getColArr[i] = false;

			if (StringUtils.isNotBlank(getDataParams()))
			{
				addFormatedTable(getDataParams(), true, getColArr);
			}

			if (StringUtils.isNotBlank(getData()))
			{
				addFormatedTable(getData(), false, getColArr);
			}

			content += createSignature();

			content += "\n</body>\n</html>";

			content = fixLF2CrLf(content, true, true);

			return 0;
		}
		else
		{
			//HTML Native
			content = getBody();

			return 0;
		}
	}

	/**
	 * Appends a formatted html table (header or data rows) to the content
	 */
	private int addFormatedTable(String pStream, boolean isTitle, boolean[] pbGetColArr)
	{
		// The title pass reads 31-character column records into pbGetColArr; the data pass splits
		// rows on CR LF and fields on tabs. nLinkCols counts 'Y' columns, each of which takes
		// three slots.
		int nLinkCols = 0;
		int foundT = 0;

		int lastFoundT = 0;

		if (isTitle)
		{
			content += "<P><HR></P>";

			content += (isL2R())
					? "<TABLE ALIGN=left  BORDER=2 WIDHT = 100% bordercolor=\"#9C9A8C\" cellspacing=\"1\" cellpadding=\"2\" style=\"border-collapse: collapse\">"
					: "<TABLE ALIGN=right BORDER=2 WIDHT = 100% bordercolor=\"#9C9A8C\" cellspacing=\"1\" cellpadding=\"2\" style=\"border-collapse: collapse\">";

			content += "<TR BGCOLOR=#CECFBD>";

			int nCols = pStream.length();

			// Integer division drops a trailing partial record, e.g. a length of 70 gives 2
			// columns.
			nCols /= 31;

			//set up Columns map
			int nCurrCol;

			StringBuilder sb = new StringBuilder(pStream);

			for (nCurrCol = 1; (nCurrCol <= nCols); nCurrCol++)
			{
				// Each record's last character is a flag: a 'Y' column sets its slot and clears
				// the next two, any other sets one. Flags N, Y, N give slots 0, 1 and 4 true, 2
				// and 3 false, so the array needs 5 entries or an ArrayIndexOutOfBoundsException
				// reaches send's outer catch.
				if (sb.charAt(nCurrCol*31 - 1) == 'Y')
				{
					pbGetColArr[nCurrCol + nLinkCols*2 - 1] = true;
					pbGetColArr[nCurrCol + nLinkCols*2] = false;
					pbGetColArr[nCurrCol + nLinkCols*2 + 1] = false;
					nLinkCols++;
				}
				else
				{
					pbGetColArr[nCurrCol + nLinkCols*2 - 1] = true;
				}

				sb.replace(nCurrCol*31 - 1, nCurrCol*31, "\t");
			}

			// The first field is always written, even as "-"; the loop below skips "-" fields.
			GetFieldFromStreamResult ret = getFieldFromStream(sb);
			String formatStr = ret.formatStr;
			boolean bIsEOL = ret.bIsEOL;

			/// set single attrib.
			formatStr = addFormatedCell(formatStr, "", "2", true);

			String sbStr = sb.toString();

			lastFoundT = 0;
			lastFoundT = StringUtils.indexOf(sbStr, "\t");
			lastFoundT++;

			foundT = StringUtils.indexOf(sbStr, "\t", lastFoundT);

			// Each pass takes the text between two tabs; text after the last tab is never read,
			// and a CR or LF in a field ends the row.
			while (foundT > 0)
			{
				String field = StringUtils.mid(sbStr, lastFoundT, foundT - lastFoundT);
				lastFoundT = foundT + 1;

				GetFieldFromStreamResult gffsr = getFieldFromStream(new StringBuilder(field));
				formatStr = gffsr.formatStr;
				bIsEOL = gffsr.bIsEOL;

				if (formatStr.compareTo("-") != 0)
				{
					formatStr = addFormatedCell(formatStr, "", "2", true);
				}

				if (bIsEOL)
				{
					break;
				}

				foundT = StringUtils.indexOf(sbStr, "\t", lastFoundT);
			}

			content += "</TR>";
		}
		else
		{
			// The count ends when indexOf gives -1, so nRows is the number of CRs plus one: two
			// CRs give 3.
			int nRows = 0;
			foundT = 1;
			lastFoundT = 0;

			while (foundT > 0)
			{
				foundT = pStream.indexOf("\r", lastFoundT);
				lastFoundT = foundT + 1;
				nRows++;
			}

			int nMaxRows = nRows;

			int nCurrCol = 0;
			boolean bIsEOL = false;

			//set up Columns values
			GetFieldFromStreamResult gffsr = getFieldFromStream(new StringBuilder(pStream));
			String formatStr = gffsr.formatStr;
			bIsEOL = gffsr.bIsEOL;

			content += "<TR BGCOLOR=#EFEBDE>";

			if (pbGetColArr[nCurrCol])
			{
				formatStr = addFormatedCell(formatStr, "darkblue", "2", false);
			}

			String restStr = pStream;

			// The second search starts on the tab just found and returns it again, so foundT lands
			// one past the first tab; with no tab it is 0 and the loop does not run.
			foundT = pStream.indexOf("\t", 0);
			foundT = pStream.indexOf("\t", foundT);

			foundT++;

			// A single column: the first field ends its row, so the next row starts after the
			// line feed, as in the loop below.
			if (bIsEOL && --nMaxRows > 0)
			{
				nCurrCol = -1;
				foundT = pStream.indexOf("\n") + 1;
				content += "</TR>";
				content += "<TR BGCOLOR=#EFEBDE>";
			}

			while (foundT > 0)
			{
				// foundT is relative to restStr; the length argument is never below what remains
				// and mid clamps it, so all of restStr from foundT is kept.
				restStr = StringUtils.mid(restStr, foundT, pStream.length() - foundT);
				nCurrCol++;

				gffsr = getFieldFromStream(new StringBuilder(restStr));
				formatStr = gffsr.formatStr;
				bIsEOL = gffsr.bIsEOL;

				if (pbGetColArr[nCurrCol])
				{
					formatStr = addFormatedCell(formatStr, "darkblue", "2", false);
				}

				if (!bIsEOL)
				{
					foundT = restStr.indexOf("\t");
					foundT++;
				}
				else
				{
					// The field read stops at the CR and the next row starts after the LF; with no
					// LF left, foundT becomes 0 and the loop ends. nMaxRows allows at most nRows
					// minus one row breaks.
					nMaxRows--;

					if (nMaxRows == 0)
					{
						break;
					}

					nCurrCol = -1;

					foundT = restStr.indexOf("\n");
					foundT++;

					content += "</TR>";
					content += "<TR BGCOLOR=#EFEBDE>";
				}
			}

			content += "</TR>";

			content += "</TABLE>";

			content += "<FONT color=WHITE size=1>";

			for (nCurrCol = 0; nCurrCol < nRows; nCurrCol++)
				content += "<P>.</P>";

			content += "</FONT>";

			content += "<BR><BR><HR>";

		}

		return 0;
	}

	/**
	 * setting the cell attributes
	 */
	private String addFormatedCell(String pStr, String colorStr, String sizeStr, boolean bold)
	{
		// Builds one TD, wrapped in a Tahoma FONT when a color or size is given and bolded on
		// request, appends it to content and returns the same markup.
		boolean doFont = false;
		String cellText = "";

		String dirStr = isL2R() ? "ltr" : "rtl";
		String formatStr;
		if (StringUtils.isBlank(colorStr) && StringUtils.isBlank(sizeStr))
		{
			formatStr = String.format("<TD DIR = \"%s\">", dirStr);
		}
		else
		{
			if (StringUtils.isBlank(colorStr))
			{
				formatStr = String.format("<TD DIR = \"%s\"><FONT face=\"Tahoma\" size=%s>", dirStr, sizeStr);
			}
			else if (StringUtils.isBlank(sizeStr))
			{
				formatStr = String.format("<TD DIR = \"%s\"><FONT face=\"Tahoma\" color=%s", dirStr, colorStr);
			}
			else
			{
				formatStr = String.format("<TD DIR = \"%s\"><FONT face=\"Tahoma\" color=%s size=%s>", dirStr, colorStr, sizeStr);
			}

			doFont = true;
		}

		// Text is cut to 324 minus the opening tags' length; a header cell opens with 43
		// characters, so up to 281 are kept.
		final int MAX_SIZE = 324;

		int openingLength = formatStr.length();
		cellText = StringUtils.left(pStr, MAX_SIZE - openingLength);

		if (bold)
		{
			formatStr += "<b>";
		}

		formatStr += cellText;

		if (bold)
		{
			formatStr += "</b>";
		}

		if (doFont)
		{
			formatStr += "</FONT>";
		}

		formatStr += "</TD>";

		content += formatStr;

		return formatStr;
	}

	/**
	 * get cell information
	 */
	private GetFieldFromStreamResult getFieldFromStream(StringBuilder pStream)
	{
		// Reads from the start up to the first tab, CR or LF without changing pStream; only CR or
		// LF sets bIsEOL.
		GetFieldFromStreamResult ret = new GetFieldFromStreamResult();
		ret.formatStr = "";
		ret.bIsEOL = false;

		boolean truncated = false;

		// Entirely empty input returns "" rather than "-".
		if (pStream.length() == 0)
			return ret;

		StringBuffer outStr = new StringBuffer();

		StringBuffer tmpStr = new StringBuffer(pStream.toString());

		int nLen = 0;

		while (nLen < tmpStr.length() && tmpStr.charAt(nLen) != '\t')
		{
			char c = tmpStr.charAt(nLen);

			if (c == '\n' || c == '\r')
			{
				ret.bIsEOL = true;
				break;
			}

			outStr.append(c);
			nLen++;

			// After 254 copied characters the read stops and "..." is added, so a field is at most
			// 257 characters.
			if (nLen > 253)
			{
				truncated = true;
				break;
			}
		}

		// An empty field before a tab or line end becomes "-".
		if (nLen == 0)
		{
			outStr.append("-");
		}


		if (truncated)
		{
			outStr.append("...");
		}

		ret.formatStr = outStr.toString();

		return ret;
	}

	/**
	 * This function reads the signature settings (OMSG) <BR>
	 * and builds the company, user or common signature <BR>
	 * to be attached to the email message:<BR>
	 * "<p align='left'>\n<BR><BR><hr><BR>\n" + <BR>
	 * "sig_body" + <BR>
	 * "\n<BR>"
	 * 
	 * @return
	 *         string including the HTML signature
	 */
	private String createSignature()
	{
		// Column 3 of the first OMSG row picks the source: "Y" takes column 2 of that row, "U" the
		// EmailSig of the user id from getUserSig, anything else, including no OMSG row, column 2
		// of the first SMSG row in the common database.
		String signature = "";

		String sigPrefix = "<p align='left'>\n<BR><BR><hr><BR>\n";

		String sigPostfix = "\n<BR>";

		String sigBody = "";
		PreparedStatement psOMSG = null;
		ResultSet rsOMSG = null;
		PreparedStatement psSMSG = null;
		ResultSet rsSMSG = null;
		PreparedStatement psOUSR = null;
		ResultSet rsOUSR = null;
		Connection commConn = null;
		try
		{
			String useCompSignature = "N";
			//	Call Company signature

			psOMSG = getDbConn().prepareStatement("select * from OMSG");
			rsOMSG = psOMSG.executeQuery();

			if (rsOMSG.next())
			{
				useCompSignature = rsOMSG.getString(3);
			}

			if (useCompSignature.equalsIgnoreCase("Y"))
			{
				sigBody = rsOMSG.getString(2);
			}
			else if (useCompSignature.equalsIgnoreCase("U"))
			{
				int fromID = getUserSig();

				psOUSR = getDbConn().prepareStatement("select \"EmailSig\" from OUSR where \"USERID\" = "+fromID+"");
				rsOUSR = psOUSR.executeQuery();
				
				if (rsOUSR.next())
				{
					sigBody = rsOUSR.getString(1);
					
				}
			}
			else
			{
				commConn = getCommonDbConn();
				psSMSG = commConn.prepareStatement("select * from SMSG");
				rsSMSG = psSMSG.executeQuery();
				if (rsSMSG.next())
				{
					sigBody = rsSMSG.getString(2);
				}
			}
		}
		catch (SQLException e)
		{
			// No assignment to sigBody comes after a failing call, so on an SQL error only prefix
			// and postfix are returned.
			logger.error("createSignature failed", e);
		}
		finally
		{
			DbUtils.close(rsOMSG);
			DbUtils.close(psOMSG);
			DbUtils.close(rsSMSG);
			DbUtils.close(psSMSG);
			DbUtils.close(rsOUSR);
			DbUtils.close(psOUSR);
		}

		signature = sigPrefix + sigBody + sigPostfix;

		return signature;

	}

	/**
	 * Get the html encoding head information according to the codepage
	 * 
	 * @param codepage
	 *            int , the codepage
	 * @return
	 *         String, the encoder
	 */
	private String getHtmlEncodingHeader(int codepage)
	{
		String header;

		// Code pages 0, 936, 949 and 950 get named charsets; any other becomes windows-N, e.g.
		// 1255 gives windows-1255.
		switch (codepage)
		{
		case 0:
			header = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n";
			break;
		case 936:
			header = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\n";
			break;
		case 949:
			header = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ks_c_5601-1987\">\n";
			break;
		case 950:
			header = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=big5\">\n";
			break;
		default:
			header = String.format("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-%d\">\n",codepage);
			break;
		}

		return header;
	}

	/**
	 * Set the attachment group
	 */
	private void setAttachmentData()
	{
		// Lists, comma-separated, the file names FileUtils.fileExists accepts; an exception for
		// one attachment is logged and the loop continues.
		attachmentStr = "";

		for (Map.Entry<Integer, AttachmentInfo> mapEntry : getAttachments().entrySet())
		{
	
		
			if (attachmentStr.length() > 0)
			{
				attachmentStr = attachmentStr + ",";
			}

			try
			{
				String fileName = mapEntry.getValue().getFileName();
				if (FileUtils.fileExists(fileName))
				{
					attachmentStr = attachmentStr + fileName;
				}
			}
			catch (Exception e)
			{
				logger.error("setAttachmentData", e);
			}

		}
	}

	/**
	 * Set the address group
	 */
	private void setAddressData()
	{
		// Each recipient becomes name<address>, joined by commas, e.g. name1<addr1>,name2<addr2>.
		String recipientStr = "";
		toStr = "";

		for (Map.Entry<Integer, RecipientInfo> mapEntry : getRecipients().entrySet())
		{
			recipientStr = String.format("%s<%s>", mapEntry.getValue().getNameTo(),
					mapEntry.getValue().getAddress());

			if (toStr.length() > 0)
			{
				toStr = toStr + ",";
			}

			toStr += recipientStr;
		}
	}
}
