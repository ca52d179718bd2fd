/*
 * Rewrites each process of an STP intermediate model that is deployable for the runtime id given
 * to the constructor, so the JBI runtime can execute it. handleImProcess first normalizes the
 * process and step names and tags the process with the JBI technology property. It then runs four
 * passes in a fixed order: synchronizers around input/output binding components, transformers and
 * service resolvers for pipelines, signal and event matcher steps for wait events, and aggregator
 * endpoints for splitters. Every type check goes through getRightStepBinding, so only the service
 * binding whose runtime id property equals runtimeId classifies a step. Each pass collects new
 * steps in a list and adds them after its loop over the process's steps.
 */
package org.obrinix.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.stp.im.BasicProperty;
import org.eclipse.stp.im.ConfigurableElement;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.ServiceBinding;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.eclipse.stp.im.Transition;

public class ObrinixJBIImPreprocessor extends AbstractImPreprocessor {

    /**
     * Property key set to "true" on the event wrapper step that handleWaitEvent inserts.
     */
    private static final String IS_STEP_INTERMEDIATE_EVENT = "im.isStepIntermediateEvent";

    private static final String JBI_TECHNOLOGY = "JBI";

    /**
     * Property key that handleTimerAggregator sets on a splitter or recipient list step; its value
     * is the local name of the matching aggregator step.
     */
    private static final String AGGREGATOR_ENDPOINT = "aggregatorEndpoint";

    /**
     * Service binding names matched against a step's runtime binding. getReplyNodeType returns one
     * of these two constants, and handleSynchronizer compares its result to REPLY_STEP.
     */
    private static final String REPLY_STEP = "JBI-Reply".intern();

    private static final String HIBERNATE_TRANSACTED_REPLY_STEP = "JBI-HibernateTransactedReply".intern();

    private static final String SUB_PROCESS_STEP = "JBI-SubProcessBindingComponent".intern();

    private static final String CLASSIC_SYNCHRONIZER = "JBI-Sync".intern();

    private static final String HIBERNATE_TRANSACTED_SYNCHRONIZER = "JBI-TransactedSync".intern();

    private static final String WEB_SERVICE_PIPELINE = "JBI-WebServicePipeline".intern();

    private static final String TCP_IP_PIPELINE = "JBI-TCPIP-Pipeline".intern();

    private static final String CXF_PIPELINE = "JBI-CXF-Pipeline".intern();

    private static final String SUB_PROCESS_PIPELINE = "JBI-SubProcess".intern();

    private static final String SERVICE_RESOLVER = "JBI-ServiceResolver".intern();

    private static final String HTTP_IO_BC = "JBI-HTTPInputOutputBindingComponent".intern();

    private static final String TCP_IO_BC = "JBI-TcpIp-InputOutputBindingComponent".intern();

    private static final String CXF_IO_BC = "JBI-CXF-InputOutputBindingComponent".intern();

    private static final String BINDING = "Binding".intern();

    private static final String DYNAMIC = "Dynamic".intern();

    /**
     * validateName rejects any name containing one of these characters, checked in array order.
     */
    private static final char forbiddenChars[] = { '/' };

    /**
     * Static, so every instance shares it. validateName writes it just before returning false, and
     * normalizeStepNames reads it straight after to build its exception message.
     */
    private static String errorMsg = "Default Message";

    /**
     * Decides which processes process() handles and which of a step's service bindings
     * getRightStepBinding returns.
     */
    private String runtimeId = null;
    
