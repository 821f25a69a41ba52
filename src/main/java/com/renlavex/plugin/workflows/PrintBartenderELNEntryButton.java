/*
 * Adds a "Print Bartender" button to the experiment entry toolbar. It is shown only when the
 * inherited show-or-run check passes and the inherited isButton flag is set. Before delegating to
 * the shared print logic, it sets isButton to true.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import java.util.List;

public class PrintBartenderELNEntryButton extends PrintBartenderBase
{
   public PrintBartenderELNEntryButton()
   {
      setExperimentEntryToolbar(true);
      setLine1Text("Print Bartender");
      setOrder(PluginOrder.MIDDLE.getOrder());
      setDescription("Print Bartender");
      setIcon("com/renlavex/resources/printer_24.png");
   }

   /**
    * Any exception from the inherited check is printed, and the button stays hidden.
    */
   @Override
   public boolean onExperimentEntryToolbar(ExperimentEntry eeArg, List<EnbFieldSetInfo> listEnbFieldSetInfoArg)
   {
      try
      {
         return (isShowButtonOrRun() && isButton);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * This is the only entry point that sets isButton to true.
    */
   @Override
   protected PluginResult run() throws Exception
   {
      isButton = true;
      return super.run();
   }
}
