/*
 * On experiment entry validation, it runs the inherited Bartender print logic with the inherited
 * isButton flag cleared.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class PrintBartenderELNEntryValidate extends PrintBartenderBase
{
   public PrintBartenderELNEntryValidate()
   {
      setExperimentEntryValidation(true);
      setOrder(PluginOrder.MIDDLE.getOrder());
   }

   /**
    * Unlike the button variant, this does not check isButton.
    */
   @Override
   protected boolean shouldRun() throws Throwable
   {
      //Check if we should run
      return isShowButtonOrRun();
   }

   @Override
   protected PluginResult run() throws Exception
   {
      isButton = false;
      return super.run();
   }
}
