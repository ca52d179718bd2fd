/*
 * Prepares a process model for JBPM generation by adding properties, variables, bindings and extra
 * routing steps. process picks each process that ObrinixUtils reports as deployable for the
 * runtimeId field and hands it to handleImProcess. handleImProcess runs a fixed chain of passes
 * over that process's steps and transitions. Later passes depend on what earlier ones wrote:
 * bindings, Expression properties and inserted decision or fork steps. The runtimeId field is the
 * state they share, since it selects which step binding counts as the step's own. Preferences read
 * through ObrinixUtils choose variable names, name suffixes and which optional variables are
 * created.
 */
package org.obrinix.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.stp.im.BasicProperty;
import org.eclipse.stp.im.ConfigurableElement;
import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.Service;
import org.eclipse.stp.im.ServiceBinding;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.eclipse.stp.im.Transition;
import org.eclipse.stp.im.Variable;
import org.obrinix.utils.preference.ObrinixPreferenceConstants;

public class ObrinixJBPMPreprocessor extends AbstractImPreprocessor {
	/**
	 * Value written as the technology property of every process that handleImProcess handles.
	 */
	private static final String JBPM_TECHNOLOGY = "JBPM"; //name of the technology in the IM
	
	 //Service names in the IM for JBPM
	private static final String SERVICE_StartService = "StartService";
	private static final String SERVICE_EndService = "EndService";
	private static final String SERVICE_TaskService = "TaskService";
	private static final String SERVICE_RouterService = "RouterService";
	private static final String SERVICE_ParallelService = "ParallelService";
	private static final String SERVICE_JoinService = "JoinService";
	private static final String SERVICE_SubprocessService = "SubprocessService";
	
	//Service Binding name in the IM for JBPM
	private static final String SB_Start = "Start";
	private static final String SB_End = "End";
	private static final String SB_HumanTask = "HumanTask";
	private static final String SB_Fork = "Fork";
	private static final String SB_Join = "Join";
	private static final String SB_Subprocess = "Subprocess";
	private static final String SB_SetStatusTask = "SetStatusTask";
	private static final String SB_Decision = "Decision";

	/**
	 * Property key set to "true" on each decision or fork step that detectDecisionAndForkNode
	 * inserts.
	 */
	private static final String IS_STEP_GENERATED_BY_PREPROCESSOR = "IS_STEP_GENERATED_BY_PREPROCESSOR";
	/**
	 * Prefix of the indexed step keys OutGoingValue[0], OutGoingValue[1] and so on, which hold the
	 * labels of a decision's exits in order.
	 */
	private static final String OUTGOING_CONDITION_VALUE_PREFIX = "OutGoingValue";
	
	/**
	 * Key under which completeJbpmNamePropertyOnStep stores each step's name.
	 */
	private static final String JBPM_STEP_NAME_PROPERTY = "jbpm_step_name";
	
	/**
	 * Selects which processes are handled and which of a step's bindings getRightStepBinding
	 * returns.
	 */
	private String runtimeId = null;
	
	/**
	 * Each space, question mark, apostrophe and ampersand becomes an underscore, and every other
	 * character is kept, so "Go? Rock & Roll" becomes "Go__Rock___Roll".
	 */
	public String normalizeName(String s){
		s = s.replace(' ', '_');
		s = s.replace('?', '_');
		s = s.replace('\'', '_');
		s = s.replace('&', '_');
		return s;
	}
	
	/**
	 * Declarations in createAutomaticVariables and conditions in createExpressionOnTransitions
	 * both build names here, so the two always agree; for example, prefix "TS_" and "Review doc"
	 * give "TS_Review_doc".
	 */
	public  String getVariableName(String prefix, String name){
		return prefix + normalizeName(name);
	}
	
	public ObrinixJBPMPreprocessor(String runtimeId) {
		super();
		this.runtimeId = runtimeId;
	}

	
	/**
	 * Processes not deployable for this runtime are left unchanged.
	 */
	public void process(StpIntermediateModel im){
		for(Process process : im.getProcessCollection().getProcesses()){
			//The process is deployable for the given runtime
			if(ObrinixUtils.isProcessDeployableForRuntime(process,getRuntimeId())==true){
				handleImProcess(im, process);	
			}
		}
	}