    public ObrinixJBIImPreprocessor(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    /**
     * Returns false at the first forbidden character found, e.g. "Order/Check" gives false. The
     * stored message ends with a colon so the caller can append the offending name.
     */
    public boolean validateName(String name) {
        int i = 0;
        for (i = 0; i < forbiddenChars.length; i++) {
            if (name.indexOf(forbiddenChars[i]) != -1) {
                errorMsg = "Step name can't contain \"" + forbiddenChars[i] +
                    "\", the Application won't be created. \nTo continue modify Step name: ";
                return false;
            }
        }
        return true;
    }

    /**
     * Processes that ObrinixUtils reports as not deployable for this runtime id are left
     * untouched.
     */
    public void process(StpIntermediateModel im){
        
        for (org.eclipse.stp.im.Process process : im.getProcessCollection()
                .getProcesses()) {
            if(!ObrinixUtils.isProcessDeployableForRuntime(process, getRuntimeId()))
                continue;
            
            // do smart processing
            handleImProcess(im, process);

        }

    }

    /**
     * Only the space character is replaced, so "Check Stock Level" becomes "Check_Stock_Level"
     * while tabs and other whitespace stay as they are.
     */
    public String normalizeName(String name) {

        name = name.replace(' ', '_');

        return name;
    }

    /**
     * Validates and renames steps one at a time. If a later step fails, the steps before it are
     * already renamed when the RuntimeException (errorMsg plus the raw name) leaves the method.
     */
    public void normalizeStepNames(StpIntermediateModel im,
        org.eclipse.stp.im.Process process) {
        String name;
        for (Step aStep : process.getSteps()) {
            name = aStep.getName();
            if (!validateName(name))
                throw new RuntimeException(errorMsg + name);
            else {
                aStep.setName(normalizeName(name));
            }
        }
    }

    public void handleImProcess(StpIntermediateModel im,
        org.eclipse.stp.im.Process process) {

        // normalize the process name ( remove spaces )
        process.setName(normalizeName(process.getName()));
        // normalize the steps names ( remove spaces )
        normalizeStepNames(im, process);

        // mark the process with its technology
        createTechnologyProperty(process, JBI_TECHNOLOGY);

        // Runs first, while Reply steps and the original outgoing transitions of the input/output
        // binding components are still in place.
        handleSynchronizer(im, process);

        handlePipeline(im, process);

        // Runs after the pipeline pass, so steps created there are already in the step list it
        // walks.
        handleWaitEvent(im, process);

        // Runs last and follows first outgoing transitions through the flow as rewritten by the
        // earlier passes.
        handleTimerAggregator(im, process);

    }
    
    /**
     * Adds a model-level service binding with the given name whose im.stepbinding.runtimeID
     * property carries this runtime id. handleSynchronizer calls it once per synchronized
     * candidate, so several bindings with the same name can be appended.
     */
    public void createServiceBindingForRuntime(StpIntermediateModel im, String serviceBindingName) {
        ServiceBinding serviceBinding = this.factory.createServiceBinding();
        serviceBinding.setName(serviceBindingName);
        BasicProperty runtimeIdProperty = this.factory.createBasicProperty();
        runtimeIdProperty.setKey("im.stepbinding.runtimeID");
        runtimeIdProperty.setValue(this.getRuntimeId());
        
        serviceBinding.getProperties().put(runtimeIdProperty.getKey(), runtimeIdProperty);
        
        im.getServicebindings().add(serviceBinding);
    }
    
    /**
     * Returns the first of the step's bindings whose im.stepbinding.runtimeID value equals
     * runtimeId. A binding without that property is logged and skipped. If no binding matches, a
     * warning is logged and null is returned.
     */
    public ServiceBinding getRightStepBinding(Step step) {
        Property runtimPropertyForServiceBinding = null;
        for (ServiceBinding sb : step.getStepbindings()) {
            runtimPropertyForServiceBinding = sb.getProperties().get("im.stepbinding.runtimeID");
            if (runtimPropertyForServiceBinding != null) {
                if (runtimPropertyForServiceBinding.getValue().equals(getRuntimeId())) {
                    return sb;
                }
            } else {
                ObrinixLogger.warning("ServiceBinding[" + sb.getName() + "] -> for Step[" + step.getName() + "] does not have a property called " + "im.pool.runtimeID");
            }
        }
        
        ObrinixLogger.warning("Not found for Step[" + step.getName() + "] a binding for runtime " + "im.pool.runtimeID");
        
        return null;
    }
    
    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }
    
    /**
     *  returns
     *      <li>the value of property if it is a basic property</li>
     *      <li>a string representation of the property otherwise</li>
     *
     * @param ce
     * @param propertyName
     * @return null if property was not found
     */
    public String getBasicPropertyValue(ConfigurableElement ce, String propertyName){
        Property p = ce.getProperties().get(propertyName);
        if(p!=null){
            if(p instanceof BasicProperty)
                return ((BasicProperty)p).getValue();
            else
                return p.toString();
        }
        else return null;
    }

