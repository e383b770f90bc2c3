package com.vallezo.auvergnetrip.push;

public final class CommonUtilities {

    // change for your server local address
	public static final String SERVER_URL = "http://www.app-server.example/auvergnetrip/register.php";

    //Change for your profil sender ID.
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Key name for the message extra, visible only inside this package.
	 */
	static final String EXTRA_MESSAGE = "message";

}
