/*
 * Stand-in for the LIMS server API (not the real server): the client a plugin talks to. What it
 * shows is recorded on the stand-in server; its answers come from the server's answer queue, and an
 * empty queue answers as a user who cancels.
 */
package com.renlavex.api.util;

import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;

public class ClientCallbackOperations {
	private final Server server;
	private final ClientCallbackRMI rmi = new ClientCallbackRMI() {
	};

	public ClientCallbackOperations(Server server) {
		this.server = server;
	}

	public ClientCallbackRMI getClientCallbackRMI() {
		return rmi;
	}

	public String getClientRootURL() throws RemoteException {
		return "http://localhost/lims/";
	}

	public void displayError(String message) throws RemoteException {
		server.show("error", null, message);
	}

	public void displayWarning(String message) throws RemoteException {
		server.show("warning", null, message);
	}

	public void displayInfo(String message) throws RemoteException {
		server.show("info", null, message);
	}

	public void displayPopup(String title, String message, PopupType type) throws RemoteException {
		server.show("popup " + type, title, message);
	}

	/** Yes is true; No, or no answer (the user closes the dialog), is false. */
	public boolean showYesNoDialog(String title, String message) throws RemoteException {
		server.show("yesno", title, message);
		return Boolean.TRUE.equals(server.answers.poll());
	}

	/** The queued signature, or null when the user cancels. */
	public ESignAuthentication showESignDialog(String title, String message, boolean showComment, Object unused, User user)
			throws RemoteException {
		server.show("esign", title, message);
		Object answer = server.answers.poll();
		return answer instanceof ESignAuthentication a ? a : null;
	}
}
