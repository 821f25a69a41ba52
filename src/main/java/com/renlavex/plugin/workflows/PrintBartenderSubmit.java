/*
 * On task submit, it runs the inherited Bartender print logic with isButton cleared.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class PrintBartenderSubmit extends PrintBartenderBase
{
   public PrintBartenderSubmit()
   {
      setTaskSubmit(true);
      setOrder(PluginOrder.MIDDLE.getOrder());
   }

   /**
    * Gating depends only on the inherited check.
    */
   @Override
   protected boolean shouldRun() throws Exception
   {
      return isShowButtonOrRun();
   }

   @Override
   protected PluginResult run() throws Exception
   {
      isButton = false;
      return super.run();
   }
}