    /**
     * Handles each JBI-HumanTaskEvent or JBI-WaitExternalEvent step with exactly one outgoing
     * transition. A Signal step is placed between it and its destination, and for external waits
     * an EventMatcher step (plus an EventWrapper for web service events) is fed by the external
     * binding step. Everything routes to that Signal step.
     */
    public void handleWaitEvent(StpIntermediateModel im,
        org.eclipse.stp.im.Process aProcess) {
        Transition destinationAfterWaitTransition;
        Step destinationAfterWaitStep;
        List<Step> stepToAddToProcess = new ArrayList<Step>();
        List<Step> replyStepsToRemove = new ArrayList<Step>();
        // Signal, matcher and wrapper steps go into stepToAddToProcess rather than straight into
        // the list this loop is iterating.
        for (Step aStep : aProcess.getSteps()) {
            if (isServiceBinding(aStep, "JBI-HumanTaskEvent") ||
                isServiceBinding(aStep, "JBI-WaitExternalEvent")) {

                // get where to Signal it's Step Source outcoming transition
                if (aStep.getSourceTransitions().size() > 1) {
                    // Thrown when the step has two or more outgoing transitions. The zero case is
                    // caught below when getFirstOutcomingTransition returns null.
                    throw new RuntimeException(
                        " A Wait or HumanTaskEvent Binding could have only one destination ");
                }
                destinationAfterWaitTransition = getFirstOutcomingTransition(aStep);
                if (destinationAfterWaitTransition == null) {
                    throw new RuntimeException(
                        " A Wait or HumanTaskEvent Service Must have one destination ");
                }
                destinationAfterWaitStep = destinationAfterWaitTransition.getTarget();

                // For a wait step named "Approve" the new step is "ApproveSignal", built with the
                // JBI-SignalEvent binding.
                String signalStepName = aStep.getName() +
                    "Signal";

                // create the signal step
                Step signalStep = createStep(im, signalStepName,
                    "JBI-SignalEvent");

                stepToAddToProcess.add(signalStep);

                // Both URIs are computed before the flow is rewired, so destinationURI still names
                // the original successor of the wait step.
                String destinationURI = ObrinixUtils.getStepNameInProcess(
                        aProcess, destinationAfterWaitStep);
                String signalURI = ObrinixUtils.getStepNameInProcess(
                        aProcess, signalStep);
                
                setPropertyOnStep(aStep, "destinationURI", destinationURI);
                setPropertyOnStep(aStep, "signalEndpointURI", signalURI);
                
                // set signal step's destination uri
                setPropertyOnStep(signalStep, "destinationURI", destinationURI);

                // modify execution flow
                destinationAfterWaitTransition.setSource(signalStep);
                // Together with the setSource call above, this turns Approve -> Next into Approve
                // -> ApproveSignal -> Next. The original transition object now starts at the
                // signal step.
                createTransitionAndAddToProcess(aProcess, aStep, signalStep);

                // Null when none of the step's incoming transitions comes from an external event
                // handler binding component. That outcome selects the branches below.
                Transition incomingFromExternalBindingTransition = findTheTransitionComingFromExternalEventHandler(
                        aStep);

                if (incomingFromExternalBindingTransition == null) {
                    // no external event service feeds this step
                    if (isServiceBinding(aStep,
                                "JBI-WaitExternalEvent"))
                        ObrinixLogger.error(
                            " When using a Wait External Event In The Process must be present a service binding belonging to External Event Service");
                    else if (isServiceBinding(aStep,
                                "JBI-HumanTaskEvent")) {
                        // no need to add an event matcher
                        // set property on the JBI-HumanTaskEvent indicating the type of event to handle
                        setPropertyOnStep(aStep, "EventType", "GenericEvent");
                    }
                } else {
                    // an external event service feeds this step
                    if (isServiceBinding(aStep,
                                "JBI-HumanTaskEvent")) {
                        ObrinixLogger.error(
                            " When using a JBI-HumanTaskEvent no External Event Service is Required");
                    } else if (isServiceBinding(aStep,
                                "JBI-WaitExternalEvent")) {
                        // Add EventMatcher Step

                        // get the Step that receives the event from the external binding
                        Step incomingExternalServiceStep = incomingFromExternalBindingTransition.getSource();
                        // File or FTP event binding components give "FileEvent", the web service
                        // one gives "WebserviceEvent", and anything else gives "GenericEvent". The
                        // value is stored on the wait step and later decides whether a wrapper is
                        // needed.
                        String handledEventType = getEventTypeHandled(incomingExternalServiceStep);
                        setPropertyOnStep(aStep, "EventType", handledEventType);
                        
                        // set the signalEndpointURI on the external binding service
                        setSignalEndpointURIOnStep(aProcess, incomingExternalServiceStep, signalStep);

                        // add an event matcher Step
                        String eventMatcherServiceBindingName = "JBI-EventMatcher";
                        // The matcher is named after the wait step, e.g. "ApproveEventMatcher". It
                        // signals the same endpoint the wait step uses.
                        Step eventMatcherStep = createStep(im,
                                aStep.getName() +
                                "EventMatcher",
                                eventMatcherServiceBindingName);

                        setPropertyOnStep(eventMatcherStep,
                            "signalEndpointURI",
                            signalURI);
                        stepToAddToProcess.add(eventMatcherStep);

                        // copy properties from incomingFromExternalBindingTransition to eventMatcherStep
                        String numberOfRulesOnEventAttributeString = getBasicPropertyValue(incomingFromExternalBindingTransition,"NumberOfRulesOnEventAttribute");
                        // Rule definitions sit as properties on the incoming transition itself. A
                        // null count means no rules of that kind, and then nothing is copied.
                        String numberOfRulesOnEventPayloadString = getBasicPropertyValue(incomingFromExternalBindingTransition, "NumberOfRulesOnEventPayload");
                        if(numberOfRulesOnEventAttributeString!= null){
                            // Integer.valueOf throws NumberFormatException for a count that is not
                            // a decimal integer.
                            int numberOfRulesOnEventAttribute = Integer.valueOf(numberOfRulesOnEventAttributeString);
                            setPropertyOnStep(eventMatcherStep, "NumberOfRulesOnEventAttribute", numberOfRulesOnEventAttributeString);
                            
                            String pName;
                            String pValue = null;
                            // With a count of 2 this copies four keys:
                            // RulesOnEventAttibute[0].WaitInstanceAttributeName,
                            // RulesOnEventAttibute[0].EventAttributeName and the same two with
                            // [1]. A missing key is copied as a null value.
                            for(int i=0;i<numberOfRulesOnEventAttribute;i++){
                                               
                                // MessageFormat formats {0} as a locale number, so index 1000
                                // would appear with a grouping separator (e.g. "1,000"). Smaller
                                // indices come out as plain digits.
                                pName = MessageFormat.format("RulesOnEventAttibute[{0}].WaitInstanceAttributeName", i);
                                pValue = getBasicPropertyValue(incomingFromExternalBindingTransition, pName);
                                setPropertyOnStep(eventMatcherStep, pName, pValue);
                                pName = MessageFormat.format("RulesOnEventAttibute[{0}].EventAttributeName", i);
                                pValue = getBasicPropertyValue(incomingFromExternalBindingTransition, pName);
                                setPropertyOnStep(eventMatcherStep, pName, pValue);
                            }
                        }
                        // Same copy as above for payload rules, which carry an XPath expression in
                        // place of an event attribute name.
                        if(numberOfRulesOnEventPayloadString!= null){
                            int numberOfRulesOnEventPayload = Integer.valueOf(numberOfRulesOnEventPayloadString);
                            setPropertyOnStep(eventMatcherStep, "NumberOfRulesOnEventPayload", numberOfRulesOnEventPayloadString);
                            
                            String pName;
                            String pValue = null;
                            for(int i=0;i<numberOfRulesOnEventPayload;i++){

                                pName = MessageFormat.format("RulesOnEventPayload[{0}].WaitInstanceAttributeName", i);
                                pValue = getBasicPropertyValue(incomingFromExternalBindingTransition, pName);
                                setPropertyOnStep(eventMatcherStep, pName, pValue);
                                pName = MessageFormat.format("RulesOnEventPayload[{0}].XPathExpression", i);
                                pValue = getBasicPropertyValue(incomingFromExternalBindingTransition, pName);
                                setPropertyOnStep(eventMatcherStep, pName, pValue);
                            }
                        }
                        
                        // The comparison ignores case, but getEventTypeHandled only ever returns
                        // the exact spelling "WebserviceEvent".
                        if (handledEventType.equalsIgnoreCase(
                                    "WebserviceEvent")) {
                            // The WebserviceEvent event type , requires an event Wrapper
                            String eventWrapperServiceBindingName = "JBI-WrapToEvent";
                            // The wrapper is named after the external binding step, not the wait
                            // step, e.g. "WsInboundEventWrapper".
                            Step eventWrapperStep = createStep(im,
                                    incomingExternalServiceStep.getName() +
                                    "EventWrapper",
                                    eventWrapperServiceBindingName);

                            setPropertyOnStep(eventWrapperStep,
                                "EventType",
                                handledEventType);

                            String eventMatcherURI = ObrinixUtils.getStepNameInProcess(aProcess,
                                    eventMatcherStep);

                            setPropertyOnStep(eventWrapperStep,
                                "eventMatcherURI",
                                eventMatcherURI);

                            
                            setPropertyOnStep(eventWrapperStep,
                                IS_STEP_INTERMEDIATE_EVENT, "true");

                            stepToAddToProcess.add(eventWrapperStep);

                            // modify flow
                            incomingFromExternalBindingTransition.setTarget(eventWrapperStep);
                            // The resulting web service path is External -> EventWrapper ->
                            // EventMatcher -> Signal -> original destination.
                            createTransitionAndAddToProcess(aProcess,
                                eventWrapperStep, eventMatcherStep);
                            createTransitionAndAddToProcess(aProcess,
                                eventMatcherStep, signalStep);
                        } else {
                            // we don't need an event wrapper - modify flow
                            incomingFromExternalBindingTransition.setTarget(eventMatcherStep);
                            // Without a wrapper the external step feeds the matcher directly:
                            // External -> EventMatcher -> Signal.
                            createTransitionAndAddToProcess(aProcess,
                                eventMatcherStep, signalStep);
                        }
                    }
                }
            }
        }
        aProcess.getSteps().removeAll(replyStepsToRemove);
        // Appended after the loop because the loop above iterates this same step list.
        aProcess.getSteps().addAll(stepToAddToProcess);
    }