	/**
	 * Order matters here. createAutomaticVariables runs before completeAnnnotations, so
	 * isHumanTask falls back to the step flags for unbound steps. Expressions exist before
	 * detectDecisionAndForkNode counts them, and completeAnnnotations gives each step a binding
	 * before later passes read binding names. Inserted steps exist before the has_conditional_exit
	 * and jbpm_step_name passes, so those passes cover them too.
	 */
	public void handleImProcess(StpIntermediateModel im, Process process){
		createTechnologyProperty(process, JBPM_TECHNOLOGY);
		
	
		createAutomaticVariables(im, process);
		createExpressionOnTransitions(im, process);
		completeAnnnotations(im, process);	
		detectDecisionAndForkNode(im, process);
		completeSubProcessInformation(im, process);
		completeTimerInformation(im, process);
		checkNotSignallingTask(im, process);
		completeJbpmNamePropertyOnStep(im,process);
		completeHasConditionalExitFlag(im, process);
		completeSetStatusTaskValue(im, process);
	}

	
	
	/**
	 * Only a Value that is literally ${FROM_INCOMING_TRANSITION_LABEL} is replaced, using the
	 * TransitionLabel of the first incoming transition; with no incoming transition the
	 * placeholder stays. Each step must already have a binding for this runtime, because its name
	 * is read directly.
	 */
	public void completeSetStatusTaskValue(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
			ServiceBinding sb = getRightStepBinding(aStep);
			if (sb.getName().equalsIgnoreCase(SB_SetStatusTask)){
				BasicProperty  valueProperty = (BasicProperty)aStep.getProperties().get("Value");
				String valueValue = valueProperty.getValue();
					if (valueValue.equalsIgnoreCase("${FROM_INCOMING_TRANSITION_LABEL}")){
						EList<Transition> incomingTrasition =  aStep.getTargetTransitions();
						if (incomingTrasition.size()>0){
							String transitionLabel = getTransitionProperty(incomingTrasition.get(0),"TransitionLabel");
							valueProperty.setValue(transitionLabel);
						}
					}
					
			}
		}
	}
	
	
	/**
	 * A step whose exit leads into a Decision-bound step gets has_conditional_exit=true; this
	 * includes a step whose outgoing transitions were moved onto an inserted decision node.
	 * Several such exits just set the same value again.
	 */
	public void completeHasConditionalExitFlag(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
			  EList<Transition> outcomingTransitions = aStep.getSourceTransitions();
			  for (Transition aTransition :outcomingTransitions){
				  ServiceBinding sb = getRightStepBinding(aTransition.getTarget());
				  if (sb.getName().equalsIgnoreCase(SB_Decision))
					  setPropertyOnStep(aStep,"has_conditional_exit","true");
			  }
		}
	}
	
	/**
	 * Stores the original name of each step in the jbpm_step_name property.
	 * @param im
	 * @param aProcess
	 */
	public void completeJbpmNamePropertyOnStep(StpIntermediateModel im, Process aProcess){
		// Runs after new steps are inserted, so generated decision and fork nodes also get this
		// property.
		for(Step aStep : aProcess.getSteps()){
			setPropertyOnStep(aStep, JBPM_STEP_NAME_PROPERTY, aStep.getName());
		}
	}
	
	/**
	 * Uses the binding chosen for this runtime; a human task with at least one outgoing transition
	 * is left unmarked.
	 */
	public void checkNotSignallingTask(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
			ServiceBinding sb = getRightStepBinding(aStep);
			EList<Transition> outcomingTransition = aStep.getSourceTransitions();
			//a human task without outcoming transitions is marked as not signalling
			if (	(sb.getName().equalsIgnoreCase(SB_HumanTask))
				&&	(outcomingTransition.size()==0)
			  	)
			{
				setPropertyOnStep(aStep, "NotSignalTask","true");
			}
		}
		
		
		
	}
	
	
	/**
	 * Steps without a service model are skipped, and the service name is compared ignoring case.
	 */
	public void completeSubProcessInformation(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
		  Service serviceModel = aStep.getServiceModel();
		  if ((serviceModel!=null)&&(serviceModel.getServiceName().equalsIgnoreCase(SERVICE_SubprocessService))){
			  setPropertyOnStep(aStep, "im.isStepSubprocess", "true");
		  }
		}
		
	}
	
	
	/**
	 * For each timed step, a TimerDestination of "source" + "to" + "target" is taken from the
	 * first outgoing transition. The first transition flagged IsTransitionForTimerExpriration
	 * overrides it. For example, step "Wait" with exits to "Done" and "Late", where only "Late" is
	 * flagged, gives "WaittoLate". A timed step with no outgoing transitions gets no
	 * TimerDestination.
	 */
	public void completeTimerInformation(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
			  if (hasTimer(aStep)){
				 // Built from "timer", the step name and the current milliseconds, so two steps
				 // with the same name handled in the same millisecond would get equal names.
				 String timerName = uniqueIdentifierForTimer(aStep);
				 setPropertyOnStep(aStep, "TimerName", timerName);
				 
				 //if it is an absolute date, we put there the given date as a jbpm variable
				 if (isAbsoluteTimer(aStep)){
						Variable var = factory.createVariable();
						String varName = "AbsoluteDateFor"+timerName;
						// The variable's name carries the whole declaration,
						// "AbsoluteDateFor<timer>->java.util.Date(<date>)", with the date text
						// inserted exactly as stored.
						var.setName(varName + "->"+"java.util.Date(" + getAbsoluteDateTimerAsString(aStep) +")" );
						aProcess.getProcessVariables().add(var);
						setPropertyOnStep(aStep, "NameOfAbsoluteDateVariable", varName);
				 }
				 
				 //Identify outcoming transition to be used for completing the timer transition
				 EList<Transition> outcomingTransitions = aStep.getSourceTransitions();
				 String nameOfDestination = null;
				 if (outcomingTransitions.size()>0){
					 nameOfDestination = outcomingTransitions.get(0).getSource().getName()+
							 			 "to"+
							 			 outcomingTransitions.get(0).getTarget().getName();
				 }
				 // Only the first flagged transition is used; later flagged ones are ignored.
				 boolean founded = false;
				 //Transition reserved to the timer
				 for(Transition outcomingTransition : outcomingTransitions){
					 if (getTransitionProperty(outcomingTransition, "IsTransitionForTimerExpriration")!=null){
						 if (!founded){
							 nameOfDestination = outcomingTransition.getSource().getName()+
							 			"to"+
							 			outcomingTransition.getTarget().getName();
							 founded = true;
						 }
					 }
				 }
				 
				 if (nameOfDestination!=null){
					 setPropertyOnStep(aStep, "TimerDestination", nameOfDestination);
				 }
				 
			  }
		 }	
	}
	
	/**
	 * Missing TimerType gives false; only RelativeExpirationTimer and AbsoluteExpirationTimer,
	 * compared ignoring case, give true.
	 */
	public static boolean hasTimer(Step aStep){
		BasicProperty  timerType = (BasicProperty)aStep.getProperties().get("TimerType");
		boolean retValue = false;
		if (timerType!=null){
			 if ((timerType.getValue().equalsIgnoreCase("RelativeExpirationTimer"))
					 ||
					 (timerType.getValue().equalsIgnoreCase("AbsoluteExpirationTimer"))
				)
			 {
					 retValue=true;
			 }
		}
		return retValue;
	}
	
	/**
	 * Missing TimerType gives false.
	 */
	public static boolean isAbsoluteTimer(Step aStep){
		BasicProperty  timerType = (BasicProperty)aStep.getProperties().get("TimerType");
		if (timerType!=null){
			 return timerType.getValue().equalsIgnoreCase("AbsoluteExpirationTimer");
		}
		return false;
	}
	
	/**
	 * Called only for steps that isAbsoluteTimer accepted, which are expected to carry
	 * AbsoluteExpirationDate.
	 */
	public static String getAbsoluteDateTimerAsString(Step aStep){
		BasicProperty  absoluteDate = (BasicProperty)aStep.getProperties().get("AbsoluteExpirationDate");
		return absoluteDate.getValue();
	}
	
	public static String uniqueIdentifierForTimer(Step aStep){
		return "timer"+aStep.getName()+System.currentTimeMillis();
	}

	
	
	
	/**
	 * With a binding for this runtime, true only for HumanTask. Without one, a step counts as a
	 * human task unless it is flagged as start, end, exclusive gateway or parallel gateway. This
	 * matches the HumanTask default that completeAnnnotations later assigns.
	 */
	public boolean isHumanTask(Step aStep){
		boolean result = true;
		ServiceBinding sb = getRightStepBinding(aStep);
		if (sb!=null){
			  result =  (sb.getName().equalsIgnoreCase(SB_HumanTask));
		}else{
			   boolean isStart = (getStepProperty(aStep,"im.isStepStartEvent")!=null);
			   boolean isEnd = (getStepProperty(aStep,"im.isStepEndEvent")!=null);
			   boolean isExlusiveGateway = (getStepProperty(aStep,"im.isExclusiveGateway")!=null);
			   boolean isParallelGateway = (getStepProperty(aStep,"im.isParallelGateway")!=null);
			   result = (isStart || isEnd || isExlusiveGateway || isParallelGateway)==false;
		}
		return result;
	}

	/**
	 * Each optional variable is created only when its preference equals "true", ignoring case. The
	 * process status variable is added once. One task status variable is added per human task, and
	 * one status variable per subprocess step, named from that step's SubProcess property.
	 */
	public void createAutomaticVariables(StpIntermediateModel im, Process aProcess){
		String createProcessVariable = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_PROCESS_STATUS);
		String createTaskStatusVariable = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_TASK_STATUS);
		String createSubprocessStatusVariable = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS);
		
		//Process variable status
		if (createProcessVariable.equalsIgnoreCase("true")==true){
			 Variable var = factory.createVariable();
			 var.setName(ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME));
			 aProcess.getProcessVariables().add(var);
			 
			 //Property
			 BasicProperty bp = factory.createBasicProperty();
			 bp.setKey("ProcessInstanceStatusVariableName");		 
			 bp.setValue(ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME));
			 aProcess.getProperties().put("ProcessInstanceStatusVariableName",bp);
			 
			
		}
		
		//Task variable status - prefix based
		if (createTaskStatusVariable.equalsIgnoreCase("true")==true){
			String taskStatusVariablePrefix = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX);
			for(Step aStep : aProcess.getSteps()){
			   if (isHumanTask(aStep)==true){
				   Variable var = factory.createVariable();
				   var.setName(getVariableName(taskStatusVariablePrefix,aStep.getName()));
				   aProcess.getProcessVariables().add(var);
				   
				   //Property
				   BasicProperty bp = factory.createBasicProperty();
				   bp.setKey("TaskInstanceStatusVariableName");		 
				   bp.setValue(getVariableName(taskStatusVariablePrefix,aStep.getName()));
				   aStep.getProperties().put("TaskInstanceStatusVariableName",bp);
			   }
			}
			
			
		}
		
		//Subprocess variable status - prefix based
		if (createSubprocessStatusVariable.equalsIgnoreCase("true")==true){
			String subProcessVariablePrefix = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX);
			for(Step aStep : aProcess.getSteps()){
				Service serviceModel = aStep.getServiceModel();
				if ((serviceModel!=null)&&(serviceModel.getServiceName().equalsIgnoreCase(SERVICE_SubprocessService))){
					String subProcessName = getStepProperty(aStep, "SubProcess");
					Variable var = factory.createVariable();
					var.setName(getVariableName(subProcessVariablePrefix,subProcessName));
					aProcess.getProcessVariables().add(var);
					   
					//Property
					setPropertyOnStep(aStep,"MappedSubProcessVariableName",ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME));
					setPropertyOnStep(aStep, "MappedInMainProcessVariableName", getVariableName(subProcessVariablePrefix,subProcessName));
					
					BasicProperty bp = factory.createBasicProperty();
					bp.setKey("SubprocessStatusVariableName");		 
					bp.setValue(getVariableName(subProcessVariablePrefix,subProcessName));
					// Put under the same key on each pass, so with several subprocess steps only
					// the last one's name remains.
					aProcess.getProperties().put("SubprocessStatusVariableName",bp);
				}
			}
		}					
	}
	
	/**
	 * Inserts a routing node after any other step that has more than one outgoing transition, not
	 * counting its timer transition. If any of those exits has an Expression, the node is a
	 * decision, and at most one exit may lack one. Otherwise the node is a fork. For example,
	 * "Review" with Expression exits labelled "ok" and "ko" gets a new step "Review"+suffix bound
	 * to Decision. Both exits move onto it, Review gets one transition to it, and the new step
	 * gets OutGoingValue[0]="ok" and OutGoingValue[1]="ko".
	 */
	public void detectDecisionAndForkNode(StpIntermediateModel im, Process aProcess){
		String suffixForDecisionNode = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_DECISION_NODE);
		String suffixForForkNode = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_FORK_NODE);
		
		List<Step> stepToAddToProcess = new ArrayList<Step>();
		for(Step aStep : aProcess.getSteps()){
	   	    EList<Transition> outcomingTransition = aStep.getSourceTransitions();
		    boolean isExclusiveGateway = (getStepProperty(aStep,"im.isExclusiveGateway")!=null);
		    boolean isParallelGateway = (getStepProperty(aStep,"im.isParallelGateway")!=null);
		    int conditionedTransitions = 0;
		    int notConditionedTransitions = 0;
		    
		    for(Transition t : outcomingTransition){
		    	// A timed step's expiration transition is not counted, so it never forces a
		    	// routing node and stays on the step.
		    	if (hasTimer(aStep) && getTransitionProperty(t, "IsTransitionForTimerExpriration")!=null){
		    		continue;
		    	}
		    	if (getTransitionProperty(t, "Expression")!=null){
		    		conditionedTransitions++;
		    	}else{
		    		notConditionedTransitions++;
		    	}
		    }
		    
		    // Parallel gateways are skipped. Exclusive gateways only get their OutGoingValue[k]
		    // properties. Any other step gets a new node only when it has more than one outgoing
		    // transition besides its timer's expiration transition, which stays on the step.
		    if (isParallelGateway==false){
		      //Exclusive gateways only get the outgoing condition values
		    	if (isExclusiveGateway==true){
		    		int k = 0;
		    		// k counts only labelled exits, so indices stay dense: labels "a", none and
		    		// "b" give OutGoingValue[0]="a" and OutGoingValue[1]="b".
		    		if (conditionedTransitions>0){
		    			for(Transition outgoingFromDecisionTransition : aStep.getSourceTransitions()){
		    				String transitionLabel =   getTransitionProperty(outgoingFromDecisionTransition,"TransitionLabel");
							if (transitionLabel!=null){
							  setPropertyOnStep(aStep,OUTGOING_CONDITION_VALUE_PREFIX+"["+k+"]",transitionLabel);
							  k=k+1;
							}
						 }

		    		}
		    		// Gateways were already bound as decisions by completeAnnnotations, so no node
		    		// is inserted for them.
		    		continue;
		    	}
		    	
				Step newStep = null;
				
				// A step with one counted exit or none is left as it is.
				if (conditionedTransitions + notConditionedTransitions > 1){
					if (conditionedTransitions > 0){
						if (notConditionedTransitions > 1)
						{
						  //throw exception
						  throw new RuntimeException("Step [" + aStep.getName() + "] -  There could be at least one Default Transition on a Decision Node ");
						}
						//Create a decision node
						newStep = createStep(im,
							    			aStep.getName()+suffixForDecisionNode, 
						    				SB_Decision);
						newStep.setServiceModel(this.findServiceName(im, SERVICE_RouterService));
					}else{
						//Create a fork node
						newStep = createStep(im,
									  	     aStep.getName()+suffixForForkNode, 
				    		                 SB_Fork);	
						newStep.setServiceModel(this.findServiceName(im, SERVICE_ParallelService));
					}
				}
				
				if (newStep!=null){
					
					// New steps are only collected here and are added after the loop, so the step
					// list is not changed while it is being walked.
					setPropertyOnStep(newStep,IS_STEP_GENERATED_BY_PREPROCESSOR,"true");
					stepToAddToProcess.add(newStep);
					
					//Spostare le transizioni uscenti sul nuovo nodo
					List<Transition> toRemove =  new ArrayList<Transition>();
					// Every outgoing transition but the timer's is first copied onto the new node and
					// only then removed through toRemove. Removing while walking the step's live source
					// list would skip elements.
					for (int i=0; i<outcomingTransition.size();i++){
						Transition aTransition = outcomingTransition.get(i);
						// Uses the same timer rule as the counting loop, so the expiration
						// transition stays on the original step.
						if (hasTimer(aStep) && getTransitionProperty(aTransition, "IsTransitionForTimerExpriration")!=null){
							continue;
						}
						toRemove.add(aTransition);
						
						//copy the given transition to the new created node
						createTransitionAndAddToProcess(aProcess, 
														 newStep, 
														 aTransition.getTarget(), 
														 aTransition.getProperties());
					}
					
					// Each moved transition is detached in three places: from the process, from
					// the step's outgoing list and from the target's incoming list.
					for(Transition t : toRemove){
						this.removeTransitionFromProcess(aProcess, t);
						this.removeFromStepOutcomingTransition(aStep, t);
						this.removeFromStepIncomingTransition(t.getTarget(), t);
					}
					
					//connetto lo step corrente con il nuovo nodo
					
					
					createTransitionAndAddToProcess(aProcess, 
													aStep, 
													newStep);
					
					
					//If it is a decision step
					if (conditionedTransitions > 0)
					{
						// Indexes labels over the new node's outgoing transitions, which were
						// copied just above with their properties, including TransitionLabel.
						int k = 0;
						for(Transition outgoingFromDecisionTransition : newStep.getSourceTransitions()){
							String transitionLabel =   getTransitionProperty(outgoingFromDecisionTransition,"TransitionLabel");
							if (transitionLabel!=null){
							  setPropertyOnStep(newStep,OUTGOING_CONDITION_VALUE_PREFIX+"["+k+"]",transitionLabel);
							  k=k+1;
							}
						}
					}
							  
				}
	
		    }					
		}
		// Adds the collected steps in discovery order.
		aProcess.getSteps().addAll(stepToAddToProcess);
	}
	
	/**
	 * Only steps without a binding for this runtime get one. Start and end events become Start and
	 * End, and exclusive gateways become Decision. A parallel gateway becomes a Fork when it has
	 * more than one exit and exactly one entry, and a Join when it has exactly one exit and more
	 * than one entry. Any other shape, and any other step, keeps the TaskService/HumanTask
	 * default.
	 */
	public void completeAnnnotations(StpIntermediateModel im, Process aProcess){
		for(Step aStep : aProcess.getSteps()){
		  EList<Transition> outcomingTransition = aStep.getSourceTransitions();
		  EList<Transition> incomingTransition = aStep.getTargetTransitions();
		  if (getRightStepBinding(aStep)==null){
			
			String serviceName = SERVICE_TaskService;
			String serviceBindingName = SB_HumanTask;		
				
			
			//Steps without a binding: BPMN Start or End node, gateways or tasks
			if (getStepProperty(aStep,"im.isStepStartEvent")!=null){
				serviceName = SERVICE_StartService;
				serviceBindingName = SB_Start;
			}else if (getStepProperty(aStep,"im.isStepEndEvent")!=null){
				serviceName = SERVICE_EndService;
				serviceBindingName = SB_End;
			}else if (getStepProperty(aStep,"im.isExclusiveGateway")!=null){
			    int conditionedTransitions = 0;
			    int notConditionedTransitions = 0;
			    int k = 0;
			    //imposta la decisione
			    for(Transition t : outcomingTransition){
			    	String transitionLabel = getTransitionProperty(t,"TransitionLabel");
			    	if (getTransitionProperty(t, "Expression")!=null){
			    		conditionedTransitions++;
			    		// Here k advances only for exits that have an Expression, and the stored
			    		// label may be null; detectDecisionAndForkNode later rewrites these keys
			    		// from labelled exits.
			    		setPropertyOnStep(aStep,OUTGOING_CONDITION_VALUE_PREFIX+"["+k+"]",transitionLabel);
			    		k++;
			    	}else{
			    		notConditionedTransitions++;
			    	}
			    }
			    
			    // The default-transition check applies only to gateways with more than one exit.
			    if (outcomingTransition.size()>1){
					if (conditionedTransitions > 0){
						if (notConditionedTransitions > 1)
						{
						  //throw exception
						  throw new RuntimeException("Step [" + aStep.getName() + "] -  There could be at least one Default Transition on a Decision Node ");
						}
					}
			    }

				serviceName = SERVICE_RouterService;
				serviceBindingName = SB_Decision;
			}else if (getStepProperty(aStep,"im.isParallelGateway")!=null){
				//creo un fork o un join node
				if ((outcomingTransition.size()>1)&&(incomingTransition.size()==1)){ //Fork node
					serviceName = SERVICE_ParallelService;
					serviceBindingName = SB_Fork;
				}else if ((outcomingTransition.size()==1)&&(incomingTransition.size()>1)){
					serviceName = SERVICE_JoinService;
					serviceBindingName = SB_Join;
				}
			}else{
				serviceName = SERVICE_TaskService;
				serviceBindingName = SB_HumanTask;
			}
						
			// The binding and service are looked up by name in the model, and the binding is
			// appended to the step's bindings.
			ServiceBinding sb = findServiceBindingWithName(im, serviceBindingName); 
			Service service = findServiceName(im, serviceName);
			aStep.getStepbindings().add(sb);
			aStep.setServiceModel(service);
		  }
		}
	}
	
	/**
	 * Every transition with a TransitionLabel gets an EL Expression, replacing any existing one. A
	 * preference value of "$ProcessInstanceVariableStatus" binds to the process status variable.
	 * "$TaskInstanceVariableStatus" binds to the source step's own status variable, or to its
	 * subprocess variable when the source is a subprocess step. Any other value is used literally.
	 */
	public void createExpressionOnTransitions(StpIntermediateModel im, Process aProcess){
		String variableBindOnCondition = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_BIND_VARIABLE_FOR_CONDITION);
		
		if (variableBindOnCondition.equalsIgnoreCase("$ProcessInstanceVariableStatus")){
			variableBindOnCondition = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME);
		}

		
		for(Transition aTransition : aProcess.getTransitions()){
		  String transitionLabel = getTransitionProperty(aTransition, "TransitionLabel");
		  if (transitionLabel!=null){
			  String taskStatusVariablePrefix = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX);
			  String subProcessVariablePrefix = ObrinixUtils.getPreference(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX);
			  
			  //recupero l'origine (se decision node la cerco)
			  Step transitionSource = aTransition.getSource();
			  
			  // A gateway has no status variable of its own, so the condition tests the step
			  // feeding it through its first incoming transition; a gateway with no incoming
			  // transition stays the source.
			  if (getStepProperty(transitionSource,"im.isExclusiveGateway")!=null){
				  ObrinixLogger.error(transitionSource.getName()+" gateway ");
				  //cerco la transizione entrante in essa
				  EList<Transition> incomingTransition = transitionSource.getTargetTransitions();
				  if ((incomingTransition!=null)&&(incomingTransition.size()>0)){
					  transitionSource = incomingTransition.get(0).getSource();
				  }
			  }
			  Service serviceModel = transitionSource.getServiceModel();
			  
			  String variableBindOnConditionLocal = variableBindOnCondition;
			  if (variableBindOnCondition.equalsIgnoreCase("$TaskInstanceVariableStatus")){
				  if ((serviceModel!=null)&&(serviceModel.getServiceName().equalsIgnoreCase(SERVICE_SubprocessService))){
					  String subProcessName = getStepProperty(transitionSource, "SubProcess");
					  variableBindOnConditionLocal = getVariableName(subProcessVariablePrefix,subProcessName);
				  }else{
				      variableBindOnConditionLocal = getVariableName(taskStatusVariablePrefix,transitionSource.getName());
				  }
			  }
			  // Example: with "$TaskInstanceVariableStatus", prefix "TS_", source step "Review
			  // doc" and label "ok", this gives #{TS_Review_doc=='ok'}. Backslashes and quotes in
			  // the label are escaped for the EL string literal.
			  String elExpression = "#{"+variableBindOnConditionLocal+"=='"+transitionLabel.replace("\\", "\\\\").replace("'", "\\'")+"'}";
			  setPropertyOnTransition(aTransition, "Expression", elExpression);
			  setPropertyOnTransition(aTransition, "ExpressionLanguage", "JSPEL");
		  }
		}
	}


	/**
	 * The new binding is tagged with this runtime's id, so getRightStepBinding selects it once it
	 * is attached to a step; here it is only added to the model's binding list.
	 */
	public void createServiceBindingForRuntime(StpIntermediateModel im, String serviceBindingName){
		//Service Binding
		ServiceBinding serviceBinding = factory.createServiceBinding(); 
		serviceBinding.setName(serviceBindingName);
		
		BasicProperty runtimeIdProperty = factory.createBasicProperty();
		runtimeIdProperty.setKey("im.stepbinding.runtimeID");
		runtimeIdProperty.setValue(getRuntimeId());
		
		serviceBinding.getProperties().put(runtimeIdProperty.getKey(), runtimeIdProperty);
		im.getServicebindings().add(serviceBinding);
	}
	
	public String getRuntimeId() {
		return runtimeId;
	}

	public void setRuntimeId(String runtimeId) {
		this.runtimeId = runtimeId;
	}
	
	/**
	 * A BasicProperty gives its value, any other property kind gives its toString text, and a
	 * missing key gives null.
	 */
	public String getBasicPropertyValue(ConfigurableElement ce, String propertyName){
		Property p = ce.getProperties().get(propertyName);
		if (p!=null){
			if (p instanceof BasicProperty){
				return ((BasicProperty)p).getValue();
			}else{
				return p.toString();
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the first binding whose im.stepbinding.runtimeID equals the runtime id, compared
	 * case-sensitively. Bindings without that property are logged and skipped, and null means no
	 * binding matched.
	 */
	public ServiceBinding getRightStepBinding(Step s){
		String POOL_RUNTIME_ID = "im.pool.runtimeID";
		Property runtimPropertyForServiceBinding = null;
		
		for(ServiceBinding sb : s.getStepbindings()){
			runtimPropertyForServiceBinding = sb.getProperties().get("im.stepbinding.runtimeID");
			if (runtimPropertyForServiceBinding!=null){
				if (runtimPropertyForServiceBinding.getValue().equals(getRuntimeId())){
					return sb;
				}
			}else{
				ObrinixLogger.warning("ServiceBinding["+sb.getName()+"] -> for Step[" + s.getName()+"]"+" does not have a property called " + POOL_RUNTIME_ID);
			}
		}
		ObrinixLogger.warning("Not found for Step[" + s.getName()+"]"+" a binding for runtime " + POOL_RUNTIME_ID);
		return null;
	}
	
	
	public void setSignalEndpointURIOnStep(Process process,Step targetStep, Step signalStep){
		// The value stored is the signal step's name within the process as computed by
		// ObrinixUtils.getStepNameInProcess.
		setPropertyOnStep(targetStep, "signalEndpointURI", ObrinixUtils.getStepNameInProcess(process, signalStep));
	}

	/**
	 * Delegates to the inherited overload with the binding chosen for this runtime, which may be
	 * null.
	 */
	public boolean isServiceBinding(Step step, String serviceBindingName){
		return isServiceBinding(getRightStepBinding(step), serviceBindingName);
	}
	
}
