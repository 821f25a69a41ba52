/* Stand-in for the maker's plugin utilities (not the real library): a mail ready to send; sending puts it in the stand-in server's outbox. */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.host.Server;

import java.util.List;

public class Email {
	private final Server server;
	private final Server.Mail mail;

	Email(Server server, Server.Mail mail) {
		this.server = server;
		this.mail = mail;
	}

	public void send() {
		if (mail.to().isEmpty()) {
			throw new IllegalStateException("A mail needs a recipient");
		}
		server.outbox.add(mail);
	}

	List<String> getTo() {
		return mail.to();
	}
}