    /**
     * For each web service, TCP/IP or CXF pipeline step, adds a transformer step with the matching
     * input/output binding component, wired in both directions with the pipeline. For each
     * published subprocess pipeline with Dynamic binding, inserts a service resolver in front of
     * it.
     */
    public void handlePipeline(StpIntermediateModel im,
        org.eclipse.stp.im.Process aProcess) {
        Step pipelineStep;
        Step transformerStep;
        transformerStep = null;
        List<Step> stepToAddToProcess = new ArrayList<Step>();

        for (Iterator<Step> i = aProcess.getSteps().iterator(); i.hasNext();) {
            pipelineStep = i.next();
            if (isServiceBinding(pipelineStep, WEB_SERVICE_PIPELINE) ||
                    isServiceBinding(pipelineStep,
                        TCP_IP_PIPELINE) || isServiceBinding(pipelineStep, CXF_PIPELINE)) {

                // Each pipeline kind maps to one binding component: web service to HTTP, TCP/IP to
                // TCP, CXF to CXF.
                String serviceBindingName = null;
                if (isServiceBinding(pipelineStep, WEB_SERVICE_PIPELINE))
                    serviceBindingName = HTTP_IO_BC;
                if (isServiceBinding(pipelineStep, TCP_IP_PIPELINE))
                    serviceBindingName = TCP_IO_BC;
                if (isServiceBinding(pipelineStep, CXF_PIPELINE))
                    serviceBindingName = CXF_IO_BC;
                
                // Named from the pipeline step plus the transformer suffix. Steps created here are
                // only added after the loop, so they are never visited by it.
                transformerStep = createStep(im,
                        pipelineStep.getName() +
                        ObrinixUtilsConstants.JBI_TRANSFORMER_SUFFIX,
                        serviceBindingName);

                stepToAddToProcess.add(transformerStep);
                // Properties are copied first, so the two set below override any same-named copied
                // values.
                copyAllProperties(pipelineStep, transformerStep);

                setPropertyOnStep(pipelineStep,
                    "transformerStepName",
                    transformerStep.getName());
                setPropertyOnStep(transformerStep,
                    "IsTransformerPipeline",
                    "true");

                // Adds both Pipeline -> Transformer and Transformer -> Pipeline; the pipeline's
                // other transitions are left as they are.
                createTransitionAndAddToProcess(aProcess, pipelineStep,
                    transformerStep);
                createTransitionAndAddToProcess(aProcess, transformerStep,
                    pipelineStep);
            }
            
            // we have a subprocess which is published and uses dynamic binding
            if (isServiceBinding(pipelineStep, SUB_PROCESS_PIPELINE) &&              
                  ("true").equalsIgnoreCase(getBasicPropertyValue(pipelineStep, "FlagIsSubprocessPublished")) &&  
                   DYNAMIC.equalsIgnoreCase(getBasicPropertyValue(pipelineStep, BINDING))){
                
                // Both conditions compare ignoring case, so "TRUE" and "dynamic" also qualify. A
                // missing property yields null, and then the test is false.
                Step serviceResolverStep = createStep(im,
                        pipelineStep.getName() +
                        ObrinixUtilsConstants.JBI_SERVICE_RESOLVER_SUFFIX,
                        SERVICE_RESOLVER);

                stepToAddToProcess.add(serviceResolverStep);                
                copyAllProperties(pipelineStep, serviceResolverStep);
                // The resolver gets every pipeline property except "SubProcess".
                removeStepProperty(serviceResolverStep, "SubProcess");

                // Every transition that pointed at the pipeline step now points at the resolver.
                // After the transition added below, the flow reads Predecessors -> Resolver ->
                // Pipeline.
                for(Transition tr : aProcess.getTransitions()){
                    if(tr.getTarget() == pipelineStep){
                        removeFromStepIncomingTransition(pipelineStep, tr);
                        tr.setTarget(serviceResolverStep);
                    }
                }
                createTransitionAndAddToProcess(aProcess, serviceResolverStep,
                    pipelineStep);
            }            
        }
        aProcess.getSteps().addAll(stepToAddToProcess);

    }

