package unnamed;

/**
 * Holds connection settings. The flags byte packs option bits, and bit 0x20 turns SSL off.
 */
public final class ConnectionProfile {
	/**
	 * Stays "wap" until a non-blank bearer is set.
	 */
	private String bearer = "wap";
	private String user = "";
	private String password = "";
	private String host = "";
	private int port = 0;
	private String signature = MailResources.sentViaMsg;
	private int mailCount = 0;
	/**
	 * A new profile has every bit clear, so it reports secure until the SSL bit is set.
	 */
	private byte flags = 0;
	private byte mode = 0;

	public ConnectionProfile() {
	}

	/**
	 * Sets a new network bearer. Blank values are ignored.
	 */
	public final void setBearer(String bearer)	{
		if (bearer != null && bearer.trim().length() > 0) {
			this.bearer = bearer;
		}
	}

	/**
	 * Bit 0x20 of the flags disables SSL.
	 */
	public final boolean isSecure() {
		if ((flags & 0x20) == 0x20) {
			return false;
		}
		return true;
	}

	/**
	 * Bit 0x20 of the flags disables SSL.
	 */
	public final void setSecure(boolean sslFlag) {
		if (sslFlag) {
			// Clears only bit 0x20 and keeps the other flag bits.
			flags &= 0xDF;
		} else {
			flags |= (byte)0x20;
		}
	}

	/**
	 * Sets a new user name.
	 */
	public final void setUser(String user) {
		// Unlike setBearer, this setter and the others below store blank or null values as given.
		this.user = user;
	}

	/**
	 * Sets a new login password.
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets a new server port number.
	 */
	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets the mail server's host name or address.
	 **/
	public final void setHost(String host) {
		this.host = host;
	}

	/**
	 * Sets the signature text.
	 **/
	public final void setSignature(String signature) {
		this.signature = signature;
	}

	public final void setMailCount(int mailCount) {
		this.mailCount = mailCount;
	}

	/**
	 * Set the working mode.
	 */
	public final void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Returns the current network bearer.
	 */
	public final String getBearer() {
		return bearer;
	}

	/**
	 * Returns the currently set user name.
	 */
	public final String getUser() {
		return user;
	}

	/**
	 * Returns the currently set login password.
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * Returns the currently set port number.
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * Retrieves the mail server's host name or address.
	 */
	public final String getHost() {
		return host;
	}

	/**
	 * Retrieves the signature text.
	 */
	public final String getSignature() {
		return signature;
	}

	public final int getMailCount() {
		return mailCount;
	}

	/**
	 * Retrieves the current working mode.
	 */
	public final byte getMode() {
		return mode;
	}

	/**
	 * Replaces every bit at once, including the SSL bit read by isSecure.
	 */
	public final void setFlags(byte value) {
		flags = value;
	}

	public final byte getFlags() {
		return flags;
	}

}
