/* Stand-in for the maker's plugin utilities (not the real library): prepares mail from a plugin run. */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.List;

public class MailManager {
	private final ManagerContext managerContext;

	public MailManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** A mail to the addresses; with no sender it comes from the server's own address. */
	public Email prepareEmail(List<String> to, String from, String subject, String body, List<?> attachments) {
		return new Email(managerContext.getDataMgmtServer().getServer(),
				new Server.Mail(new ArrayList<>(to), from == null ? "lims@localhost" : from, subject, body));
	}
}
