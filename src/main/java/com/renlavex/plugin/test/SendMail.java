/*
 * Sends a test email when the SendTestMail action field on an ExemplarConfig record is triggered,
 * after prompting for the recipient address.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;

public class SendMail extends DefaultGenericPlugin {
	public SendMail() {
		this.setActionDataField(true);
	}

	@Override
	protected boolean shouldRun() {
		// Action fields on other types or with other names do not run the plugin.
		return "ExemplarConfig".equals(this.dataTypeName) && "SendTestMail".equals(this.dataFieldName);
	}

	@Override
	protected PluginResult run() throws Exception {
		String toAddress;
		// Re-prompts on an empty entry; cancelling throws CancelException, so no mail is prepared.
		do {
			toAddress = this.clientCallback.showInputDialog("Enter email address to send to:");
			if (toAddress == null)
				throw new CancelException();
		} while (toAddress.isEmpty());

		MailManager mailManager = new MailManager(this.managerContext);
		Email email = mailManager.prepareEmail(toAddress, (String)null, "Test", "Test", null);
		email.run();

		this.displayInfo("Email sending completed.");
		return new PluginResult();
	}

	@Override
	protected void handleError() throws ServerException {
	}
}