    /**
     * True only when the step's binding for this runtime is one of the three input/output binding
     * components or the subprocess binding component. False when no such binding exists.
     */
    public boolean isCandidateForSynchronizer(Step step) {
        
        ServiceBinding sb = getRightStepBinding(step);
        
        if(sb!=null)
            if (isServiceBinding(sb, HTTP_IO_BC) ||  isServiceBinding(sb, TCP_IO_BC)
                    || isServiceBinding(sb, CXF_IO_BC)
                    || isServiceBinding(sb, SUB_PROCESS_STEP)) {
                return true;
            } else {
                return false;
            }
        
        else
            return false;
    }

    /**
     * For a candidate "HttpIn" the synchronizer is "HttpIn" plus the sync suffix, typed with
     * JBI-Sync or JBI-TransactedSync.
     */
    public Step createSynchronizerStepForStartStep(StpIntermediateModel im,
        Step sourceOfSynchronizer, String synchronizerType) {
        return createStep(im,
            sourceOfSynchronizer.getName() + ObrinixUtilsConstants.JBI_SYNC_SUFFIX,
            synchronizerType);
    }

    /**
     * For processes where stepNumber exceeds 3, each candidate's first outgoing transition is
     * rerouted through a synchronizer that also returns to the candidate. Reply steps, and
     * SubProcess binding component steps where a synchronizer was added, are then removed, and
     * their properties move onto the synchronizer.
     */
    public void handleSynchronizer(StpIntermediateModel im,
        org.eclipse.stp.im.Process process) {

        // Overwritten for every candidate, so the second loop sees only the outcome of the last
        // candidate processed.
        boolean syncAdded = false;
        List<Step> stepToAddToProcess = new ArrayList<Step>();
        List<Step> stepsToRemove = new ArrayList<Step>();
        Transition sourceTransition = null;
        Step destinationStep = null;

        // Holds the last synchronizer created or looked up. The second loop moves subprocess and
        // Reply properties onto this one step.
        Step synchronizerStep = null;

        // store created sync steps to avoid more then one synch step per
        // controlled node
        HashMap<String, Step> synchronizesMap = new HashMap<String, Step>();

        for (Step aStep : process.getSteps()) {
            if (isCandidateForSynchronizer(aStep)) {
                // stepNumber comes from the superclass; only processes for which it exceeds 3 get
                // a synchronizer.
                if (stepNumber(process) > 3) {
                    // Found from the first Reply step in the process, which decides the
                    // synchronizer type for every candidate. When none is found the method returns
                    // at once, so no collected steps are added and the second loop never runs.
                    String replyNodeType = getReplyNodeType(process);
                    if (replyNodeType == null) {
                        // reply node not found
                        ObrinixLogger.error(
                            "JBI-Reply node not found and InOut component used");
                        return; // exit the function
                    }

                    String synchronizerToUse;

                    // A JBI-Reply gives JBI-Sync; a JBI-HibernateTransactedReply gives
                    // JBI-TransactedSync.
                    synchronizerToUse = replyNodeType.equals(REPLY_STEP) ? CLASSIC_SYNCHRONIZER : HIBERNATE_TRANSACTED_SYNCHRONIZER;

                    // create servicebinding specific for a runtime
                    createServiceBindingForRuntime(im, synchronizerToUse);

                    // The candidate's first outgoing transition is detached from the process and
                    // from both end steps before the synchronizer is placed in its path.
                    sourceTransition = getFirstOutcomingTransition(aStep);
                    destinationStep = sourceTransition.getTarget();
                    removeTransitionFromProcess(process, sourceTransition);
                    removeFromStepOutcomingTransition(aStep, sourceTransition);
                    removeFromStepIncomingTransition(destinationStep,
                        sourceTransition);

                    String destinationStepName = destinationStep.getName();
                    if (!synchronizesMap.containsKey(
                                destinationStepName)) {
                        synchronizerStep = createSynchronizerStepForStartStep(im,
                                aStep, synchronizerToUse);
                        synchronizesMap.put(destinationStep.getName(),
                            synchronizerStep);
                        stepToAddToProcess.add(synchronizerStep);
                        createTransitionAndAddToProcess(process,
                            synchronizerStep, destinationStep);
                    } else
                        // get the already added synch from cache
                        synchronizerStep = synchronizesMap.get(destinationStepName);

                    // The candidate gets a round trip to the synchronizer, which is what lets the
                    // reply travel back to the calling binding component.
                    createTransitionAndAddToProcess(process, aStep,
                        synchronizerStep);
                    createTransitionAndAddToProcess(process, synchronizerStep,
                        aStep);

                    syncAdded = true;
                } else {
                    // don't use the Synchronizer
                    sourceTransition = getFirstOutcomingTransition(aStep);
                    // Small processes keep the original transition and only gain a return
                    // transition from the destination back to the candidate.
                    destinationStep = sourceTransition.getTarget();
                    createTransitionAndAddToProcess(process, destinationStep,
                        aStep);
                    syncAdded = false;
                }
            }
        }

        // Second pass. Subprocess binding components are absorbed into the synchronizer when one
        // was added. Otherwise, each step's transitions into Reply steps are retargeted to the
        // synchronizer, or dropped when no synchronizer exists.
        for (Step step : process.getSteps()) {
            if (syncAdded && isServiceBinding(step, SUB_PROCESS_STEP)) {
                
                // we copy all Properties from subprocess step to the synchronizer step
                
                stepsToRemove.add(step);
                
                BasicProperty stepProperty;
                // Each property is rebuilt as a BasicProperty. The cast requires every value to be
                // a String, and a same-named key already on the synchronizer is overwritten.
                for (Map.Entry<String, Property> prop : step.getProperties()) {
                    stepProperty = factory.createBasicProperty();
                    stepProperty.setKey(prop.getKey());
                    stepProperty.setValue(
                        (String) prop.getValue().getValue());
                    synchronizerStep.getProperties().put(
                        stepProperty.getKey(), stepProperty);
                }
                
                // Every incoming and outgoing transition of the absorbed step is detached from its
                // neighbour first and then removed from the process in one call.
                List<Transition> transitionToRemove = new ArrayList<Transition>();
                for (Transition tr : step.getSourceTransitions()) {
                    removeFromStepIncomingTransition(tr.getTarget(), tr);
                    transitionToRemove.add(tr);
                }
                
                for (Transition tr : step.getTargetTransitions()) {
                    removeFromStepOutcomingTransition(tr.getSource(), tr);
                    transitionToRemove.add(tr);
                }
                process.getTransitions().removeAll(transitionToRemove);
                
            } else {
                List<Transition> transitionsToRemoveFromOutcomingTransition = new ArrayList<Transition>();
                for (Transition tr : step.getSourceTransitions()) {
                    Step targetStep = tr.getTarget();
                    // Both Reply variants are removed in either case. Only their incoming
                    // transitions differ: retargeted or deleted.
                    if (isServiceBinding(targetStep, REPLY_STEP) ||
                            isServiceBinding(targetStep,
                                HIBERNATE_TRANSACTED_REPLY_STEP)) {
                        
                        // we copy all Properties from Reply Step to the synchronizer
                        
                        stepsToRemove.add(targetStep);

                        if (syncAdded) {
                            tr.setTarget(synchronizerStep);
                            
                            BasicProperty stepProperty;
                            for (Map.Entry<String, Property> prop : targetStep.getProperties()) {
                                stepProperty = factory.createBasicProperty();
                                stepProperty.setKey(prop.getKey());
                                stepProperty.setValue(
                                    (String) prop.getValue().getValue());
                                synchronizerStep.getProperties().put(
                                    stepProperty.getKey(), stepProperty);
                            }
                        } else {
                            transitionsToRemoveFromOutcomingTransition.add(tr);
                        }
                    }
                }

                // Done after the loop, since the loop iterates the step's own outgoing transition
                // list.
                removeFromStepOutcomingTransition(step,
                    transitionsToRemoveFromOutcomingTransition);
                process.getTransitions().removeAll(transitionsToRemoveFromOutcomingTransition);
            }
        }

        // Removals happen before additions, so a synchronizer added here is never in
        // stepsToRemove.
        process.getSteps().removeAll(stepsToRemove);
        process.getSteps().addAll(stepToAddToProcess);

    }

