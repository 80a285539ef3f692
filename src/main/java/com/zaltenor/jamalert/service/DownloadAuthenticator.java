/*
 * Hands java.net the owning DownloadTask's user name and password when credentials are requested.
 * DownloadTask installs it as the default authenticator only when a user name is set.
 */
package com.zaltenor.jamalert.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class DownloadAuthenticator extends Authenticator {

	final DownloadTask owner;

	DownloadAuthenticator(DownloadTask task) {
		owner = task;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(owner.username, owner.password.toCharArray());
	}
}
