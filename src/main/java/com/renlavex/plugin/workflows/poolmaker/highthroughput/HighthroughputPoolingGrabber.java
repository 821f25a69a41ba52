/*
 * Adds three linked entries to a notebook experiment at the position the user picked: a pooling
 * detail table tied to the nearest earlier plate entry, a normalization form that depends on it,
 * and a sample table of resulting pools that depends on both. run stores the experiment and
 * position in fields, and every helper reads them, so the helpers only work after run has set
 * them. Each new entry takes its tab, column order and span from that position. The three entries
 * sit at consecutive orders, each built from the order of the one before it.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.google.common.collect.Sets;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentGrabberPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentGrabberContext;
import com.renlavex.api.plugin.invocation.context.OnNotebookExperimentGrabberToolbarContext;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.tags.aliquoting.HTPoolingTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Highthroughput Pooling: add entries to an ElnExperiment that will pool samples from a previous plate entry.
 */

public class HighthroughputPoolingGrabber
	extends ExemplarVeloxServerPlugin< NotebookExperimentGrabberContext >
	implements NotebookExperimentGrabberPlugin
	
{
  /**
   * Set at the start of run; the helpers read it instead of taking it as a parameter.
   */
  private NotebookExperiment notebookExperiment;
  
  /**
   * The slot the user chose. The pooling entry takes its order, and all three entries take its
   * tab, column order and column span.
   */
  private ExperimentEntryPosition experimentEntryPosition;
  
  public String getGrabberDisplayName()
  {
	return "High-Throughput @DATATYPEDISPLAYNAME(Plate) Pooling";
  }
  
  public String getGrabberCategory()
  {
	return "@DATATYPEDISPLAYNAME(Sample) & @DATATYPEDISPLAYNAME(Plate) Related";
  }
  
  public byte[] getIcon()
  {
	return getIcon("com/renlavex/resources/pool_tubes.svg");
  }
  
  @Override
  public String getPluginFeatureId()
  {
	return SapioFoundationsLicense.IndexBarcode.getLicenseName();
  }
  
  @Override
  protected boolean shouldRun( NotebookExperimentGrabberContext context ) throws Throwable
  {
	// The user must select an experiment entry, to add the entry into that spot in the notebook experiment.
	return context.getExperimentEntryPosition() != null;
  }
  
  
  /**
   * The grabber is offered only when there is an experiment that is modifiable and accepts new
   * entries. If any of these checks throws, the error is logged and true is returned, so the
   * grabber still shows.
   */
  public boolean onGrabberToolbar( OnNotebookExperimentGrabberToolbarContext context ) throws Throwable
  {
	try
	{
	  if ( context.getNotebookExperiment() == null )
	  {
		return false;
	  }
	  else if ( !context.getNotebookExperiment().isModifiable() )
	  {
		return false;
	  }
	  else if ( !context.getNotebookExperiment().isEntryAddable() )
	  {
		return false;
	  }
	  else
	  {
		return true;
	  }
	}
	catch ( Exception e )
	{
	  logError( e.getMessage(), e );
	  return true;
	}
	
  }
  
  @Override
  protected PluginResult run( NotebookExperimentGrabberContext context ) throws Throwable
  {
	// Both fields must be assigned before any helper runs, because the helpers read them directly.
	this.notebookExperiment = context.getNotebookExperiment();
	this.experimentEntryPosition = context.getExperimentEntryPosition();
	
	// When no plate entry comes before the chosen position, this throws a cancel exception, so no
	// entries are added at all.
	ExperimentEntry plateEntry = getHighTrhoughputPlateEntryOrErrorIfMissing();
	addHTPoolingSteps( plateEntry );
	
	return new PluginResult();
  }
  
  private ExperimentEntry getHighTrhoughputPlateEntryOrErrorIfMissing() throws Exception
  {
	ElnEntryManager entryManager = ( ElnEntryManager )getInstance( ElnEntryManager.class );
	// Looks for the nearest entry of data type Plate that comes before the chosen tab and order.
	ExperimentEntry plateEntry = entryManager.getPreviousEntryForDataTypes( Sets.newHashSet( "Plate" ),
																			experimentEntryPosition.getNotebookExperimentTabId(),
																			experimentEntryPosition.getOrder(),
																			notebookExperiment, true );
	if ( plateEntry == null )
	{
	  // The warning is shown first, then the cancel exception ends the run without a normal
	  // result.
	  displayWarning( "Please add a " + dtMan.getDisplayName( "Plate" ) + " step to this experiment before trying to index samples." );
	  throw new UserRequestedCancelServerException();
	}
	return plateEntry;
  }
  
  private PluginResult addHTPoolingSteps( ExperimentEntry plateEntry ) throws Exception
  {
	// Order matters: normalization takes its order from the pooling entry, and the resulting pools
	// take theirs from normalization. For a chosen order of 3, pooling is placed at 3,
	// normalization at 4 and resulting pools at 5.
	ExperimentEntry poolingEntry = createPoolingEntry( plateEntry );
	ExperimentEntry normalizationEntry = createNormalizationEntry( poolingEntry );
	createResultingPoolEntry( poolingEntry, normalizationEntry );
	return new PluginResult();
  }
  
  private ExperimentEntry createPoolingEntry( ExperimentEntry plateEntry ) throws Exception
  {
	// create the entry using the criteria
	ExperimentEntryCriteria criteria = getPoolingEntryCriteria( plateEntry );
	ExperimentTableEntry experimentTableEntry = notebookExperiment.addExperimentTableEntry( criteria, user );
	// The flag is changed on the returned entry object, and setExperimentEntry is called after it
	// so the change is passed back to the experiment.
	experimentTableEntry.setInitializationRequired( true );
	notebookExperiment.setExperimentEntry( experimentTableEntry, user );
	//add any options
	Map< String, String > options = new HashMap<>();
	// The key alone marks this entry for high-throughput pooling, so its value is null. The key is
	// the first permutation of the tag.
	options.put( HTPoolingTag.HIGH_THROUGHPUT_POOLING.getPermutations().get( 0 ), null );
	// This option takes a value, unlike the pooling tag key above.
	options.put( "HIDE DEFAULT ELN FEATURE", "ELN Admin Unlock" );
	notebookExperiment.setEntryOptions( experimentTableEntry, options, user );
	
	return experimentTableEntry;
  }
  
  private ExperimentEntryCriteria getPoolingEntryCriteria( ExperimentEntry plateEntry ) throws Exception
  {
	List< VeloxFieldDefinition< ? > > poolingFields = generatePoolingFields();
	
	ExperimentEntryCriteria.ExperimentEntryCriteriaBuilder criteriaBuilder =
			ExperimentEntryCriteria.builder()
								   .isShownInTemplate( true )
								   .dataTypeName( "ELNExperimentDetail" )
								   .notebookExperimentTabId( experimentEntryPosition.getNotebookExperimentTabId() )
								   .order( experimentEntryPosition.getOrder() )
								   .columnOrder( experimentEntryPosition.getColumnOrder() )
								   .columnSpan( experimentEntryPosition.getColumnSpan() )
								   .experimentEntryName( "High-Throughput Plate Pooling" )
								   .relatedEntryList( new ArrayList<>( Collections.singletonList( plateEntry ) ) )
								   .fieldDefinitionList( poolingFields );
	return criteriaBuilder.build();
  }
  
  private ExperimentEntry createNormalizationEntry( ExperimentEntry poolingEntry ) throws Exception
  {
	ExperimentFormEntry normalizationEntry = buildNormalizationEntryAndAddToExperiment( poolingEntry );
	setOptionsOnNormalizationEntry( normalizationEntry );
	return normalizationEntry;
  }
  
  private void createResultingPoolEntry( ExperimentEntry poolingEntry, ExperimentEntry normalizationEntry ) throws Exception
  {
	// Uses the Sample data type, unlike the other two entries, and defines no fields of its own.
	ExperimentEntryCriteria criteria = ExperimentEntryCriteria.builder()
															  .isShownInTemplate( true )
															  .dataTypeName( "Sample" )
															  .notebookExperimentTabId( experimentEntryPosition.getNotebookExperimentTabId() )
															  .order( normalizationEntry.getOrder() + 1 )
															  .columnOrder( experimentEntryPosition.getColumnOrder() )
															  .columnSpan( experimentEntryPosition.getColumnSpan() )
															  .experimentEntryName( "Resulting Pools" )
															  .build();
	ExperimentTableEntry resultingPoolsEntry = notebookExperiment.addExperimentTableEntry( criteria, user );
	// Depends on both earlier entries, so it is tied to the pooling table as well as to
	// normalization.
	resultingPoolsEntry.addDependency( poolingEntry );
	resultingPoolsEntry.addDependency( normalizationEntry );
	notebookExperiment.setExperimentEntry( resultingPoolsEntry, user );
  }
  
  private ExperimentFormEntry buildNormalizationEntryAndAddToExperiment( ExperimentEntry poolingEntry ) throws Exception
  {
	ExperimentEntryCriteria criteria = ExperimentEntryCriteria.builder()
															  .isShownInTemplate( true )
															  .dataTypeName( "ELNExperimentDetail" )
															  .notebookExperimentTabId( experimentEntryPosition.getNotebookExperimentTabId() )
															  .order( poolingEntry.getOrder() + 1 )
															  .columnOrder( experimentEntryPosition.getColumnOrder() )
															  .columnSpan( experimentEntryPosition.getColumnSpan() )
															  .experimentEntryName( "High-Throughput Pooling Normalization" )
															  .fieldDefinitionList( getNormalizationFieldDefinitions() )
															  .build();
	ExperimentFormEntry normalizationEntry = notebookExperiment.addExperimentFormEntry( criteria, user );
	// The normalization form depends only on the pooling entry.
	normalizationEntry.addDependency( poolingEntry );
	notebookExperiment.setExperimentEntry( normalizationEntry, user );
	return normalizationEntry;
  }
  
  private List< VeloxFieldDefinition< ? > > getNormalizationFieldDefinitions() throws Exception
  {
	List< VeloxFieldDefinition< ? > > normalizationFields = new ArrayList<>( 1 );
	normalizationFields.add( VeloxFieldDefinition.doubleFieldBuilder()
												 .precision( ( short )2 )
												 .displayName( "Target Volume" )
												 .dataFieldName( "TargetVolume" )
												 .minValue( 0.0 )
												 .tag( PoolMakerTag.ALIQUOT_TARGET_VOLUME.getPermutations().iterator().next() )
												 .build() );
	return normalizationFields;
  }
  
  private void setOptionsOnNormalizationEntry( ExperimentFormEntry normalizationEntry ) throws Exception
  {
	Map< String, String > options = new HashMap<>();
	// The default target volume option starts out holding placeholder text, not a number.
	options.put( HTPoolingTag.DEFAULT_TARGET_VOLUME.getPermutations().iterator().next(),
				 "<Replace this text with a default normalization volume>" );
	// As with the pooling tag, only the key matters here, so the value is null.
	options.put( HTPoolingTag.HIGH_THROUGHPUT_NORMALIZATION.getPermutations().iterator().next(), null );
	notebookExperiment.setEntryOptions( normalizationEntry, options, user );
  }
  
  private List< VeloxFieldDefinition< ? > > generatePoolingFields() throws Exception
  {
	// Exactly two fields are added, a plate id and a tube number.
	List< VeloxFieldDefinition< ? > > poolingFields = new ArrayList<>( 2 );
	
	// The Plate ID field is read-only.
	poolingFields.add( VeloxFieldDefinition.stringFieldBuilder()
											.displayName( "Plate ID" )
											.dataFieldName( "PlatePoolingPlateId" )
											.editable( false )
											.tag( HTPoolingTag.HT_POOLING_PLATE_ID.getPermutations().iterator().next() )
											.build() );
	
	// Tube Number starts at 1 and cannot go below 1.
	poolingFields.add( VeloxFieldDefinition.longFieldBuilder()
										   .displayName( "Tube Number" )
										   .dataFieldName( "PlatePoolingTubeNumber" )
										   .defaultValue( 1l )
										   .minValue( 1l )
										   .tag( HTPoolingTag.HT_POOLING_TUBE_NUMBER.getPermutations().iterator().next() )
										   .build() );
	
	return poolingFields;
  }
}
