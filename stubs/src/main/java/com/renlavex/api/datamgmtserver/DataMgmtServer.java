/* Stand-in for the LIMS server API (not the real server): hands out the server's managers. */
package com.renlavex.api.datamgmtserver;

import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.user.User;
import com.renlavex.api.user.VeloxUserManager;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.host.Server;

import java.rmi.RemoteException;

public class DataMgmtServer {
	private final Server server;

	public DataMgmtServer(Server server) {
		this.server = server;
	}

	/** The stand-in server behind the managers. */
	public Server getServer() {
		return server;
	}

	public DataRecordManager getDataRecordManager(User user) throws RemoteException {
		return new DataRecordManager(server);
	}

	public WorkflowManager getWorkflowManager(User user) throws RemoteException {
		return new WorkflowManager(server);
	}

	public VeloxUserManager getVeloxUserManager(User user) throws RemoteException {
		return new VeloxUserManager(server);
	}

	public CustomReportManager getCustomReportManager(User user) throws RemoteException {
		return new CustomReportManager(server);
	}

	public ServerPluginManager getServerPluginManager(User user) throws RemoteException {
		return new ServerPluginManager(server.getHost());
	}

	public SessionManager getSessionManager() throws RemoteException {
		return new SessionManager(server);
	}

	public AppLicenseInfo getAppLicenseInfo(User user) throws RemoteException {
		return new AppLicenseInfo();
	}
}
