/* Stand-in for the maker's plugin utilities (not the real library): a mail ready to send; sending puts it in the stand-in server's outbox. */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.host.Server;

public class Email {
	private final Server server;
	private final Server.Mail mail;

	Email(Server server, Server.Mail mail) {
		this.server = server;
		this.mail = mail;
	}

	private final java.util.Map<String, byte[]> attachments = new java.util.LinkedHashMap<>();

	/** Files to send with the mail, by file name. */
	public void setAttachmentMap(java.util.Map<String, byte[]> attachmentMap) {
		attachments.clear();
		if (attachmentMap != null) {
			attachments.putAll(attachmentMap);
		}
	}

	public void send() {
		if (mail.to().isEmpty()) {
			throw new IllegalStateException("A mail needs a recipient");
		}
		server.outbox.add(attachments.isEmpty() ? mail
				: new Server.Mail(mail.to(), mail.from(), mail.subject(), mail.body(), new java.util.LinkedHashMap<>(attachments)));
	}

	/** Sends the mail (as a task of its own would). */
	public void run() {
		send();
	}
}