    /**
     * Scans steps in order and, for each, the targets of its outgoing transitions. The first Reply
     * target found decides the type; JBI-Reply is tested before the transacted variant on each
     * transition. Returns null when no Reply step is targeted.
     */
    public String getReplyNodeType(org.eclipse.stp.im.Process process) {
        String replyNodeType = null;
        Iterator<Step> it = process.getSteps().iterator();
        Step step;
        // The break below only ends the inner loop; this condition stops the outer scan once a
        // type is set.
        while (it.hasNext() && replyNodeType == null) {
            step = it.next();
            for (Iterator iterator = step.getSourceTransitions().iterator();
                    iterator.hasNext();) {
                Transition tr = (Transition) iterator.next();
                if ((isServiceBinding(tr.getTarget(), REPLY_STEP))) {
                    replyNodeType = REPLY_STEP;
                    break;
                } else if ((isServiceBinding(tr.getTarget(),
                                HIBERNATE_TRANSACTED_REPLY_STEP))) {
                    replyNodeType = HIBERNATE_TRANSACTED_REPLY_STEP;
                    break;
                }
            }
        }
        return replyNodeType;
    }

    /**
     * File and FTP event binding components both map to "FileEvent"; any binding not listed,
     * including a missing one, maps to "GenericEvent".
     */
    public String getEventTypeHandled(Step aStep) {
        if (isServiceBinding(aStep,
                    "FileEventBindingComponent") ||
                isServiceBinding(aStep,
                    "FTPEventBindingComponent"))
            return "FileEvent";
        else if (isServiceBinding(aStep,
                    "WebserviceEventBindingComponent"))
            return "WebserviceEvent";
        else
            return "GenericEvent";
    }

