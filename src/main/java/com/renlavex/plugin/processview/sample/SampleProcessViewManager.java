package com.renlavex.plugin.processview.sample;

import com.renlavex.api.plugin.ProcessViewCategory;

import java.util.List;

/**
 * Provides the process view categories of the sample process view.
 */
public interface SampleProcessViewManager {
  /**
   * Each call may throw, so callers must handle a checked Exception.
   */
  List<ProcessViewCategory> getProcessViewCategoryList() throws Exception;
}
