/*
 * Exchanges mail with a server over one socket using a line-based command protocol. openConnection
 * reaches the server directly or through an HTTP CONNECT proxy and reads a greeting, and
 * authenticate then sends an AUTH line before any other command. receiveAll lists new UIDs and
 * hands each to receiveMail, which fetches headers, body structure and a text or HTML part,
 * records attachments and saves the mail locally; fetchAttachment later downloads one attachment
 * body. sendMails builds a MIME body file, then connects once per mail and sends headers and body.
 * All steps share the stream fields, errorCode as their error channel, and the cancelled flag,
 * which loops poll between steps.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;

/**
 * 负责网络数据的传输。
 */
public class MailClient {
    /**
     * Receives every progress message through showStatus. The public constructor sets it; the
     * private no-argument constructor leaves it null, so an instance made that way would throw at
     * its first status message.
     */
    private Navigator statusListener = null;
    /**
     * Single error channel shared by all helpers: 0 means no error, and each failure stores a
     * negative code (-1 open failed, -2 read failed or BAD/BYE reply, -3 write failed, no stream
     * or bad greeting, -4 AUTH refused, -6 proxy refused, -11 reply not OK, -13 body file
     * unusable, -100 unreadable literal size, -101 unexpected part type). Helpers return this
     * field rather than a local value, so a code set earlier survives until an entry point resets
     * it to 0.
     */
    private int errorCode = 0;
    /**
     * Set by authenticate to "o" or "n" followed by StringUtil.hash of the lowercased reply; left
     * unchanged when the AUTH line could not be sent.
     */
    private String authResult = "";
    /**
     * Counts mails that receiveMail finished with errorCode 0 during the current receiveAll run;
     * reset when that run starts.
     */
    private int receivedCount = 0;
    /**
     * Counts mails that finished with errorCode 0 during the current sendMails run; reset when
     * that run starts.
     */
    private int sentCount = 0;
    /**
     * Open connection and its two streams, set together by openConnection and cleared together by
     * closeConnection. There is one set per instance, so calls on one instance that overlap would
     * share the same streams and the same errorCode.
     */
    private StreamConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Appended as the last token of each AUTH line and incremented there; it is never reset, so it
     * keeps growing across connections made by the same instance.
     */
    private int commandTag = 0;
    /**
     * Header name used both to recognise the transfer-encoding header in fetched parts and to
     * write it when sending.
     */
    private String contentEncodingHeader = "Content-Transfer-Encoding";
    /**
     * Charset name written into outgoing Content-Type headers and encoded-word file names.
     * receiveAll and fetchAttachment reset it to "gb2312" and sendMails sets "utf-8", so its value
     * depends on which entry point ran last.
     */
    private String charset = "gb2312";
    // 是否为系统回执邮件
    private boolean reportMail = false;
    // 是否已经被取消
    private boolean cancelled = false;

    /**
     * Constructor
     * @param observer 状态监听器用来显示状态消息
     */
    public MailClient(Navigator observer) {
        this.statusListener = observer;
    }

    /**
     * Reports the flag that cancel sets and that receiveAll, sendMails and fetchAttachment clear
     * when they start.
     */
    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Checks that the server can be reached and accepts the account for receiving. openConnection
     * already closes the connection when it fails, so closing here is needed only after it
     * succeeds. Returns 0 on success or the code of the first failing step.
     */
    public final int testConnection() {
        errorCode = 0;
        statusListener.showStatus("\u8fde\u63a5\u7f51\u7edc");
        if (openConnection() == 0) {
            authenticate("R");
            closeConnection();
        }
        return errorCode;
    }

    /**
     * Sends one AUTH line and reads one reply. With access "R", user id "u1" and tag 0 the line
     * reads "AUTH R u1 <vendor>/<model>/<appCode>/<version> 0". Returns errorCode, which stays 0
     * only when the reply starts with "ok" in any case; a failed send leaves the -3 that sendLine
     * stored.
     */
    private int authenticate(String access) {
        statusListener.showStatus("\u9a8c\u8bc1\u5e10\u6237");
        String authStr = "";
        if (PEMidlet.userId != null && PEMidlet.userId.length() > 0) {
            // Blank vendor or model values are replaced by "j2me" in the shared PEMidlet fields,
            // so later AUTH lines and any other reader of those fields see the default too.
            if (PEMidlet.vendor == null || PEMidlet.vendor.length() == 0) {
                PEMidlet.vendor = "j2me";
            }
            if (PEMidlet.model == null || PEMidlet.model.length() == 0) {
                PEMidlet.model = "j2me";
            }
            authStr = new StringBuffer("AUTH ").append(access)
                .append(" ")
                .append(PEMidlet.userId)
                .append(" ")
                .append(PEMidlet.vendor)
                .append("/")
                .append(PEMidlet.model)
                .append("/").append(PEMidlet.appCode)
                .append("/").append(PEMidlet.version)
                .append(" ")
                .append(commandTag++)
                .toString();
        } else {
            authStr = new StringBuffer("AUTH ").append(access)
                .append(" ")
                .append(PEMidlet.userId)
                .append(" ")
                .append(PEMidlet.vendor)
                .append("/")
                .append(PEMidlet.model)
                .append("/")
                .append(PEMidlet.appCode)
                .append("/")
                .append(PEMidlet.version)
                .append(" ")
                .append(commandTag++)
                .toString();
        }
        // The reply is lowercased first, so "OK", "Ok" and "ok" all count as acceptance and make
        // authResult "o" plus the hash of the lowercased text.
        if (sendLine(authStr) == 0) {
            String result = readLine();
            if (result != null) {
                result = result.toLowerCase();
            }
            if (result != null && result.startsWith("ok")) {
                authResult = new StringBuffer("o").append(StringUtil.hash(result)).toString();
            } else {
                authResult = new StringBuffer("n").append(StringUtil.hash(result)).toString();
                // Any other reply counts as refusal, including an empty line or the "\r\n" that
                // readLine returns after a read failure.
                errorCode = -4;
            }
        }
        return errorCode;
    }

    /**
     * Opens the socket and its streams, optionally tunnels through an HTTP proxy, then requires a
     * greeting. Returns 0 when the connection is ready for commands. Every failure path closes
     * whatever was opened and stores its code: -1 when opening throws, -6 when the proxy refuses,
     * -3 when the greeting is wrong or the CONNECT write fails.
     */
    private int openConnection() {
        boolean useProxy = false;
        String serverURI = "";
        if (PEMidlet.account.getBearer().toLowerCase().indexOf("wap") >= 0) {
            serverURI = "socket://10.0.0.172:80";
            useProxy = true;
        } else {
            serverURI = new StringBuffer("socket://")
                .append(PEMidlet.account.getHost())
                .append(":")
                .append(PEMidlet.account.getPort())
                .toString();
        }
        try {
            // The third argument asks the connection to time out blocking operations; a timeout
            // during later reads then surfaces as an exception that readLine turns into -2.
            connection = (StreamConnection) Connector.open(serverURI, Connector.READ_WRITE, true);
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            closeConnection();
            errorCode = -1;
            return errorCode;
        }

        if (useProxy) {
            int ret = 0;
            // sendLine appends its own CRLF after the request's CRLF, which produces the blank
            // line that ends an HTTP request header.
            if (sendLine(new StringBuffer("CONNECT ").append(PEMidlet.account.getHost())
                                .append(":")
                                .append(PEMidlet.account.getPort())
                                .append(" HTTP/1.0\r\n").toString()) <0) {
                ret = errorCode;
            } else {
                StringUtil.pause(50);
                String result = readLine();
                // Only the first reply line is read; it must contain "200", as in "HTTP/1.0 200
                // OK". A read failure returns "\r\n", which fails the test and yields -6.
                if (result.length() <=0 || result.indexOf("200" ) == -1) {
                    ret = -6;
                    errorCode = -6;
                }
            }
            if (ret != 0) {
                closeConnection();
                return errorCode;
            }
        }
        // The greeting must start with "* ok" ignoring case, so "* OK ready" passes, while an
        // empty line or the read-failure "\r\n" gives -3.
        String result = readLine();
        if (!result.toLowerCase().startsWith("* ok")) {
            errorCode = -3;
            closeConnection();
        }
        return errorCode;
    }

