/* Stand-in for the maker's plugin utilities (not the real library): prepares mail from a plugin run. */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.List;

public class MailManager {
	private final ManagerContext managerContext;

	/** Throws when mail cannot be set up; the stand-in's mail always can (it goes to the outbox). */
	public MailManager(ManagerContext managerContext) throws MailException {
		this.managerContext = managerContext;
	}

	/** A mail to the addresses; with no sender it comes from the server's own address. */
	public Email prepareEmail(List<String> to, String from, String subject, String body, List<?> attachments) {
		return new Email(managerContext.getDataMgmtServer().getServer(),
				new Server.Mail(new ArrayList<>(to), from == null ? "lims@localhost" : from, subject, body));
	}

	/** A mail to one address; with no sender it comes from the server's own address. */
	public Email prepareEmail(String to, String from, String subject, String body, List<?> attachments) {
		return prepareEmail(List.of(to), from, subject, body, attachments);
	}

	/** A mail to the addresses; the record is the one the mail is about. */
	public Email prepareEmail(List<String> to, String from, String subject, String body, List<?> attachments,
			com.renlavex.api.datarecord.DataRecord record) {
		return prepareEmail(to, from, subject, body, attachments);
	}

	/** A mail to one address with copies to others, from the server's own address. */
	public Email prepareEmail(String to, List<String> cc, String subject, String body, List<?> attachments,
			com.renlavex.api.datarecord.DataRecord record) {
		List<String> recipients = new ArrayList<>();
		recipients.add(to);
		if (cc != null) {
			recipients.addAll(cc);
		}
		return prepareEmail(recipients, null, subject, body, attachments);
	}
}
