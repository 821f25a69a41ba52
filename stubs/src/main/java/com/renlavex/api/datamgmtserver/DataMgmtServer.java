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

	public com.renlavex.api.user.UserManager getUserManager() throws RemoteException {
		return new com.renlavex.api.user.UserManager(server);
	}

	public com.renlavex.api.user.UserGroupManager getUserGroupManager(User user) throws RemoteException {
		return new com.renlavex.api.user.UserGroupManager(server);
	}

	public com.renlavex.api.system.SystemManager getSystemManager(User user) throws RemoteException {
		return new com.renlavex.api.system.SystemManager(server);
	}

	public com.renlavex.api.datamanager.DataManager getDataManager(User user) throws RemoteException {
		return new com.renlavex.api.datamanager.DataManager(server);
	}

	public com.renlavex.api.servermanager.DataTypeManager getDataTypeManager(User user) throws RemoteException {
		return new com.renlavex.api.servermanager.DataTypeManager(server);
	}

	public com.renlavex.api.servermanager.DataFieldDefinitionManager getDataFieldDefManager(User user) throws RemoteException {
		return new com.renlavex.api.servermanager.DataFieldDefinitionManager(server);
	}

	public com.renlavex.api.servermanager.PickListManager getPickListManager(User user) throws RemoteException {
		return new com.renlavex.api.servermanager.PickListManager(server);
	}

	public com.renlavex.api.servermanager.EnbPredefinedFieldManager getEnbPredefinedFieldManager(User user) throws RemoteException {
		return new com.renlavex.api.servermanager.EnbPredefinedFieldManager(server);
	}

	public com.renlavex.api.eln.notebookmanager.NotebookExperimentManager getNotebookExperimentManager(User user) throws RemoteException {
		return new com.renlavex.api.eln.notebookmanager.NotebookExperimentManager(server);
	}
}