    /**
     * Closes the input stream, output stream and connection in that order, each in its own try so
     * a failing close does not stop the others. The fields are cleared afterwards, so later
     * sendLine calls fail with -3 and readLine returns an empty string. errorCode is left as it
     * was, which lets callers close and still return the failure code.
     */
    private void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }

        inputStream = null;
        outputStream = null;
        connection = null;
        System.gc();
    }

    /**
     * Writes the line and CRLF using the platform default encoding and flushes, so the server gets
     * a complete command at once. Returns 0, or sets and returns -3 when no stream is open or a
     * write throws.
     */
    private int sendLine(String line) {
        try {
            if (outputStream == null) {
                errorCode = -3;
                return errorCode;
            }
            outputStream.write(line.getBytes());
            outputStream.write("\r\n".getBytes());
            outputStream.flush();
            return 0;
        } catch (Exception e) {
            errorCode = -3;
            return errorCode;
        }
    }

    /**
     * Reads bytes until CR LF or end of stream and returns them without the terminator, decoded
     * with the platform default charset. A CR not followed by LF is kept together with the next
     * byte, so the bytes "a", CR, "b", CR, LF give "a\rb". End of stream with nothing read gives
     * "". A read failure sets -2 and returns the two-character string "\r\n", which the body
     * readers treat as the end of a reply. It never returns null.
     */
    private String readLine() {
        ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
        int c = 0;
        int next = 0;
        try {
            // With no open stream the result is "" and errorCode is left untouched.
            if (inputStream == null) {
            } else {
                while ((c = inputStream.read()) != -1) {
                    if (c != 13) {
                        lineBuf.write(c);
                    } else {
                        next = inputStream.read();
                        // A CR as the last byte before end of stream is dropped and ends the line.
                        if (next == -1) {
                            break;
                        } else if (next == 10) {
                            break;
                        } else {
                            lineBuf.write(c);
                            lineBuf.write(next);
                        }
                    }
                }
            }
        } catch (Exception e) {
            errorCode = -2;
            return "\r\n";
        }
        if (lineBuf.size() <= 0) {
            return "";
        } else {
            return (new String(lineBuf.toByteArray()));
        }
    }

    /**
     * Like sendLine but without the CRLF, for command pieces whose separators the caller writes
     * itself, such as "MSG {n} " followed by raw data.
     */
    private int sendRaw(String line) {
        try {
            if (outputStream == null) {
                errorCode = -3;
                return errorCode;
            }
            outputStream.write(line.getBytes());
            outputStream.flush();
            return 0;
        } catch (Exception e) {
            errorCode = -3;
            return errorCode;
        }
    }

    /**
     * Reads up to numBytes bytes, stopping early at end of stream, and decodes them with the
     * platform default charset. Returns null for a non-positive count or when a read throws (then
     * errorCode is -2), and "" when nothing was available. Callers use an empty or null result to
     * stop their read loops.
     */
    private String readBytes(int numBytes) {
        if (numBytes <= 0) {
            return null;
        }
        ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
        int c = 0;

        try {
            if (inputStream == null) {

            } else {
                while (numBytes-- > 0) {
                    if ((c = inputStream.read()) == -1) {
                        break;
                    } else {
                        lineBuf.write(c);
                    }
                }
            }
        } catch (Exception e) {
            errorCode = -2;
            return null;
        }
        if (lineBuf.size() <= 0) {
            return "";
        } else {
            return (new String(lineBuf.toByteArray()));
        }
    }

    /**
     * Returns the code of the last failure, or 0; fetchAttachment returns it directly, while
     * receiveAll and sendMails return counts.
     */
    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the value authenticate last stored, or "" before any AUTH reply was read.
     */
    public final String getAuthResult() {
        return authResult;
    }

    /**
     * Reads one reply line and extracts the literal size between " {" and the following "}". For
     * "* 3 FECH {123}" it returns 123. BAD or BYE replies give -2; missing braces, an empty size
     * or a non-positive size give -100. Callers test the result for < 0 to tell codes from sizes.
     * A non-numeric size makes Integer.parseInt throw NumberFormatException out of this method.
     */
    private int readLiteralSize() {
        String result = readLine();
        if (result == null) {
            return errorCode;
        }

        if (result.startsWith("BAD") || result.startsWith("BYE")) {
            errorCode = -2;
            return errorCode;
        }

        int pos1 = 0;
        int pos2 = 0;

        pos1 = result.indexOf(" {", 0);
        if (pos1 < 0) {
            errorCode = -100;
            return errorCode;
        }
        pos1 += 2;
        pos2 = result.indexOf("}", pos1);
        if (pos2 < 0) {
            errorCode = -100;
            return errorCode;
        }
        result = result.substring(pos1, pos2);
        if (result.length() <= 0) {
            errorCode = -100;
            return errorCode;
        }
        pos1 = Integer.parseInt(result);
        if (pos1 <= 0) {
            errorCode = -100;
            return errorCode;
        }
        return pos1;
    }

    /**
     * Reads one line and sets -11 unless it equals "OK" ignoring case. It returns errorCode, so an
     * earlier failure is still reported even when this line is OK.
     */
    private int checkOk() {
        String result = readLine();
        if (result == null) {
            return errorCode;
        }
        if (!StringUtil.equalsIgnoreCase(result, "OK")) {
            errorCode = -11;
        }
        return errorCode;
    }

    /**
     * Reads one literal reply: a size line, that many bytes, trailer lines up to ")", then an OK
     * line. Returns the bytes as text, or null when the size line is bad (its OK line is consumed
     * first), when cancelled, or when the final line is not OK. A blank or failed trailer line
     * returns what was read without reading the OK line.
     */
    private String readBody() {
        String body = "";
        String text = "";
        int len = 0;
        int toRead = 0;
        // 读入的邮件body的大小
        len = readLiteralSize();
        if (len < 0) {
            checkOk();
            return null;
        }
        if (cancelled) {
            return null;
        }
        int numBytes = len;
        // Reads in slices of at most 512 bytes, so a 1300-byte literal takes 512, 512 and 276. An
        // empty read ends the loop early and keeps the partial body.
        while (numBytes > 0) {
            toRead = 512;
            if (toRead > numBytes) {
                toRead = numBytes;
            }
            if (cancelled) {
                return null;
            }
            text = readBytes(toRead);
            if (text == null || text.length() == 0) {
                break;
            } else {
                body = new StringBuffer(body).append(text).toString();
            }
            numBytes -= text.length();
            // For report mails a slice shorter than requested ends the read at once instead of
            // asking again for the rest.
            if (reportMail && text.length() != toRead) {
                break;
            }
        }
        // Skips trailer lines until the closing ")" line, after which the OK line is checked.
        while (!cancelled) {
            text = readLine();
            if (text == null || text.length() == 0 || text.equals("\r\n")) {
                return body;
            }
            if (text.equals(")")) {
                break;
            }
        }
        if (cancelled) {
            return null;
        }
        if (checkOk() != 0) {
            return null;
        }
        return body;
    }

    /**
     * Reads one literal reply like readBody but decodes it into os with the given transfer
     * encoding as it arrives, so only an undecoded tail is held in memory. Returns 0 on success or
     * an error code. On cancel it returns errorCode without the final decode, and that value may
     * still be 0, so callers must check cancelled themselves.
     */
    private int readPartToStream(String encoding, ByteArrayOutputStream os) {
        int len = 0;
        int toRead = 0;
        len = readLiteralSize();
        // When the size line is bad, its OK line is consumed unless the transfer was cancelled.
        if (len < 0) {
            if (cancelled) {
                return errorCode;
            }
            checkOk();
            return errorCode;
        }
        StringBuffer buf = new StringBuffer();
        String temp = null;
        while (len > 0) {
            toRead = 512;
            if (toRead > len) {
                toRead = len;
            }
            if (cancelled) {
                break;
            }
            // Pauses briefly before each slice; the 512-byte slice arithmetic matches readBody.
            StringUtil.pause(5);
            temp = readBytes(toRead);
            if (temp == null || temp.length() == 0) {
                break;
            } else {
                buf.append(temp);
            }
            len -= temp.length();

            // Decoding starts once the buffered text exceeds MailResources.decodeChunkSize characters, which
            // bounds memory for large parts. decodeByEncoding takes the decoded text out of buf and
            // leaves an undecoded tail for the next round.
            if (buf.length() > MailResources.decodeChunkSize) {
                errorCode = decodeByEncoding(encoding, buf, os, false);
                if (errorCode != 0) {
                    return errorCode;
                }
            }
        }
        // Trailer lines up to ")" are skipped; a blank or failed line also ends the wait.
        while (true) {
            if (cancelled) {
                break;
            }
            temp = readLine();
            if (temp == null || temp.length() == 0 || temp.equals("\r\n")) {
                break;
            } else {
                if (temp.equals(")")) {
                    break;
                }
            }
        }
        if (cancelled) {
            return errorCode;
        }
        if (checkOk() != 0) {
            return errorCode;
        }
        // The final decode uses doAll, so a base64 tail held back by earlier rounds and a
        // quoted-printable escape left at the end are both written out.
        if (buf.length() > 0) {
            errorCode = decodeByEncoding(encoding, buf, os, true);
            if (errorCode != 0) {
                return errorCode;
            }
        }
        return 0;
    }

    /**
     * 接收一封邮件
     * @param mid String 邮件的ID
     * @return int
     */
    private int receiveMail(String mid) {
        // Fetches one mail in three stages: headers (xHA), body structure (xB), and for each
        // structure part either an attachment record or the header (xHM[n]) and body (xB[n]) of a
        // plain or HTML text part; then it saves the UID list, folder list, body and attachment
        // index. Report mode is cleared here because parseHeaders and the structure check may set
        // it for this mail only.
        reportMail = false;
        statusListener.showStatus(new StringBuffer("recvOneMail():\u5f00\u59cb\u63a5\u6536\u4e00\u5c01\u90ae\u4ef6,UID:")
                .append(mid).toString());
        MailMessage mail = null;
        ParamParser[] mimeParts = null;
        Vector parts = new Vector();

        if (cancelled) {
            return errorCode;
        }
        // Header fetch as "FECH <uid> xHA", answered as a literal that readBody reads.
        int ret = sendLine(new StringBuffer("FECH ").append(mid).append(" xHA").toString());
        if (ret == 0) {
            StringUtil.pause(250);
            if (cancelled) {
                mail = null;
            } else {
                String headerText = readBody();
                if (headerText == null || headerText.length() == 0) {
                    mail = null;
                } else {
                    if (cancelled) {
                        mail = null;
                    } else {
                        // parseHeaders adds one MimePart to parts, which the part loop below
                        // reuses for every text part.
                        mail = parseHeaders(mid, headerText, parts);
                    }
                }
            }
        } else {
            mail = null;
        }
        if (mail == null) {
            return errorCode;
        }

        // parseHeaders stores mid as the UID, so the later commands repeat the same identifier.
        mid = mail.getUid();
        String command = new StringBuffer("FECH ").append(mid).append(" xB").toString();
        StringUtil.pause(50);
        ret = sendLine(command);
        MailBody body = null;
        if (ret == 0) {
            StringUtil.pause(50);
            String text = readBody();
            if (text == null || text.length() == 0) {
                body = null;
            } else {
                if (cancelled) {
                    body = null;
                } else {
                    // A quoted "report" token anywhere in the structure text turns report mode on,
                    // which changes readBody's slice handling and stops the part loop after the
                    // first text part.
                    if (text.indexOf("\"report\"") >= 0) {
                        reportMail = true;
                    }
                    body = new MailBody(this, text);
                }
            }
        } else {
            body = null;
        }
        if (body == null) {
            return errorCode;
        }
        mimeParts = body.getParts();
        // Without structure parts the method returns here and nothing is saved.
        if (mimeParts == null || mimeParts.length == 0) {
            return errorCode;
        }
        // The single MimePart created by parseHeaders; it is cleared before each part header is
        // parsed into it.
        MimePart currentPart = (MimePart) parts.elementAt(0);
        boolean isAttachment = false;
        ParamEntry[] params = null;

        for (int i = 0; i < mimeParts.length; i++) {
            if (cancelled) {
                break;
            }
            params = mimeParts[i].getParams();
            if (params != null) {
                isAttachment = false;
                // A part counts as an attachment only when its parameter list has exactly one
                // entry and that entry's parameter is named "name".
                if (params.length == 1 && StringUtil.sameName(params[0].param.name, "name")) {
                    isAttachment = true;
                }

                if (!isAttachment) {
                    for (int j = 0; j < params.length; j++) {
                        // A "plain" parameter requests the part's header with xHM[n] and, when
                        // that header says text/plain or multipart/alternative or marks an
                        // attachment, its body with xB[n].
                        if (StringUtil.equalsIgnoreCase(params[j].name, "plain")) {
                            int index = mimeParts[i].getPartNumber();
                            String text = new StringBuffer("FECH ").append(mail.getUid())
                                    .append(" xHM[")
                                    .append(index)
                                    .append("]")
                                    .toString();

                            StringUtil.pause(50);
                            if (sendLine(text) == 0) {
                                StringUtil.pause(50);
                                if (cancelled) {
                                    ret = errorCode;
                                } else {
                                    text = readBody();
                                    if (text == null || text.length() == 0) {
                                        ret = errorCode;
                                    } else {
                                        // Fields are cleared first because parsePartHeaders
                                        // appends to the content type and disposition instead of
                                        // replacing them.
                                        currentPart.setHeaderName("");
                                        currentPart.setHeaderValue("");
                                        currentPart.setAttachment(false);
                                        currentPart.setEncoding("");
                                        currentPart.setContentType("");
                                        currentPart.setDisposition("");
                                        currentPart.setPartType(1);
                                        if (!cancelled) {
                                            parsePartHeaders(mail, currentPart, text);
                                            if (!currentPart.isAttachment() && currentPart.getContentType().indexOf("text/plain") < 0 &&
                                                    currentPart.getContentType().indexOf("multipart/alternative") < 0) {
                                                // -101 marks a header of some other type; the code
                                                // after the fetch clears it and tries the next
                                                // parameter, while any other failure stops scanning
                                                // this part.
                                                errorCode = -101;
                                            }
                                        }
                                        ret = errorCode;
                                    }
                                }
                            } else {
                                ret = errorCode;
                            }
                            if (ret == 0) {
                                // 取得正文部分
                                if (sendLine(new StringBuffer("FECH ").append(mail.getUid()).append(" xB[").append(mimeParts[i].getPartNumber()).append("]").toString()) == 0
                                        && !cancelled) {
                                    text = readBody();
                                    if (text != null && text.length() != 0 && !cancelled) {
                                        parseTextBody(mail, currentPart, text);
                                    }
                                }
                                // After a matching header the body fetch is attempted once and
                                // scanning this part's parameters ends, whether or not the body
                                // arrived.
                                break;
                            }
                            if (ret != -101) {
                                break;
                            }
                            errorCode = 0;
                        }
                    }

                    // HTML is tried only when no plain part produced a body, following the same
                    // header-then-body steps with parseHtmlBody.
                    if (mail.getBody() == null || mail.getBody().length() == 0) {
                        for (int j = 0; j < params.length; j++) {
                            if (StringUtil.equalsIgnoreCase(params[j].name, "html")) {
                                int index = mimeParts[i].getPartNumber();
                                String text = new StringBuffer("FECH ").append(mail.getUid())
                                        .append(" xHM[")
                                        .append(index)
                                        .append("]")
                                        .toString();

                                StringUtil.pause(50);
                                if (sendLine(text) == 0) {
                                    StringUtil.pause(50);
                                    if (cancelled) {
                                        ret = errorCode;
                                    } else {
                                        text = readBody();
                                        if (text == null || text.length() == 0) {
                                            ret = errorCode;
                                        } else {
                                            currentPart.setHeaderName("");
                                            currentPart.setHeaderValue("");
                                            currentPart.setAttachment(false);
                                            currentPart.setEncoding("");
                                            currentPart.setContentType("");
                                            currentPart.setDisposition("");
                                            currentPart.setPartType(1);
                                            if (!cancelled) {
                                                parsePartHeaders(mail, currentPart, text);
                                                if (!currentPart.isAttachment() && currentPart.getContentType().indexOf("text/html") < 0 &&
                                                        currentPart.getContentType().indexOf("multipart/alternative") < 0) {
                                                    errorCode = -101;
                                                }
                                            }
                                            ret = errorCode;
                                        }
                                    }
                                } else {
                                    ret = errorCode;
                                }
                                if (ret == 0) {
                                    // 取得正文部分
                                    if (sendLine(new StringBuffer("FECH ").append(mail.getUid()).append(" xB[").append(mimeParts[i].getPartNumber()).append("]").toString()) == 0
                                            && !cancelled) {
                                        text = readBody();
                                        if (text != null && text.length() != 0 && !cancelled) {
                                            parseHtmlBody(mail, currentPart, text);
                                        }
                                    }
                                    break;
                                }
                                if (ret != -101) {
                                    break;
                                }
                                errorCode = 0;
                            }
                        }
                    }

                    // Report mails take only the first non-attachment part.
                    if (reportMail) {
                        break;
                    }
                } else {
                    // Attachments are recorded, not downloaded: the structure part number becomes
                    // the file id, params[0] supplies name and size, and the array grows by one
                    // through a copy. For a name "Report.PDF" the file type becomes "pdf"; a name
                    // without a dot gives "unknow".
                    String partIdStr = ""+mimeParts[i].getPartNumber();
                    String fileName = params[0].param.value;
                    String fileSize = params[0].size;
                    int size = Integer.parseInt(fileSize);
                    Attachment[] tmpAttachs = null;
                    if (mail.getAttachments() != null && mail.getAttachments().length > 0) {
                        tmpAttachs = new Attachment[mail.getAttachments().length + 1];
                        System.arraycopy(mail.getAttachments(), 0, tmpAttachs, 0, tmpAttachs.length - 1);
                    } else {
                        tmpAttachs = new Attachment[1];
                    }
                    Attachment att = new Attachment();
                    att.setTitle(mail.getUid());
                    att.setFileId(partIdStr);
                    if (fileName == null) {
                        att.setFileName("");
                    } else {
                        att.setFileName(StringUtil.unquote(fileName));
                    }
                    att.setSize(size);
                    // Status code 0 and status "original" mark the attachment as listed only;
                    // buildMessageBody skips code 0, and saveAttachmentBody sets 2 once the body
                    // is stored.
                    att.setStatusCode((byte) 0);
                    String fn = StringUtil.unquote(fileName);
                    if (fn.lastIndexOf('.') >= 0) {
                        fn = fn.substring(fn.lastIndexOf('.') + 1, fn.length()).toLowerCase();
                    } else {
                        fn = "unknow";
                    }
                    att.setFileType(fn);
                    att.setStatus("original");
                    tmpAttachs[tmpAttachs.length - 1] = att;
                    mail.setAttachments(tmpAttachs);
                    mail.setHasAttachments(true);
                    mail.setStateCode((byte) 1);
                }
            }
        }

        // A -100 left by a part without a literal size does not stop the mail from being saved.
        if (errorCode == -100) {
            errorCode = 0;
        }

        // Persistence runs only when everything succeeded: the UID goes to the front of the saved
        // list, then the mail's folder goes to the front of the folder list, and only after both
        // saves is the body file written. A failed save leaves the later steps undone but does not
        // change errorCode.
        if (errorCode == 0 && !cancelled) {
            Controller ctl = new Controller();
            String[] uids = ctl.loadIds(PEMidlet.account.getUser());
            String[] uids2 = null;
            if (uids != null && uids.length > 0) {
                uids2 = new String[uids.length + 1];
                // Copying into index 1 onward keeps the newest UID first.
                System.arraycopy(uids, 0, uids2, 1, uids.length);
            } else {
                uids2 = new String[1];
            }
            uids2[0] = mail.getUid();
            // 存储UID
            boolean uidsaved = ctl.saveIds(PEMidlet.account.getUser(), uids2);
            if (uidsaved) {
                MailFolder[] folders = ctl.loadFolders(PEMidlet.account.getUser());
                MailFolder[] tmpFs = null;
                if (folders != null && folders.length > 0) {
                    tmpFs = new MailFolder[folders.length + 1];
                    System.arraycopy(folders, 0, tmpFs, 1, folders.length);
                    // The new mail's index is one above the first saved folder's index, so folders
                    // with indexes 7 and 5 give 8; an empty list starts at 1.
                    mail.setNextIndex(folders[0].getIndex() + 1);
                } else {
                    tmpFs = new MailFolder[1];
                    mail.setNextIndex(1);
                }
                tmpFs[0] = mail.getFolder();
                boolean folderSaved = ctl.saveFolders(PEMidlet.account.getUser(), tmpFs);
                if (folderSaved) {
                    // Body path: account id, "M", mail index and "/mail.bdy". Mode 3 is the mode
                    // this class uses for every file it writes, and mode 1 is used only for files
                    // it reads.
                    String path = new StringBuffer()
                               .append(mail.getAccountId())
                               .append("M")
                               .append(mail.getMailIndex())
                               .append("/mail.bdy")
                               .toString();
                    FileStore fs = new FileStore();
                    boolean mailBodySaved = fs.open(path, 3);
                    if (mailBodySaved) {
                        fs.writeAll(AttachmentCodec.encodeMessage(mail));
                    }
                    // close is called even when open failed, the same pattern used for every
                    // FileStore in this class.
                    fs.close();
                    if (mail.hasAttachments()) {
                        path = new StringBuffer()
                               .append(mail.getAccountId())
                               .append("M")
                               .append(mail.getMailIndex())
                               .append("/att.idx")
                               .toString();
                        fs = new FileStore();
                        boolean attachSaved = fs.open(path, 3);
                        if (attachSaved) {
                            //存储Attachments
                            fs.writeAll(AttachmentCodec.encodeAttachments(mail.getAttachments()));
                        }
                        fs.close();
                    }
                }
            }
        }
        statusListener.showStatus("recvOneMail():接收一封邮件结束");
        return errorCode;
    }

    /**
     * Parses the header block, split at CRLF, into a new MailMessage and stops at the first empty
     * line. It fills account, UID, mail type 1, folder 1 and state 0 first, then From, To, Cc,
     * Subject and Date, and collects the Content-Type to find a multipart boundary. Returns null
     * if anything throws. On the normal path it adds one MimePart to parts, with part type 1 when
     * a boundary was found and 4 otherwise.
     */
    private MailMessage parseHeaders(String mid, String text, Vector parts) {
        MailMessage mail = new MailMessage();
        int found = 0;
        String line = "";
        String currentName = "";
        String contentType = "";
        String boundary = "";
        String value = "";
        boolean hasValue = false;
        int pos = 0;
        try {

            mail.setAccountId(PEMidlet.account.getUser());
            mail.setUid(mid);
            mail.setMailType(1);
            mail.setFolderId(1);
            mail.setStateCode((byte) 0);

            while (pos < text.length()) {
                found = text.indexOf("\r\n", pos);
                if (found < 0) {
                    line = text.substring(pos, text.length());
                    pos = text.length();
                } else {
                    line = text.substring(pos, found);
                    pos = found + 2;
                }
                if (line == null) {
                    break;
                }
                if (line.equals(".\n") || line.equals(".") || line.equals("\r\n")) {
                    return mail;
                }
                // If an empty line is encountered, the header is done
                if (line.equals("\n") || line.equals("")) {
                    break;
                }
                // A line starting with a space continues the previous header. Its encoded words are
                // decoded, and hasValue sends the text to that header's append branch below.
                if (line.startsWith(" ") || line.startsWith("  ")) {
                    value = StringUtil.decodeHeader(line.substring(1, line.length()));
                    hasValue = true;
                } else {
                    // A new header: the name is everything before the first colon and the rest is
                    // decoded as the value; lines without a colon are ignored.
                    hasValue = false;
                    found = line.indexOf(":");
                    if (found < 0) {
                        continue;
                    }
                    currentName = line.substring(0, found);
                    if (found == (line.length() - 1)) {
                        value = "";
                    } else {
                        value = line.substring(found + 1, line.length());
                        value = StringUtil.decodeHeader(value);
                    }
                }
                // Date is decoded again and parsed on every line carrying that name, including its
                // continuation lines.
                if (StringUtil.sameName(currentName, "Date")) {
                    value = StringUtil.decodeHeader(value);
                    mail.setDate(StringUtil.parseDate(value));
                }
                if (StringUtil.sameName(currentName, "From")) {
                    // Continuation text is appended to the stored address string before it is
                    // parsed again, so a To list folded over two lines ends up as one list.
                    if (hasValue) {
                        value = new StringBuffer(mail.getFrom()).append(value).toString();
                    }
                    // A From value containing one fixed system sender string marks the mail as a
                    // report.
                    if (value.indexOf("\"PostMaster\" <PostMaster@wo.com.cn>") >= 0) {
                        reportMail = true;
                    }
                    mail.setFrom(AddressCodec.parse(value));
                }
                if (StringUtil.sameName(currentName, "To")) {
                    if (hasValue) {
                        value = new StringBuffer(mail.getTo()).append(value).toString();
                    }
                    mail.setTo(AddressCodec.parse(value));
                }
                if (StringUtil.sameName(currentName, "Cc")) {
                    if (hasValue) {
                        value = new StringBuffer(mail.getCc()).append(value).toString();
                    }
                    mail.setCc(AddressCodec.parse(value));
                }
                if (StringUtil.sameName(currentName, "Subject")) {
                    if (hasValue) {
                        value = new StringBuffer(mail.getSubject()).append(value).toString();
                    }
                    value = StringUtil.unquote(value);
                    // Report subjects go through MimeWordCodec a second time; a decoding failure
                    // keeps the text as it was.
                    if (reportMail) {
                        try {
                            MimeWordCodec mc = new MimeWordCodec();
                            value = mc.decode(value.getBytes());
                        } catch (Exception e) {
                        }
                    }
                    // Subjects longer than 512 characters are cut to 512.
                    if (value.length() > 512) {
                        value = value.substring(0, 512);
                    }
                    mail.setSubject(value);
                }
                if (StringUtil.sameName(currentName,
                                        "Disposition-Notification-To")) {}
                if (StringUtil.sameName(currentName,
                                        "Content-Type")) {
                    // The first Content-Type line is stored whole, header name included, and
                    // folded lines are appended to it; the boundary is looked up whenever
                    // "MULTIPART" appears in any case. For "Content-Type: multipart/mixed;"
                    // followed by a folded boundary line, the boundary is found once the second
                    // line has been appended.
                    if (hasValue) {
                        contentType = new StringBuffer(contentType).append(value).
                                      toString();
                    } else {
                        contentType = line;
                    }
                    String upperCaseContentType = contentType.toUpperCase();
                    if (upperCaseContentType.indexOf("multipart".toUpperCase()) >= 0) {
                        boundary = StringUtil.getParam(contentType, "boundary");
                    }
                }
                if (currentName.equals(contentEncodingHeader)) {
                    StringUtil.headerValue(line, contentEncodingHeader);
                }
            }

            // Mails without a parsable date get the current time.
            if (mail.getDate() == null || mail.getDate().equals("")) {
                mail.setDate(StringUtil.formatDate(StringUtil.timestamp()));
            }

            StringUtil.reset();
            mail.setDataDir(MailResources.dataDir);

            // Part type 1 marks a multipart body and 4 a single part; parseTextBody returns early
            // after decoding a type-4 part.
            MimePart currentPart = new MimePart();
            currentPart.setBoundary(boundary);
            if (!boundary.equals("")) {
                currentPart.setPartType(1);
            } else {
                currentPart.setPartType(4);
            }
            parts.addElement(currentPart);
        } catch (Exception e) {
            mail = null;
        }
        return mail;
    }

    /**
     * Parses part headers, split at CRLF, into currentPart. A "Name:value" line sets the current
     * name and value; a folded line starting with a space or tab replaces only the value, so the
     * Content-Type and Content-Disposition branches, which append, collect folded text. Values
     * keep the space after the colon: "Content-Type: text/plain;" then " charset=utf-8" give "
     * text/plain;charset=utf-8". Always returns 1.
     */
    private int parsePartHeaders(MailMessage mail, MimePart currentPart, String text) {
        String line = null;
        int pos = 0;
        int found = 0;

        boolean hasMultiLine = false;

        while (pos < text.length()) {
            found = text.indexOf("\r\n", pos);
            if (found < 0) {
                line = text.substring(pos, text.length());
                pos = text.length();
            } else {
                line = text.substring(pos, found);
                pos = found + 2;
            }
            if (line.startsWith(" ") ||
                line.startsWith("  ") ||
                line.startsWith("\t")) {
                hasMultiLine = true;
            } else {
                hasMultiLine = false;
            }
            if (hasMultiLine) {
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    line = line.substring(1, line.length());
                } else {
                    line = line.substring(2, line.length());
                }
                currentPart.setHeaderValue(line);
            } else {
                found = line.indexOf(":");
                if (found < 0) {
                    continue;
                }
                currentPart.setHeaderName(line.substring(0, found));
                currentPart.setHeaderValue(line.substring(found + 1,
                        line.length()));
            }

            if (currentPart.getHeaderName().equals("Content-Type")) {
                currentPart.setContentType(new StringBuffer(currentPart
                        .getContentType())
                                           .append(currentPart.getHeaderValue())
                                           .toString());
                if (currentPart.getContentType().indexOf("text") < 0) {
                    StringUtil.getParam(currentPart.getContentType(),
                                        "boundary");
                }
                StringUtil.getParam(currentPart.getContentType(), "name");
            }
            // The transfer encoding is taken from the whole line by StringUtil.headerValue, not
            // from the stored value.
            if (currentPart.getHeaderName().equals(contentEncodingHeader)) {
                currentPart.setEncoding(StringUtil.headerValue(line,
                        contentEncodingHeader));
            }
            if (currentPart.getHeaderName().equals("Content-Disposition")) {
                currentPart.setDisposition(new StringBuffer(currentPart.
                        getDisposition())
                                           .append(currentPart.getHeaderValue())
                                           .toString());
                // A disposition containing "attachment" marks both the part and the mail as having
                // attachments; the continue only moves on to the next line.
                if (currentPart.getDisposition().indexOf(
                        "attachment") >= 0) {
                    currentPart.setAttachment(true);
                    mail.setHasAttachments(true);
                    StringUtil.getParam(currentPart.getDisposition(),
                            "filename");
                    continue;
                } else {
                    currentPart.setAttachment(false);
                }
            }
        }
        return 1;
    }

    /**
     * Returns the line starting at pos including its CRLF, or the rest of the text when no CRLF
     * follows, and null once pos reaches the end. For "a\r\nb", pos 0 gives "a\r\n", pos 3 gives
     * "b" and pos 4 gives null. Keeping the CRLF lets callers advance pos by the line length and
     * recognise a blank line as exactly "\r\n".
     */
    private static String nextLine(int pos, String text) {
        if (pos >= text.length()) {
            return null;
        }
        int end = text.indexOf("\r\n", pos);
        if (end < 0) {
            end = text.length();
        } else {
            end += 2;
        }
        return text.substring(pos, end);
    }

    /**
     * Sets or extends the mail body from one text part, ignoring attachment parts. A
     * multipart/alternative part is split at its boundary and the first section whose headers say
     * text/plain is handled recursively; any other part is decoded by its transfer encoding and
     * converted by the charset in its content type. Always returns 1, so callers read the outcome
     * from the mail body.
     */
    private int parseTextBody(MailMessage mail, MimePart currentPart, String text) {
        String contentType = null;
        if (!currentPart.isAttachment()) {
            contentType = currentPart.getContentType();
            if (contentType != null) {
                contentType = contentType.toLowerCase();
            }
            if (contentType.indexOf("multipart/alternative")
                >= 0) {
                MimePart mp = null;
                String boundary = "";
                String subType = null;
                // Leading CRLFs are dropped so the text must start with the first delimiter line,
                // "--" plus the boundary.
                while (text.startsWith("\r\n")) {
                    text = text.substring(2, text.length());
                }
                if (text == null || text.length() <= 0 ||
                    !text.startsWith("--")) {
                    return 1;
                }
                mp = new MimePart();
                int bodyStart = text.indexOf("\r\n", 0);
                if (bodyStart < 0) {
                    return 1;
                }
                // The boundary is the first line without its leading dashes: "--b1\r\n" gives
                // "b1".
                boundary = text.substring(2, bodyStart);
                bodyStart += 2;
                mp.setBoundary(boundary);
                if (!mp.getBoundary().equals("")) {
                    mp.setPartType(1);
                } else {
                    mp.setPartType(4);
                }
                String separator = "--" + mp.getBoundary() + "\r\n";
                int bodyEnd;
                // Each section runs from the end of one "--b1\r\n" line to the start of the next,
                // so only sections followed by another such line are examined; a section keeps the
                // CRLF that precedes the delimiter.
                while ((bodyEnd = text.indexOf(separator, bodyStart)) >= 0) {
                    String partStr = text.substring(bodyStart, bodyEnd);
                    int partPos = 0;
                    String headerStr = "";
                    String partBody = "";
                    String line = nextLine(partPos, partStr);
                    // Header lines are gathered until the blank line, which partPos steps over,
                    // leaving partPos at the first body character.
                    while (line != null && line.length() > 0) {
                        if (line.equals("\r\n")) {
                            partPos += 2;
                            break;
                        }
                        headerStr = new StringBuffer(headerStr)
                                    .append(line)
                                    .toString();
                        partPos += line.length();
                        line = nextLine(partPos, partStr);
                    }
                    // The section's part is cleared before parsing because parsePartHeaders
                    // appends to content type and disposition.
                    mp.setHeaderName("");
                    mp.setHeaderValue("");
                    mp.setAttachment(false);
                    mp.setEncoding("");
                    mp.setContentType("");
                    mp.setDisposition("");
                    mp.setPartType(1);
                    parsePartHeaders(mail, mp, headerStr);
                    subType = mp.getContentType();
                    if (subType != null) {
                        subType = subType.toLowerCase();
                    }
                    if (!mp.isAttachment() &&
                        subType.indexOf("text/plain") >= 0) {
                        if (partPos < partStr.length()) {
                            partBody = partStr.substring(partPos,
                                    partStr.length());
                        }
                        parseTextBody(mail, mp, partBody);
                        return 1;
                    }
                    bodyStart = bodyEnd + separator.length();
                }
                return 1;
            } else {

                // A single part is decoded in one pass with doAll set, so no tail is held back.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                StringBuffer buf = new StringBuffer();
                buf.append(text);
                if (buf.length() > 0) {
                    decodeByEncoding(currentPart.getEncoding(), buf, os, true);
                }
                if (os.size() > 0) {
                    byte[] temp = os.toByteArray();
                    contentType = currentPart.getContentType();
                    if (contentType != null) {
                        contentType = contentType.toLowerCase();
                    }
                    // UTF-8 text goes through utf8ToUtf16Bytes and bytesToString and is appended
                    // to the body. GBK text, and by default any other charset, replaces the body
                    // with GbkCodec's result. When GbkCodec throws, report mails take the bytes in
                    // the platform charset, and other mails are decoded by MimeWordCodec and
                    // appended through a UTF-8 round trip.
                    if (contentType != null &&
                        contentType.indexOf("utf-8") >= 0) {
                        mail.setBody(new StringBuffer(mail.getBody()).append
                                     (bytesToString(utf8ToUtf16Bytes(temp, 0, temp.length)))
                                     .toString());
                    } else if (contentType != null &&
                               contentType.indexOf("gbk") >= 0) {
                        try {
                            GbkCodec gbkCodec = new GbkCodec();
                            mail.setBody(gbkCodec.decode(temp));
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            GbkCodec gbkCodec = new GbkCodec();
                            mail.setBody(gbkCodec.decode(temp));
                        } catch (Exception e) {
                            if (reportMail) {
                                mail.setBody(new String(temp));
                            } else {
                                try {
                                    MimeWordCodec mc = new MimeWordCodec();
                                    String decoded = mc.decode(temp);
                                    temp = toUtf8Bytes(decoded.toCharArray());
                                    mail.setBody(new StringBuffer(mail.getBody()).append(bytesToString(utf8ToUtf16Bytes(temp, 0, temp.length))).toString());
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }
                }
                // Single-part bodies (type 4) return here after their one decode.
                if (currentPart.getPartType() == 4) {
                    return 1;
                }
                os.reset();
                buf.delete(0, buf.length());
            }
        }
        return 1;
    }

    /**
     * 下载邮箱中的所有新邮件。建立连接或登录验证失败时返回错误码;否则，返回已经下载到本地的邮件的数目
     * 
     * @return int
     */
    public final int receiveAll() {
        // 开始新一轮邮件下载，一开始假设没有被取消
        cancelled = false;
        // Resets per-run state, connects and authenticates for receiving, asks for new UIDs with
        // "SACH xR", then fetches each UID in order. A failed connection or AUTH returns the
        // negative errorCode; after that the count of received mails is returned, even when the
        // UID query or a mail failed, so callers tell the cases apart by sign.
        errorCode = 0;
        receivedCount = 0;
        // Receiving labels text as "gb2312" again even if sendMails set "utf-8" earlier.
        charset = "gb2312";
        statusListener.showStatus("\u8fde\u63a5\u7f51\u7edc");
        // 建立网络连接
        if (openConnection() != 0) {
            // 建立网络连接失败，返回错误码
            return errorCode;
        }
        if (authenticate("R") != 0) {
            statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
            closeConnection();
            return errorCode;
        }
        int i = 0;
        String result = null;
        String[] uids = null;
        statusListener.showStatus("\u67e5\u8be2\u65b0\u90ae\u4ef6...");
        // 询问服务器所有新邮件的信息
        if (sendLine("SACH xR") == 0) {
            // 读取服务器返回的结果
            result = readLine();
            // A first line starting with "OK" means there is nothing new. Otherwise that line
            // lists UIDs separated by single spaces and must be followed by an "OK" line.
            if (result != null && !result.startsWith("OK")) {
                // 返回的UID以空格分隔
                String separator = " ";

                int searchPos = 0;
                // The UID count is the number of spaces plus one, so "12 15 20" gives 3 entries; a
                // trailing or doubled space gives an empty entry, which the fetch loop skips.
                int uidCount = 1;
                int found;
                while ((found = result.indexOf(separator, searchPos)) >= 0) {
                    searchPos = found + 1;
                    uidCount++;
                }
                int pos = 0;
                String[] list = new String[uidCount];
                for (int j = 0; j < uidCount; j++) {
                    found = result.indexOf(separator, pos);
                    if (found >= 0) {
                        list[j] = result.substring(pos, found);
                        pos = found + 1;
                    } else {
                        // The last entry ends at a CRLF if one is present, otherwise at the end of
                        // the line.
                        found = result.indexOf("\r\n", pos);
                        if (found >= 0) {
                            list[j] = result.substring(pos, found);
                        } else {
                            list[j] = result.substring(pos, result.length());
                        }
                    }
                }
                // Without the closing OK line errorCode becomes -2 and no UID is fetched.
                result = readLine();
                if (result == null) {
                    errorCode = -2;
                } else if (!result.startsWith("OK")) {
                    errorCode = -2;
                } else {
                    uids = list;
                }
            }
        }

        if (uids != null) {
            // The first mail that fails stops the run, and receivedCount counts only the mails
            // before it. The index shown in status messages starts at 0.
            for (i = 0; i < uids.length; i++) {
                // 判断下载是否取消
                if (cancelled) {
                    break;
                } else // 如果当前的邮件UID有效就下载邮件
                if (uids[i].length() != 0) {
                    statusListener.showStatus("\u5f00\u59cb\u63a5\u6536\u7b2c " + i + " \u5c01\u90ae\u4ef6!");
                    if (receiveMail(uids[i]) != 0) {
                        statusListener.showStatus("\u63a5\u6536\u7b2c " + i + " \u5c01\u90ae\u4ef6\u5931\u8d25");
                        break;
                    }
                    StringUtil.pause(50);
                    statusListener.showStatus("\u63a5\u6536\u4e00\u5c01\u90ae\u4ef6\u7ed3\u675f");
                    receivedCount++;
                }
            }
        }
        statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
        closeConnection();
        return receivedCount;
    }

    /**
     * Sends the delivery command and the header fields. The first line names the sender by length
     * only, for example "DELV N FROM {2} " for sender "u1"; after a pause one raw string follows
     * that starts with the sender text and carries each field as NAME {length} value. Returns
     * errorCode, so a failed raw send shows up as -3.
     */
    private int sendHeaders(MailMessage mail, String boundary) {
        int ret; // 操作结果码
        String sender = "";
        if (PEMidlet.userId != null && PEMidlet.userId.length() > 0) {
            sender = PEMidlet.userId;
        } else {
            sender = "DEFAULT_USER_ID";
        }
        String sendStr = "";
        // A mail with a nonzero delivery type and a UID is sent with "DELV F <uid>"; any other
        // mail with "DELV N".
        if (mail.getDeliveryType() != 0
            && mail.getUid() != null
            && mail.getUid().length() != 0) {
            sendStr = new StringBuffer("DELV F ").append(mail.getUid())
                .append(" FROM {")
                .append(sender.length())
                .append("} ")
                .toString();
        } else {
            sendStr = new StringBuffer("DELV N FROM {")
                .append(sender.length())
                .append("} ")
                .toString();
        }
        ret = sendLine(sendStr);
        if (ret != 0) {
            return errorCode;
        }
        StringUtil.pause(250);
        sendStr = new StringBuffer(sender).append(" ").toString();

        // 收件人,抄送人,密送人
        String tos = mail.getTo();
        String ccs = mail.getCc();
        String bccs = mail.getBcc();
        // 分割
        String[] toArray = StringUtil.splitList(tos);
        String[] ccArray = StringUtil.splitList(ccs);
        String[] bccArray = StringUtil.splitList(bccs);
        if (toArray != null && toArray.length > 0) {
            String str = "";
            // Entries from StringUtil.splitList are joined with commas, encoded when
            // StringUtil.needsEncoding says so, and sent with the length of the final string in
            // braces; the CC and BCC blocks below follow the same steps.
            for (int i = 0; i < toArray.length; i++) {
                if (str.length() > 0) {
                    str = new StringBuffer(str).append(",").toString();
                }
                str = new StringBuffer(str).append(toArray[i]).toString();
            }
            if (StringUtil.needsEncoding(str)) {
                str = StringUtil.encodeValue(str);
            }
            sendStr = new StringBuffer(sendStr)
                .append("TO {")
                .append(str.length())
                .append("} ")
                .append(str)
                .append(" ")
                .toString();
        }
        if (ccArray != null && ccArray.length > 0) {
            String str = "";
            for (int i = 0; i < ccArray.length; i++) {
                if (str.length() > 0) {
                    str = new StringBuffer(str).append(",").toString();
                }
                str = new StringBuffer(str).append(ccArray[i]).toString();
            }
            if (StringUtil.needsEncoding(str)) {
                str = StringUtil.encodeValue(str);
            }
            sendStr = new StringBuffer(sendStr)
                .append("CC {")
                .append(str.length())
                .append("} ")
                .append(str)
                .append(" ")
                .toString();
        }
        if (bccArray != null && bccArray.length > 0) {
            String str = "";
            for (int i = 0; i < bccArray.length; i++) {
                if (str.length() > 0) {
                    str = new StringBuffer(str).append(",").toString();
                }
                str = new StringBuffer(str).append(bccArray[i]).toString();
            }
            if (StringUtil.needsEncoding(str)) {
                str = StringUtil.encodeValue(str);
            }
            sendStr = new StringBuffer(sendStr)
                .append("BCC {")
                .append(str.length())
                .append("} ")
                .append(str)
                .append(" ")
                .toString();
        }

        if (mail.getSubject() != null && mail.getSubject().length() > 0) {
            String subject;
            if (mail.getSubject().length() == 0) {
                subject = "";
            } else {
                // The subject is sent as a UTF-8 base64 encoded word: "Hi" becomes
                // "=?utf-8?B?SGk=?=", 16 characters, sent as "SUBJECT {16} =?utf-8?B?SGk=?= ".
                subject = new StringBuffer("=?utf-8?B?")
                    .append(new String(Base64Codec.encode(toUtf8Bytes(mail.getSubject().toCharArray()))))
                    .append("?=")
                    .toString();
            }
            sendStr = new StringBuffer(sendStr)
                .append("SUBJECT {")
                .append(subject.length())
                .append("} ")
                .append(subject)
                .append(" ")
                .toString();
        } else {
            // An empty or missing subject is still announced, with length 0 and no value.
            sendStr = new StringBuffer(sendStr)
                .append("SUBJECT {")
                .append(0)
                .append("} ")
                .toString();
        }

        String contentType;
        // Both callers in this class pass a non-empty timestamp boundary, so the multipart/mixed
        // form is the one sent.
        if (boundary.length() == 0) {
            contentType = new StringBuffer("text/plain; charset=")
                .append(charset)
                .append(" ")
                .toString();
        } else {
            contentType = new StringBuffer("Multipart/Mixed; boundary=\"")
                .append(boundary)
                .append("\" ")
                .toString();
        }
        sendStr = new StringBuffer(sendStr)
            .append("CONTENT-TYPE {")
            .append(contentType.length())
            .append("} ")
            .append(contentType)
            .append(" ")
            .toString();

        // The body written by buildMessageBody is always base64, so this header value is fixed.
        String encoding = "base64"; // 强制加入Content-Transfer-Encoding邮件协议头
        sendStr = new StringBuffer(sendStr)
            .append(contentEncodingHeader)
            .append(" {")
            .append(encoding.length())
            .append("} ")
            .append(encoding)
            .append(" ")
            .toString();
        String mailer = "AIPushMail v1.0";
        sendStr = new StringBuffer(sendStr)
            .append("X-MAILER {")
            .append(mailer.length())
            .append("} ")
            .append(mailer)
            .append(" ")
            .toString();
        statusListener.showStatus("\u5f00\u59cb\u53d1\u9001\u90ae\u4ef6\u5934");
        // The header block ends with a space and no CRLF; the caller's MSG literal follows on the
        // same stream.
        sendRaw(sendStr);
        StringUtil.pause(250);
        return errorCode;
    }

    /**
     * Writes the complete MIME body for one outgoing mail into a temporary file named from the
     * account id and returns its path. The file holds the first delimiter with the text part's
     * headers, the body in base64, one part per selected attachment, and the closing delimiter.
     * Returns null when the file cannot be opened, when cancelled, or when anything throws; the
     * file is closed on every path. Any earlier file at the same path is removed first.
     */
    private String buildMessageBody(MailMessage mail, String boundary) {
        String path = new StringBuffer()
            .append(mail.getAccountId())
            .append("_temp001_")
            .append(".bdy")
            .toString();

        statusListener.showStatus("\u5f00\u59cb\u6253\u5305\u6570\u636e");
        FileStore fs = new FileStore();
        FileStore.remove(path); // 清除先前可能存在的邮件数据暂存文件
        // 初始化暂存文件
        boolean ret = fs.open(path, 3);
        if (!ret) {
            fs.close();
            return null;
        }
        fs.seek(0);

        try {
            // With boundary "B" and charset "utf-8" this writes "--B", then "Content-Type:
            // text/plain;charset=utf-8", the transfer-encoding header set to base64 and a blank
            // line, each ended by CRLF.
            String str = new StringBuffer("--").
                         append(boundary).
                         append("\r\n").
                         toString();
            // Content-Type 内容类型 Text
            str = new StringBuffer(str).append(
                    "Content-Type: text/plain;charset=").append(charset).append(
                    "\r\n").toString();
            //Content-Transfer-Encoding 编码使用协议声明
            str = new StringBuffer(str)
                .append(contentEncodingHeader)
                .append(": base64").append("\r\n").toString();
            str += "\r\n"; // 末尾加入空行
            fs.write(str.getBytes());
            statusListener.showStatus("\u5f00\u59cb\u6253\u5305\u90ae\u4ef6\u6570\u636e");

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (mail.getBody() != null && mail.getBody().length() > 0) {
                byte[] temp = toUtf8Bytes(mail.getBody().toCharArray());
                // 使用Base64 协议从指定的输入流编码数据
                DataInputStream dis = new DataInputStream(new
                    ByteArrayInputStream(temp));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int data = 0;
                // The body is encoded in 63-byte groups, each giving exactly 84 base64 characters
                // without padding because 63 is a multiple of 3, so the groups written one after
                // another form a single valid base64 run; only the last group may carry padding.
                while ((data = dis.read()) != -1) {
                    bos.write(data);
                    if (bos.size() == 63) {
                        fs.write((new String(Base64Codec.encode(bos.
                            toByteArray()))).
                                    getBytes()); // 写入暂存文件
                        bos.reset();
                    }
                }
                if (cancelled) {
                    fs.close();
                    return null;
                }
                if (bos.size() != 0) {
                    fs.write((new String(Base64Codec.encode(bos.
                            toByteArray()))).
                                    getBytes()); // 写入暂存文件
                    bos.reset();
                }
            } else {
                // An empty body is sent as three spaces, which encode to "ICAg".
                fs.write((new String(Base64Codec.encode("   ".getBytes()))).
                               getBytes()); // 写入暂存文件
            }
            if (cancelled) {
                fs.close();
                return null;
            }
            fs.write("\r\n".getBytes());
            Attachment[] attas = mail.getAttachments();
            if (attas != null && attas.length > 0) {
                for (int i = 0; i < attas.length; i++) {
                    if (cancelled) {
                        break;
                    }
                    statusListener.showStatus("\u6b63\u5728\u6253\u5305\u7b2c" + (i + 1) + "\u4e2a\u9644\u4ef6\u6570\u636e");
                    Attachment att = attas[i];
                    // Attachments with status code 0 or 6 are left out; code 0 is what receiveMail
                    // stores for attachments that were only listed. For delivery types 2, 4 and 6,
                    // attachments with status code 2 are left out as well.
                    if (att.getStatusCode() == 0 || att.getStatusCode() == 6) {
                        continue;
                    }
                    if ((mail.getDeliveryType() == 6 ||
                         mail.getDeliveryType() == 2 ||
                         mail.getDeliveryType() == 4) &&
                        att.getStatusCode() == 2) {
                        continue;
                    }
                    // mapType's result decides the part headers after a leading "-" is dropped:
                    // jpg, jpeg, gif and bmp get an image Content-Type with an encoded name, and
                    // non-image types a text/plain one.
                    ContentTypeMapper mapper = new ContentTypeMapper();
                    String type = mapper.mapType(att.getFileType());
                    if (type.startsWith("-")) {
                        type = type.substring(1);
                    }
                    boolean isImage = false; // 是否为图片格式
                    if (type.equals("png")) {
                        isImage = true;
                    }
                    if (StringUtil.equalsIgnoreCase(type, "jpg") ||
                        StringUtil.equalsIgnoreCase(type, "gif") ||
                        StringUtil.equalsIgnoreCase(type, "bmp") ||
                        StringUtil.equalsIgnoreCase(type, "jpeg")) {
                        isImage = true;
                    }

                    if (cancelled == true) {
                        break;
                    }
                    //写入Mime附件分割块
                    fs.write("\r\n".getBytes());
                    str = new StringBuffer("--")
                          .append(boundary)
                          .append("\r\n").toString();
                    fs.write(str.getBytes());
                    if (!isImage) {
                        //ContentType
                        fs.write(new StringBuffer(
                                "Content-Type: text/plain;charset=\"")
                                       .append(charset).append("\"").append("\r\n")
                                       .toString().getBytes());
                    } else {
                        String typeHeader = null;
                        if (StringUtil.equalsIgnoreCase(type, "jpg") ||
                            StringUtil.equalsIgnoreCase(type, "jpeg")) {
                            typeHeader = "Content-Type: image/jpeg;";
                        } else {
                            if (StringUtil.equalsIgnoreCase(type, "gif")) {
                                typeHeader = "Content-Type: image/gif;";
                            } else if (StringUtil.equalsIgnoreCase(type, "bmp")) {
                                typeHeader = "Content-Type: image/bmp;";
                            }
                        }
                        if (typeHeader != null && typeHeader.length() > 0) {
                            fs.write(new StringBuffer()
                                    .append(typeHeader)
                                    .append("name=\"=?").append(charset)
                                    .append("?B?")
                                    .append(new String(Base64Codec.encode(toUtf8Bytes(att.getFileName()
                                    .toCharArray()))))
                                    .append("?=\"").append("\r\n")
                                    .toString().getBytes());
                        }
                    }
                    if (cancelled == true) {
                        break;
                    }
                    //内容解析使用协议
                    fs.write(new StringBuffer().append(
                            contentEncodingHeader).append(
                                    ": base64").append("\r\n").toString().getBytes());
                    //文件名称定义
                    fs.write("Content-Disposition: attachment;\r\n".getBytes());
                    // The file name is written as an encoded word labelled with the current
                    // charset but always built from UTF-8 bytes; sendMails sets the charset to
                    // "utf-8", so label and bytes agree there.
                    str = new StringBuffer(" filename=\"=?").append(charset).
                            append("?B?")
                            .append(new String(Base64Codec.encode(toUtf8Bytes(att.getFileName()
                            .toCharArray())))).append(
                                    "?=\"").append("\r\n").toString();
                    fs.write(str.getBytes());

                    fs.write("\r\n".getBytes());
                    if (cancelled == true) {
                        break;
                    }
                    //开始写入附件内容
                    os.reset();
                    // Local file path of the attachment: base path, "M", mail index, "/", file id,
                    // ".", file type, plus "." and the status without a leading "-" when the
                    // status names a converted form. With base path "d/", mail index 3, file id
                    // "2", type "doc" and status "-pdf", this is "d/M3/2.doc.pdf".
                    String attachPath = new StringBuffer(att.getBasePath())
                           .append("M")
                           .append(mail.getMailIndex())
                           .append("/")
                           .append(att.getFileId())
                           .append(".")
                           .append(att.getFileType())
                           .toString();
                    if (att.getStatus() != null &&
                        !att.getStatus().equals("") &&
                        !att.getStatus().equals("original") &&
                        !att.getStatus().equals("notconvert") &&
                        !att.getStatus().equals("unsurport")) {
                        attachPath = new StringBuffer(attachPath).append(".").
                                append(att.getStatus().startsWith("-") ?
                                att.getStatus().substring(1, att.getStatus().length()) :
                                att.getStatus()).toString();
                    }
                    FileStore attachFs = new FileStore();
                    boolean opened = attachFs.open(attachPath, 1);
                    if (opened && !cancelled) {
                        ByteArrayOutputStream tempBuf =
                                new ByteArrayOutputStream();
                        // The attachment is read in 10240-byte chunks and written as base64 lines
                        // of 63 bytes each (84 characters plus CRLF); the last line takes what is
                        // left, carried bytes included. A chunk shorter than 10240 bytes is taken
                        // as the last.
                        byte[] chunk = attachFs.readChunk(0, 10240);
                        if (chunk != null && chunk.length > 0 && !cancelled) {
                            // A chunk shorter than 10240 bytes is the last; an exactly 10240-byte
                            // file is known to be complete only once the next read returns an
                            // empty chunk.
                            boolean isLast = 10240 != chunk.length;
                            byte[] carried = null;
                            int readTotal = chunk.length;
                            int readIndex = 0;
                            // 每63字节编码为一行Base64数据
                            while (!cancelled) {
                                // Bytes left in the chunk, net of any carried bytes. With 34
                                // carried bytes and a new full chunk, remain is 10206, so the next
                                // line takes the 34 carried bytes and 29 new ones to make 63.
                                int remain = chunk.length - readIndex -
                                             (carried != null ? carried.length : 0);
                                if (remain >= 63) {
                                    int copysize = 63;
                                    if (carried != null) {
                                        tempBuf.write(carried);
                                        copysize -= carried.length;
                                        carried = null;
                                    }
                                    tempBuf.write(chunk,
                                                 readIndex,
                                                 copysize);
                                    readIndex += copysize;
                                    str = new String(
                                            Base64Codec.encode(tempBuf.
                                            toByteArray()));
                                    fs.write((new StringBuffer(str)
                                            .append("\r\n"))
                                            .toString().getBytes());
                                    tempBuf.reset();
                                } else if (isLast) {
                                    // On the last chunk everything left, carried bytes first, goes
                                    // into one final line, which may hold more than 63 bytes: 34
                                    // carried bytes and a 60-byte last chunk make one line of 94
                                    // bytes.
                                    int copysize = chunk.length -
                                                   readIndex;
                                    if (carried != null) {
                                        tempBuf.write(carried);
                                    }
                                    tempBuf.write(chunk,
                                                  readIndex,
                                                  copysize);
                                    str = new String(
                                            Base64Codec.encode(tempBuf.
                                            toByteArray()));
                                    fs.write((new StringBuffer(str)
                                            .append("\r\n"))
                                            .toString().getBytes());
                                    tempBuf.reset();
                                    break;
                                } else {
                                    // A chunk that is not the last but has fewer than 63 bytes
                                    // left keeps those bytes as carried and reads the next chunk
                                    // from offset readTotal, the number of bytes read so far.
                                    carried = null;
                                    if (chunk.length - readIndex < 63) {
                                        carried = new byte[
                                                chunk.length - readIndex];
                                        System.arraycopy(chunk,
                                                readIndex,
                                                carried,
                                                0,
                                                chunk.length -
                                                readIndex);
                                    }
                                    chunk = attachFs.readChunk(readTotal,
                                            10240);
                                    isLast = 10240 != chunk.length;
                                    readTotal += chunk.length;
                                    readIndex = 0;
                                    // An empty last chunk still ends with the carried bytes.
                                    if (isLast && (chunk == null ||
                                            chunk.length == 0) && (carried == null || carried.length == 0)) {
                                        break;
                                    }
                                }
                            }
                        }
                        attachFs.reset();
                    }
                    attachFs.close();
                }
            }

            //写入最后的邮件内容Boundary
            str = "";
            // The closing delimiter, "--B--" for boundary "B", ends the multipart body.
            str += new StringBuffer("--")
                   .append(boundary)
                   .append("--")
                   .append("\r\n").toString();
            fs.write(str.getBytes());
        } catch (Exception e) {
            path = null;
        }
        fs.close();
        return path;
    }

    /**
     * Sends the body file as one literal: "MSG {size} " followed by the file in 5120-byte slices,
     * then reads the OK reply. Returns -13 when the file cannot be opened, otherwise errorCode.
     * For a 12000-byte file the slices end at 5120, 10240 and 12000, and the status shows 5, 10
     * and 11 K.
     */
    private int sendMessageBody(String path) {
        statusListener.showStatus("\u5f00\u59cb\u53d1\u9001\u90ae\u4ef6\u6b63\u6587");
        FileStore fs = new FileStore();
        boolean opened = fs.open(path, 1);
        if (!opened) {
            fs.close();
            return -13;
        }
        long size = fs.size();
        int ret = sendRaw(new StringBuffer("MSG {").append(size).append("} ").
                      toString());
        if (ret != 0) {
            fs.close();
            return errorCode;
        }
        StringUtil.pause(250);
        long seekStart = 0;
        long seekEnd = 0;
        while (seekStart < size) {
            if (seekStart + 5120 < size) {
                seekEnd = seekStart + 5120;
            } else {
                seekEnd = size;
            }
            // 从暂存文件中读取邮件数据
            byte[] buf = fs.read((int) seekStart, (int) seekEnd -
                                 (int) seekStart);
            seekStart = seekEnd;

            // The file holds only ASCII header text and base64, so turning a slice into a String
            // and back keeps the byte count announced in the MSG line.
            ret = sendRaw(new String(buf));
            if (ret != 0) {
                fs.close();
                return errorCode;
            }
            // Until 1024 bytes have been sent the status shows a general progress message instead
            // of a K count.
            if (seekStart / 1024 == 0) {
                statusListener.showStatus("\u6b63\u5728\u53d1\u9001\u6570\u636e...");
            } else {
                statusListener.showStatus("\u6210\u529f\u53d1\u9001 " + (seekStart / 1024) + " K\u6570\u636e");
            }
            StringUtil.pause(250);

        }
        fs.close();
        StringUtil.pause(250);
        checkOk();
        return errorCode;
    }

    /**
     * Stores the sent mail's folder with type 3 (sent), named with the current time in seconds.
     * It replaces the entry of PEMidlet.records that has the mail's own index.
     * Returns 0 when saved, or -102 when no record has that index or saving fails. sendMails does
     * not check the result.
     */
    private static int storeRecord(MailMessage mailMessage) {
        MailFolder mailFolder = mailMessage.getFolder();
        mailFolder.setFolderType(3);
        mailFolder.setName(String.valueOf(StringUtil.toSeconds(StringUtil.now())));

        boolean ret = false;
        int index = -1;
        // Only the first record with the folder's index is replaced, and then the whole shared
        // records array is saved for the account.
        for (int i = 0; i < PEMidlet.records.length; i++) {
            if (PEMidlet.records[i].getIndex() == mailFolder.getIndex()) {
                PEMidlet.records[i] = null;
                PEMidlet.records[i] = mailFolder;
                index = i;
                break;
            }
        }

        if (index >= 0) {
            Controller ctr = new Controller();
            ret = ctr.saveFolders(PEMidlet.account.getUser(), PEMidlet.records);
            if (ret) {
                return 0;
            }
        }

        return -102;
    }

    /**
     * @param mails MailMessage[]已经被设置为已选中状态的邮件的数组
     * @return int 返回已经成功发送出去了的邮件条数
     */
    public final int sendMails(MailMessage[] mails) {
        // Sends each mail on its own connection. Each iteration clears errorCode, so one mail's
        // failure does not carry into the next; a mail counts as sent only when it finishes with
        // errorCode 0 and the run was not cancelled. Cancelling ends the loop without a status
        // message for the current mail.
        cancelled = false;
        sentCount = 0;
        // Outgoing headers and encoded names are labelled "utf-8", matching the UTF-8 bytes built
        // for them.
        charset = "utf-8";
        errorCode = 0;
        for (int i = 0; i < mails.length; i++) {
            if (cancelled) {
                break;
            }
            statusListener.showStatus("\u5f00\u59cb\u53d1\u9001\u7b2c " + (i + 1) + " \u5c01\u90ae\u4ef6!");
            errorCode = 0;
            MailMessage mail = mails[i];

            // The server gets the UID in the DELV F line and an empty message literal, "MSG {0} "
            // ended by CRLF, so no body file is built on this path.
            if (mail.getDeliveryType() != 0 &&
                mail.getUid() != null && mail.getUid().length() != 0) {
                // 转发：只发送邮件头，正文为空
                statusListener.showStatus("\u8fde\u63a5\u7f51\u7edc");
                // 建立网络连接
                if (openConnection() == 0) {
                    // AUTH "S" authenticates for sending; when it passes, the headers get a fresh
                    // timestamp boundary even though no body follows, so they announce
                    // multipart/mixed.
                    if (authenticate("S") != 0) {
                        statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
                    } else if (sendHeaders(mail, new StringBuffer().append(System.currentTimeMillis())
                            .append("@example-pushmail-java-client").toString()) == 0
                            && !cancelled && sendRaw("MSG {0} \r\n") == 0) {
                        StringUtil.pause(250);
                        //读取服务器返回结果
                        if (checkOk() == 0) {
                            storeRecord(mail);
                        }
                    }
                    // 关闭网络连接，只应当在这里关闭一次
                    closeConnection();
                }
            } else {
                String boundary = new StringBuffer().
                                  append(System.currentTimeMillis())
                                          .append("@example-pushmail-java-client").
                                          toString();
                // The body file is built before connecting, so a build failure or cancel never
                // opens a connection. A build failure counts as a failed mail (-13).
                String messageBodyPath = buildMessageBody(mail, boundary);
                if (messageBodyPath == null) {
                    errorCode = -13;
                }
                if (messageBodyPath != null && !cancelled) {
                    statusListener.showStatus("\u8fde\u63a5\u7f51\u7edc");
                    // 建立网络连接
                    if (openConnection() == 0) {
                        if (!cancelled) {
                            // Each step is skipped once cancel is seen, and the connection is
                            // closed whether or not authentication and sending succeeded.
                            if (authenticate("S") != 0) {
                                statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
                            } else if (!cancelled && sendHeaders(mail, boundary) == 0
                                    && !cancelled && sendMessageBody(messageBodyPath) == 0) {
                                storeRecord(mail);
                            }
                        }
                        closeConnection();
                    }
                }
            }
            // Status and counting happen only for mails not cancelled; errorCode 0 here means
            // every step for this mail succeeded.
            if (!cancelled) {
                if (errorCode == 0) {
                    // 发送成功
                    statusListener.showStatus("\u6210\u529f\u53d1\u9001\u7b2c " + (i + 1) + " \u5c01\u90ae\u4ef6");
                    sentCount++;
                } else {
                    statusListener.showStatus("\u53d1\u9001\u7b2c " + (i + 1) + " \u5c01\u90ae\u4ef6\u5931\u8d25");
                }
            }
        }
        return sentCount;
    }

    /**
     * 把一串Base64编码数据解码至输出流
     * 
     * @param buf          包含编码数据的StringBuffer
     * @param os          输出流
     * @param doAll       是否应当解码buf中的所有数据
     * @return            0，成功;否则，操作码错误
     */
    private static int decodeToStream(StringBuffer buf, ByteArrayOutputStream os, boolean doAll) {
        // Without doAll, Base64Codec.decodeKeyed returns the decoded bytes under "data" and the
        // text it could not yet decode under "str"; buf is replaced by that remainder so the next
        // call continues from it. With doAll the whole buffer is decoded and buf is left as it
        // was.
        byte[] dec;
        if (!doAll) {
            Hashtable result = Base64Codec.decodeKeyed(buf.toString());
            buf.delete(0, buf.length());
            buf.append(result.get("str"));
            dec = (byte[]) result.get("data");
        } else {
            dec = Base64Codec.decode(buf.toString());
        }

        try {
            os.write(dec, 0, dec.length);
        } catch (Exception e) {
            // -28 reports a failed write into os.
            return -28;
        }
        return 0;
    }

    /**
     * Picks the decoder by a case-insensitive substring match on "base64" or "quoted-printable".
     * Anything else, including null or empty, copies the text as bytes. Each path takes what it
     * wrote out of buf; without doAll, base64 keeps its undecoded tail and quoted-printable an
     * escape cut at the end. Returns 0 except for a base64 write failure.
     */
    private int decodeByEncoding(String encoding, StringBuffer buf, ByteArrayOutputStream os, boolean doAll) {
        String enc = null;
        if (encoding != null && encoding.length() > 0) {
            enc = encoding.toLowerCase();
        }
        if (enc != null && enc.indexOf("base64") >= 0) {
            return decodeToStream(buf, os, doAll);
        } else if (enc != null && enc.indexOf("quoted-printable") >= 0) {
            String text = buf.toString();
            int end = text.length();
            // Without doAll, an "=" in the last two characters may start an escape cut by the
            // slice boundary, so decoding stops before it and it stays in buf: text ending "ab=4"
            // is decoded up to "ab" and "=4" waits for the next round.
            int eq = text.indexOf('=', end - 2);
            if (!doAll && end > 2 && eq >= 0) {
                end = eq;
            }
            byte[] dec = StringUtil.decodeQuotedPrintable(text.substring(0, end));
            os.write(dec, 0, dec.length);
            buf.delete(0, end);
            return 0;
        } else {
            // Any other encoding is copied as platform-default bytes.
            byte[] raw = buf.toString().getBytes();
            os.write(raw, 0, raw.length);
            buf.delete(0, buf.length());
            return 0;
        }
    }

    /**
     * Downloads one attachment body and records it as available. It first fetches the part header
     * (xHM) to learn the transfer encoding, then the body (xB) decoded through readPartToStream,
     * writes the file, and replaces the matching entry in the mail's attachment index. Returns 0,
     * -33 when storage is not ready and the status does not start with "+", -28 when a file cannot
     * be written or anything throws, or the protocol error code.
     */
    private int saveAttachmentBody(MailMessage mail, Attachment attach) {
        FileStore fs = null;
        try {
            String state = attach.getStatus();
            // The local state value treats "unsurport" like "notconvert"; the attachment's own
            // status is not changed.
            if (state.equals("unsurport")) {
                state = "notconvert";
            }
            if (!state.startsWith("+") && !FileStore.isStorageReady()) {
                return -33;
            }
            //尝试获取Attachment的EncodingType
            String text = "FECH "
                          + mail.getUid()
                          + " xHM["
                          + attach.getFileId()
                          + "]";
            // The encoding defaults to base64 when the header has no transfer-encoding line, and
            // becomes null, which means a raw copy, when the header cannot be fetched or read
            // completely.
            String encoding = "base64";
            if (sendLine(text) != 0) {
                encoding = null;
            } else {
                int ok = readLiteralSize();
                if (ok >= 0) {
                    String line = null;
                    boolean complete = true;
                    // The header literal is read line by line up to ")" rather than by its size; a
                    // blank or failed line leaves the reply incomplete, so its OK line is not
                    // read.
                    while (true) {
                        line = readLine();
                        if (line == null || line.length() == 0 || line.equals("\r\n")) {
                            encoding = null;
                            complete = false;
                            break;
                        } else if (line.equals(")")) {
                            break;
                        }
                        String name = new StringBuffer(
                                contentEncodingHeader).append(":").toString();
                        // For "Content-Transfer-Encoding: base64" the value after the colon has
                        // its leading spaces removed, giving "base64".
                        if (line.startsWith(name)) {
                            encoding = line.substring(name.length(), line.length());
                            encoding.trim();
                            while (encoding.startsWith(" ")) {
                                encoding = encoding.substring(1, encoding.length());
                            }
                        }
                    }
                    if (complete) {
                        ok = checkOk();
                        if (ok != 0) {
                            encoding = null;
                        }
                    }
                } else {
                    checkOk();
                    encoding = null;
                }
            }
            if (cancelled) {
                return errorCode;
            }
            int ret = 0;
            statusListener.showStatus("\u63a5\u6536\u9644\u4ef6\u6570\u636e");
            // The body is fetched with the attachment title, which receiveMail set to the mail's
            // UID.
            ret = sendLine(new StringBuffer("FECH ")
                           .append(attach.getTitle())
                           .append(" xB[").append(attach.getFileId()).append("]")
                           .toString());
            if (ret != 0) {
                return errorCode;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            this.errorCode = readPartToStream(encoding, os);
            if (errorCode != 0) {
                return errorCode;
            }

            StringUtil.reset();
            attach.setBasePath(MailResources.dataDir);
            // Saved at the path buildMessageBody reads for a status that needs no suffix: base
            // path, "M", mail index, "/", file id, ".", file type.
            String path = new StringBuffer(attach.getBasePath())
                   .append("M")
                   .append(mail.getMailIndex())
                   .append("/")
                   .append(attach.getFileId())
                   .append(".")
                   .append(attach.getFileType())
                   .toString();
            fs = new FileStore();
            boolean ok = fs.open(path, 3);
            if (!ok) {
                fs.close();
                return -28;
            } else {
                if (os.size() > 0) {
                    byte[] value = os.toByteArray();
                    boolean convertToUtf8 = false;
                    // Only "txt" files longer than two bytes are converted. Text starting with a
                    // UTF-16 mark (FF FE or FE FF) or the UTF-8 mark (EF BB BF) is kept as it is;
                    // any other text is decoded by MimeWordCodec and written as UTF-8 after a
                    // UTF-8 mark.
                    if (value.length > 2) {
                        if (attach.getFileType() != null &&
                            StringUtil.sameName(attach.getFileType(), "txt")) {
                            // 已带有UTF-16或UTF-8字节序标记的文本不需要转换
                            if ((value[0] == (byte) 0xFF && value[1] == (byte) 0xFE) ||
                                (value[0] == (byte) 0xFE && value[1] == (byte) 0xFF)) {
                                convertToUtf8 = false;
                            } else if (StringUtil.unsigned(value[0]) == 0xEF &&
                                       StringUtil.unsigned(value[1]) == 0xBB &&
                                       StringUtil.unsigned(value[2]) == 0xBF) {
                                convertToUtf8 = false;
                            } else {
                                convertToUtf8 = true;
                            }
                        }
                    }
                    if (convertToUtf8) {
                        fs.seek(0);
                        byte[] head = new byte[3];
                        head[0] = (byte) 0xEF;
                        head[1] = (byte) 0xBB;
                        head[2] = (byte) 0xBF;
                        fs.write(head);
                        MimeWordCodec mc = new MimeWordCodec();
                        String decoded = mc.decode(value);
                        fs.write(toUtf8Bytes(decoded.toCharArray()));
                    } else {
                        // Even-length data starting FE FF has each byte pair swapped, so
                        // big-endian UTF-16 is stored little-endian: FE FF 00 41 becomes FF FE 41
                        // 00.
                        if (value.length % 2 == 0 && value[0] == (byte) 0xFE &&
                            value[1] == (byte) 0xFF) {
                            //统一UTF16字节数组
                            for (int i = 0; i < value.length / 2; i++) {
                                byte temp = value[i << 1];
                                value[i << 1] = value[(i << 1) + 1];
                                value[(i << 1) + 1] = temp;
                            }
                        }
                        fs.writeAll(value);
                    }
                }
                fs.close();
                // Status code 2 is the value buildMessageBody checks for delivery types 2, 4 and
                // 6; if the index cannot be opened it goes back to 0.
                attach.setStatusCode((byte) 2);
                attach.markUnavailable(false);
                // The same FileStore is reopened on the attachment index, "<account>M<mail
                // index>/att.idx", the file receiveMail wrote.
                ok = fs.open(new StringBuffer(mail.getAccountId())
                             .append("M")
                             .append(mail.getMailIndex())
                             .append("/att.idx").toString(),
                             3);
                if (!ok) {
                    attach.setStatusCode((byte) 0);
                    attach.markUnavailable(false);
                    fs.close();
                    return -28;

                } else {
                    // The whole index is read, the entry with the same file id is replaced by this
                    // attachment, and the whole index is written back; without a match it is
                    // written back unchanged. The cached header-status entry for the account is
                    // deleted afterwards.
                    byte[] value = fs.readAll();
                    Attachment[] attas = AttachmentCodec.decodeAttachments(value);
                    if (attas == null || attas.length <= 0) {
                        fs.close();
                        return -28;
                    } else {
                        for (int i = 0; i < attas.length; i++) {
                            if (attas[i].getFileId().equals(attach.getFileId())) {
                                attas[i] = attach;
                                break;
                            }
                        }
                        value = AttachmentCodec.encodeAttachments(attas);
                        fs.writeAll(value);
                        fs.close();
                        Controller.deleteCache(new StringBuffer(
                                "headersStatusTemp")
                                        .append(
                                                PEMidlet.account
                                                .getUser()).toString());
                        return 0;
                    }
                }
            }
        } catch (Exception ex) {
            if (fs != null) {
                fs.close();
            }
            return -28;
        }
    }

    /**
     * 从服务器接收附件内容并保存到本地
     * 
     * @param mail 附件所属的邮件
     * @param attach 要接收的附件
     * @return 0 if the attachment body was successfully fetched and saved;
     * otherwise, the error code
     */
    public final int fetchAttachment(MailMessage mail, Attachment attach) {
        // Resets per-run state, connects and authenticates for receiving, downloads the attachment
        // unless cancelled in between, and always closes the connection it opened.
        errorCode = 0;
        cancelled = false;
        charset = "gb2312";
        statusListener.showStatus("\u8fde\u63a5\u7f51\u7edc");
        // 建立网络连接
        if (openConnection() != 0) {
            // 建立网络连接失败，返回错误码
            return errorCode;
        }
        if (authenticate("R") != 0) {
            statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
            closeConnection();
            return errorCode;
        }
        if (!cancelled) {
            errorCode = saveAttachmentBody(mail, attach);
        }
        statusListener.showStatus("\u65ad\u5f00\u7f51\u7edc");
        closeConnection();
        return errorCode;
    }

    /**
     * 取消网络数据传输
     */
    public final void cancel() {
        // 取消网络数据的传送
        cancelled = true;
    }

    /**
     * Works like parseTextBody for HTML: a multipart/alternative part is searched for its first
     * text/html section, and a single part is decoded by transfer encoding. The decoded text is
     * passed through AddressCodec's decode before conversion. UTF-8 text is appended to the body
     * and GBK text replaces it; other charsets go through MimeWordCodec and are appended, and if
     * that throws, GbkCodec's result replaces the body. Always returns 1.
     */
    private int parseHtmlBody(MailMessage mail,
                             MimePart currentPart,
                             String text) {
        String contentType = null;
        if (!currentPart.isAttachment()) {
            contentType = currentPart.getContentType();
            if (contentType != null) {
                contentType = contentType.toLowerCase();
            }
            if (contentType.indexOf("multipart/alternative")
                >= 0) {
                MimePart mp = null;
                String boundary = "";
                String subType = null;
                while (text.startsWith("\r\n")) {
                    text = text.substring(2, text.length());
                }
                if (text == null || text.length() <= 0 ||
                    !text.startsWith("--")) {
                    return 1;
                }
                mp = new MimePart();
                int bodyStart = text.indexOf("\r\n", 0);
                if (bodyStart < 0) {
                    return 1;
                }
                boundary = text.substring(2, bodyStart);
                bodyStart += 2;
                mp.setBoundary(boundary);
                if (!mp.getBoundary().equals("")) {
                    mp.setPartType(1);
                } else {
                    mp.setPartType(4);
                }
                String separator = "--" + mp.getBoundary() + "\r\n";
                int bodyEnd;
                while ((bodyEnd = text.indexOf(separator, bodyStart)) >= 0) {
                    String partStr = text.substring(bodyStart, bodyEnd);
                    int partPos = 0;
                    String headerStr = "";
                    String partBody = "";
                    String line = nextLine(partPos, partStr);
                    while (line != null && line.length() > 0) {
                        if (line.equals("\r\n")) {
                            partPos += 2;
                            break;
                        }
                        headerStr = new StringBuffer(headerStr)
                                    .append(line)
                                    .toString();
                        partPos += line.length();
                        line = nextLine(partPos, partStr);
                    }
                    mp.setHeaderName("");
                    mp.setHeaderValue("");
                    mp.setAttachment(false);
                    mp.setEncoding("");
                    mp.setContentType("");
                    mp.setDisposition("");
                    mp.setPartType(1);
                    parsePartHeaders(mail, mp, headerStr);
                    subType = mp.getContentType();
                    if (subType != null) {
                        subType = subType.toLowerCase();
                    }
                    if (!mp.isAttachment() &&
                        subType.indexOf("text/html") >= 0) {
                        if (partPos < partStr.length()) {
                            partBody = partStr.substring(partPos,
                                    partStr.length());
                        }
                        parseHtmlBody(mail, mp, partBody);
                        return 1;
                    }
                    bodyStart = bodyEnd + separator.length();
                }
                return 1;
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                StringBuffer buf = new StringBuffer();
                buf.append(text);
                if (buf.length() > 0) {
                    decodeByEncoding(currentPart.getEncoding(), buf, os, true);
                }

                if (os.size() > 0) {
                    byte[] temp = os.toByteArray();
                    contentType = currentPart.getContentType();
                    if (contentType != null) {
                        contentType = contentType.toLowerCase();
                    }
                    if (contentType != null &&
                        contentType.indexOf("utf-8") >= 0) {
                        AddressCodec ac = new AddressCodec(new String(temp));
                        byte[] utf8 = ac.decode().getBytes();
                        mail.setBody(new StringBuffer(mail.getBody()).append(bytesToString(utf8ToUtf16Bytes(utf8, 0, utf8.length))).toString());
                    } else if (contentType != null &&
                               contentType.indexOf("gbk") >= 0) {
                        try {
                            AddressCodec ac = new AddressCodec(new String(temp));
                            String str = ac.decode();
                            GbkCodec gbkCodec = new GbkCodec();
                            mail.setBody(gbkCodec.decode(str.getBytes()));
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            AddressCodec ac = new AddressCodec(new String(temp));
                            String str = ac.decode();
                            MimeWordCodec mc = new MimeWordCodec();
                            String decoded = mc.decode(str.getBytes());
                            byte[] utf8 = toUtf8Bytes(decoded.toCharArray());
                            mail.setBody(new StringBuffer(mail.getBody()).append(bytesToString(utf8ToUtf16Bytes(utf8, 0, utf8.length))).toString());
                        } catch (Exception e) {
                            try {
                                AddressCodec ac = new AddressCodec(new String(temp));
                                String str = ac.decode();
                                GbkCodec gbkCodec = new GbkCodec();
                                mail.setBody(gbkCodec.decode(str.getBytes()));
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
                os.reset();
                buf.delete(0, buf.length());
            }
        }
        return 1;
    }

    private MailClient() {
    }

    /**
     * 将unicode编码的字符转换成UTF-8字节
     * @return byte[]
     */
    public static byte[] toUtf8Bytes(char[] chars) {
        // Encodes each char on its own as one to three UTF-8 bytes: "A" gives 41, U+00E9 gives C3
        // A9 and U+4E2D gives E4 B8 AD. A surrogate pair is written as two separate three-byte
        // sequences, since each half is below 0x10000.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] temp = new byte[4];
        int len = 0;
        try {
            for (int i = 0; i < chars.length; i++) {
                len = 0;
                if (chars[i] < 0x80) {
                    len++;
                    temp[0] = (byte) chars[i];
                } else if (chars[i] < 0x800) {
                    len++;
                    temp[0] = (byte) (chars[i] >> 6 | 0xc0);
                    len++;
                    temp[1] = (byte) (chars[i] & 0x3f | 0x80);
                } else if (chars[i] < 0x10000) {
                    len++;
                    temp[0] = (byte) (chars[i] >> 12 | 0xe0);
                    len++;
                    temp[1] = (byte) (chars[i] >> 6 & 0x3f | 0x80);
                    len++;
                    temp[2] = (byte) (chars[i] & 0x3f | 0x80);
                } else {
                    len++;
                    temp[0] = (byte) (chars[i] >> 18 | 0xf0);
                    len++;
                    temp[1] = (byte) (chars[i] >> 12 & 0x3f | 0x80);
                    len++;
                    temp[2] = (byte) (chars[i] >> 6 & 0x3f | 0x80);
                    len++;
                    temp[3] = (byte) (chars[i] & 0x3f | 0x80);
                }
                os.write(temp, 0, len);
            }
        } catch (Throwable e) {
            System.gc();
            return os.toByteArray();
        }
        System.gc();
        return os.toByteArray();
    }

    /**
     * 将unicode编码的字符转换成标准UTF-16字节
     * @return byte[]
     */
    public static byte[] toUtf16Bytes(char[] chars) {
        // Writes each char as two bytes, low byte first, without a byte-order mark: "A" gives 41
        // 00.
        byte[] buffer = new byte[chars.length << 1];
        try {
            for (int i = 0; i < chars.length; i++) {
                buffer[(i << 1)] = (byte) (chars[i]);
                buffer[(i << 1) + 1] = (byte) (chars[i] >> 8);
            }
        } catch (Exception e) {
        } finally {
            System.gc();
        }
        return buffer;
    }

    /**
     * UTF-8 byte[]解码，从数组开头解码
     * @param buffer byte[] 数据
     * @param start int 未使用
     * @param end int 解码的字节数
     * @return String
     */
    public static String decodeUtf8Bytes(byte[] buffer, int start, int end) {
        // Decodes from index 0 up to the smaller of end and the array length; start is not read.
        // Each sequence becomes one char, so C3 A9 gives U+00E9 and E4 B8 AD gives U+4E2D. A
        // sequence cut off by the end stops decoding. CR and NUL chars are left out of the result.
        if (end <= 0) {
            return "";
        }
        int len = end;
        if (buffer.length < len) {
            len = buffer.length;
        }
        int i = 0;
        byte[] content = new byte[2];
        StringBuffer os = new StringBuffer();
        char c = 0;
        while (i < len) {
            if (((buffer[i] >> 7) & 1) == 0) {
                content[0] = buffer[i];
                content[1] = 0;
                i++;
            } else if (((buffer[i] >> 5) & 7) == 6) {
                if (i + 1 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i] << 6 | buffer[i + 1] & 0x3f);
                content[1] = (byte) ((buffer[i] >> 2) & 7);
                i += 2;
            } else if (((buffer[i] >> 4) & 15) == 14) {
                if (i + 2 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i + 1] << 6 | buffer[i + 2] & 0x7f);
                content[1] = (byte) (buffer[i] << 4 |
                                     ((buffer[i + 1] >> 2) & 0xf));
                i += 3;
            } else {
                if (i + 3 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i + 2] << 6 | buffer[i + 3] & 0x3f);
                content[1] = (byte) (buffer[i + 1] << 4 |
                                     ((buffer[i + 2] >> 4) & 0xf));
                i += 4;
            }
            c = (char) ((content[1] << 8 & 0xFF00) | (content[0] & 0xFF));
            if (c != 13 && c != 0) {
                os.append(c);
            }

        }
        return os.toString();
    }

    /**
     * UTF-16 byte[]解码
     * @param buffer byte[] 数据
     * @param start int 开始位置
     * @param length int 字节数
     * @return String
     */
    public static String decodeUtf16String(byte[] buffer, int start, int length) {
        // Reads little-endian byte pairs from start; the loop stops at start + length - 1, so a
        // trailing odd byte is ignored. The bytes 41 00 2D 4E give "A" followed by U+4E2D.
        if (length <= 0) {
            return "";
        }
        StringBuffer os = new StringBuffer();
        int i = start;
        int len = start + length - 1;
        char c = 0;
        try {
            while (i < len) {
                c = (char) ((buffer[i + 1] << 8 & 0xFF00) | (buffer[i] & 0xFF));
                i += 2;
                os.append(c);
            }
        } catch (Throwable e) {
            System.gc();
            return os.toString();
        }
        System.gc();
        return os.toString();
    }

    /**
     * Same decoding as decodeUtf8Bytes, but over len bytes beginning at start, capped at the array
     * end, and CR and NUL chars are kept.
     */
    public static String decodeUtf8Range(byte[] buffer, int start, int len) {
        if (len <= 0) {
            return "";
        }
        len += start;
        if (buffer.length < len) {
            len = buffer.length;
        }
        int i = start;
        byte[] content = new byte[2];
        StringBuffer os = new StringBuffer();
        char c = 0;
        while (i < len) {
            if (((buffer[i] >> 7) & 1) == 0) {
                content[0] = buffer[i];
                content[1] = 0;
                i++;
            } else if (((buffer[i] >> 5) & 7) == 6) {
                if (i + 1 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i] << 6 | buffer[i + 1] & 0x3f);
                content[1] = (byte) ((buffer[i] >> 2) & 7);
                i += 2;
            } else if (((buffer[i] >> 4) & 15) == 14) {
                if (i + 2 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i + 1] << 6 | buffer[i + 2] & 0x7f);
                content[1] = (byte) (buffer[i] << 4 |
                                     ((buffer[i + 1] >> 2) & 0xf));
                i += 3;
            } else {
                if (i + 3 >= len) {
                    break;
                }
                content[0] = (byte) (buffer[i + 2] << 6 | buffer[i + 3] & 0x3f);
                content[1] = (byte) (buffer[i + 1] << 4 |
                                     ((buffer[i + 2] >> 4) & 0xf));
                i += 4;
            }
            c = (char) ((content[1] << 8 & 0xFF00) | (content[0] & 0xFF));
            os.append(c);
        }
        return os.toString();
    }

    // UTF8->UTF16字节
    private static byte[] utf8ToUtf16Bytes(byte[] buffer, int start, int len) {
        // Converts UTF-8 bytes into little-endian UTF-16 byte pairs, the form bytesToString reads.
        // Decoding starts at index 0 whatever start is and runs for len bytes. A sequence that
        // runs past the end of the array throws an index exception, which is caught, and the pairs
        // produced so far are returned; errors other than exceptions are rethrown.
        byte[] content = new byte[2];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int p = 0;
        try {
            while (p < len) {
                if (((buffer[p] >> 7) & 1) == 0) {
                    content[0] = buffer[p];
                    content[1] = 0;
                    p += 1;
                } else if (((buffer[p] >> 5) & 7) == 6) {
                    content[0] = (byte) (buffer[p] << 6 | buffer[p + 1] & 0x3f);
                    content[1] = (byte) ((buffer[p] >> 2) & 7);
                    p += 2;
                } else if (((buffer[p] >> 4) & 15) == 14) {
                    content[0] = (byte) (buffer[p + 1] << 6 |
                                         buffer[p + 2] & 0x3f);
                    content[1] = (byte) (buffer[p] << 4 |
                                         ((buffer[p + 1] >> 2) & 0xf));
                    p += 3;
                } else if (((buffer[p] >> 3) & 31) == 30) {
                    content[0] = (byte) (buffer[p + 2] << 6 |
                                         buffer[p + 3] & 0x3f);
                    content[1] = (byte) (buffer[p + 1] << 4 |
                                         ((buffer[p + 2] >> 2) & 0xf));
                    p += 4;
                } else {
                    content[0] = (byte) (buffer[p + 3] << 6 |
                                         buffer[p + 4] & 0x3f);
                    content[1] = (byte) (buffer[p + 2] << 4 |
                                         ((buffer[p + 3] >> 2) & 0xf));
                    p += 5;
                }
                os.write(content);
            }
        } catch (Exception e) {
            System.gc();
            return os.toByteArray();
        } catch (Throwable e) {
            System.gc();
            throw e;
        }
        System.gc();
        return os.toByteArray();
    }

    /**
     * 将bytes转换为String
     * @param bytes byte[]
     * @return String
     */
    private static String bytesToString(byte[] bytes) {
        // Reads the bytes as little-endian UTF-16, the output format of utf8ToUtf16Bytes and
        // toUtf16Bytes.
        if (bytes == null) {
            return "";
        }
        return decodeUtf16String(bytes, 0, bytes.length);
    }

    /**
    * utf-8截字符串，超过40个字长时截断并加上"..."
    * @param buf 字节数组
    * @param strLength 未使用
    */
   public static String abbreviate(byte[] buf, int strLength) {
   // Counts display width over UTF-8 bytes: an ASCII byte counts 1 and a multi-byte character 2,
   // with i moved to its last byte. When the count reaches 40 the string is cut after that byte
   // and "..." is added, so 45 ASCII bytes give the first 40 followed by "...". Shorter input is
   // decoded whole; a decoding failure returns "".
   int len = buf.length;
   int count = 0;
   int index = 0;
   String value = "";

   for (int i = 0; i < len; i++) {
       if ((buf[i] & 0x80) == 0) {// 单字节
       	count++;
       } else {
       	int c = (buf[i] & 0x7F);
       	count+=2;
       	if (c >= 64 && c < 96) {// 双字节
       		i++;
       	} else if (c >= 96 && c < 112) { // 三字节
				i+=2;
			} else if (c >= 112 && c < 120) { // 四字节
				i+=3;
			} else if (c >= 120 && c < 124) {// 五字节
				i+=4;
			} else if (c >= 124 && c < 126) {// 6字节
				i+=5;
			} else if (c >= 126 && c < 127) {// 7字节
				i+=6;
			}
       }
       if (count >= 40) {
       	index = i;
       	break;
       }
   }
   try {
   	if (count < 40) {
   		value = new String(buf, "UTF-8");
   	} else {
   		value = new String(buf, 0, index + 1, "UTF-8");
   		value = value + "...";
   	}
   } catch (Exception e) {
   }
   return value;
 }
  /**
    * 按显示宽度截断字符串，超出时加上"..."
    * @param str String
    * @param font Font
    * @param width int
    * @return String
    */
   public static String truncateToWidth(String str, Font font, int width) {
       // Returns str unchanged when it fits. Otherwise it finds the first prefix whose width plus
       // that of "..." exceeds width and keeps the characters before it. With 10-pixel characters,
       // a 15-pixel "..." and width 50, the fourth character makes 55, so three characters and
       // "..." are kept. Any exception returns the input unchanged.
       try{
       int str_w = font.stringWidth(str);
       if(str_w <= width)
           return str;
       int pos = 0;
       boolean isLess = false;
       for (int i = 0; i < str.length(); i++) {
           if (font.substringWidth(str, 0, i + 1) +
               font.stringWidth("...") >
               width) {
               pos = i;
               isLess = true;
               break;
           }
       }
       if (!isLess) {
           return str;
       }
       str = str.substring(0, pos);
       str = str + "...";
       return str;
       }catch(Exception e){}
       return str;
   }
}
