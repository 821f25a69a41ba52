package com.renlavex.plugin.requestdashboard;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ClientPluginTransferObject;
import com.renlavex.api.util.PopupType;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.recordmodels.ngs.RequestModel;
import com.renlavex.generic.recordmodels.SampleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Dashboard to provide an overview of one request and samples for that request.
 * 
 * The data record must be a Request. If not, then the button will not be shown
 * </pre>
 * 
 */
public class RequestDashboardButton extends ExemplarGenericPlugin
{

	public RequestDashboardButton()
	{
		super();
		
		this.setTableToolbar(true);
		this.setFormToolbar(true);
		this.setLine1Text("Request");
		this.setLine2Text("Dashboard");
		this.setIcon("com/renlavex/resources/gauge.svg");
	}
	
	
	@Override
	public boolean onTableToolbar() throws Throwable
	{
		return "Request".equals(dataTypeName);
	}
	
	
	@Override
	public boolean onFormToolbar() throws Throwable
	{
		return "Request".equals(dataTypeName);
	}


	@Override
	protected PluginResult run() throws Throwable
	{
		DataRecord requestRec = null;
		// With no list selection, the form's record is used. Two or more selected records leave
		// requestRec null.
		if (dataRecordList.isEmpty())
		{
			requestRec = dataRecord;
		}
		else if (dataRecordList.size() == 1)
		{
			requestRec = dataRecordList.get(0);
		}
		
		if (requestRec == null)
		{
			// no request is selected or more than one is selected
			clientCallback.displayPopup(null, "Please select a single request to view", PopupType.Warning);
			
			// A success result is returned even when no dashboard is shown, because the warning
			// popup has already told the user.
			return new PluginResult(true);
		}
		
		// Check that there is a sample associated with the request; if not display a warning that the dashboard will not show until a sample is added to the request.
		final RequestModel requestModel = instMan.addExistingRecordOfType(requestRec, RequestModel.class);
        // load the Sample children of the request
        relationshipMan.loadChildren(requestModel, "Sample");

        // The children are copied into a new list so the model's collection is not held directly.
        List<SampleModel> samples = new ArrayList<SampleModel>(requestModel.get(Children.ofType(SampleModel.class)));
		if (samples.isEmpty())
		{
			// this request has no samples
			clientCallback.displayPopup("Missing Samples", "The selected request has no samples that are assigned to a process.", PopupType.Warning);
			
			return new PluginResult(true);
		}

		final ArrayList<Object> inputSet = new ArrayList<>();
		// The client plugin reads the RequestId from the first element, and GetRequestStatus
		// receives the same value as its userObject.
		inputSet.add(requestModel.getRequestId());
		final ClientPluginTransferObject cpto = new ClientPluginTransferObject(inputSet);
		
		return clientCallback.showClientPluginDialog("com.renlavex.gwt.client.plugins.requestdashboard.core.RequestDashboardPlugin", cpto);
	}
	
}