    /**
     * Returns the first incoming transition that the superclass check identifies as coming from an
     * external event handler binding component, or null.
     */
    public Transition findTheTransitionComingFromExternalEventHandler(Step aStep) {
        List<Transition> incomingTransitions = aStep.getTargetTransitions();
        for (Iterator iterator = incomingTransitions.iterator();
                iterator.hasNext();) {
            Transition incomingTransition = (Transition) iterator.next();
            if (isIncomingTransitionFromExternalEventHandlerBindingComponent(
                        incomingTransition))
                return incomingTransition;
        }
        return null;
    }

    /**
     * The external binding step is told the signal step's name within the process, so its events
     * reach the signal step.
     */
    public void setSignalEndpointURIOnStep(
        org.eclipse.stp.im.Process process, Step targetStep, Step signalStep) {

        setPropertyOnStep(targetStep, "signalEndpointURI", ObrinixUtils.getStepNameInProcess(process, signalStep));
    }

    /**
     * Resolves the step to its binding for this runtime first; a step without one passes null to
     * the ServiceBinding overload.
     */
    public boolean isServiceBinding(Step step, String serviceBindingName) {
        return isServiceBinding(getRightStepBinding(step), serviceBindingName);

    }

    /**
     * For each JBI-XPathSplitter or JBI-RecipientList step, walks forward along first outgoing
     * transitions to the aggregator of the matching kind, counting nested starters of the same
     * kind. The chosen aggregator's local name is stored under aggregatorEndpoint.
     */
    public void handleTimerAggregator(StpIntermediateModel im,
        org.eclipse.stp.im.Process process) {
        boolean isSplitter;
        boolean isRecipientList;

        for (Step aStep : process.getSteps()) {

            isSplitter = false;
            isRecipientList = false;

            if (isServiceBinding(aStep, "JBI-XPathSplitter"))
                isSplitter = true;
            else if (isServiceBinding(aStep,
                        "JBI-RecipientList"))
                isRecipientList = true;

            // Steps that are neither a splitter nor a recipient list are skipped.
            if (!isSplitter && !isRecipientList)
                continue;

            Transition transition = getFirstOutcomingTransition(aStep);

            if (transition == null)
                throw new RuntimeException(
                    " A Splitter or RecipientList Service must have one destination ");

            // count of splitter depending on other splitters
            // or recipeintLists
            // if counter!=0 and an aggregatorStep is found then it decrements
            // to match the LAST possible splitter that starts it and stop when
            // the counter==0 i.e when the needed Aggregator is reached
            int counter = 0;

            // Walk trace for S1 -> S2 -> Agg1 -> Agg2, all XPath splitter kind: S2 raises counter
            // to 1, Agg1 lowers it to 0, and Agg2 is found with counter 0, so S1 gets Agg2's name.
            Step targetStep = transition.getTarget();
            
            // Guards the walk: reaching an already visited step logs a message and stops without
            // setting the endpoint.
            List<Step> visitedSteps = new ArrayList<Step>();
            visitedSteps.add(targetStep);

            while (targetStep != null) {
                // Only aggregators of the starter's own kind count; a RecipientListAggregator does
                // not close an XPath splitter.
                if ((isSplitter &&
                            isServiceBinding(targetStep,
                                "JBI-SplitterAggregator")) ||
                        (isRecipientList && isServiceBinding(
                                targetStep, "JBI-RecipientListAggregator"))) {
                    // Counter 0 means no nested starter is still open, so this aggregator belongs
                    // to aStep.
                    if (counter == 0) {
                        setPropertyOnStep(aStep, AGGREGATOR_ENDPOINT,
                            ObrinixUtils.getStepLocalNamePart(process,
                                targetStep));
                        break;
                    } else
                        counter--;
                } else if ((isSplitter &&
                        isServiceBinding(targetStep,
                            "JBI-XPathSplitter")) ||
                        (isRecipientList && isServiceBinding(targetStep, "JBI-RecipientList"))) {
                    // Another starter of the same kind opens a nested block whose aggregator must
                    // be skipped.
                    counter++;
                }
                // stop to check based on ending Step if any
                else if (ObrinixUtils.isEndStep(targetStep))
                    break;

                // Only the first outgoing transition is followed, so later branches are never
                // walked. A non-end step with no outgoing transitions makes get(0) throw
                // IndexOutOfBoundsException.
                transition = targetStep.getSourceTransitions().get(0);
                targetStep = transition.getTarget();
                
                // Compared with equals against every step seen so far, including the first target.
                if (visitedSteps.contains(targetStep)) {
                    // we have a cycle
                    ObrinixLogger.info("Cycle encountered during preprocessing of IM in handleTimerAggregator");
                    break;
                }
                visitedSteps.add(targetStep);
            }
            // Reached only when a transition has no target, not after a cycle or an end step.
            if (targetStep == null)
                throw new RuntimeException(
                    " A Splitter or RecipientList must have an Aggregator associated them");
        }

    }

}
