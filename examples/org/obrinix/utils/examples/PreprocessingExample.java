/*
 * Builds an intermediate model in code and runs both preprocessors over it; its static helpers
 * also build the models used by the preprocessor tests. main starts the activator, creates empty
 * process and service collections, adds one JBI and one jBPM process, runs the JBI preprocessor
 * and then the jBPM one over the whole model, and prints every process. Bindings and services must
 * be added before the steps that use them, because addStep only attaches what the model already
 * holds. Each process carries its runtime id in im.pool.runtimeID, which is what
 * ObrinixUtils.isProcessDeployableForRuntime compares.
 */
package org.obrinix.utils.examples;

import java.util.Map;

import org.eclipse.stp.im.BasicProperty;
import org.eclipse.stp.im.ConfigurableElement;
import org.eclipse.stp.im.ImFactory;
import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.Service;
import org.eclipse.stp.im.ServiceBinding;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.eclipse.stp.im.Transition;
import org.eclipse.stp.im.Variable;
import org.obrinix.utils.ObrinixJBIImPreprocessor;
import org.obrinix.utils.ObrinixJBPMPreprocessor;
import org.obrinix.utils.ObrinixUtilsActivator;

/**
 * A code generator's part: builds a small intermediate model with one process for the JBI
 * runtime and one for the jBPM runtime, runs both preprocessors on it and prints the processes.
 */
public class PreprocessingExample {

	/**
	 * Each process stores one of these ids in im.pool.runtimeID, and the preprocessor constructors
	 * take them too; the tests expect a preprocessor to leave processes of any other id untouched.
	 */
	public static final String JBI_RUNTIME = "jbi-runtime";
	public static final String JBPM_RUNTIME = "jbpm-runtime";

	private static final ImFactory factory = ImFactory.eINSTANCE;

	public static void main(String[] args) throws Exception {
		// Started first because ObrinixUtils.getPreference reads through getDefault(), which stays
		// null until start has run.
		new ObrinixUtilsActivator().start(null);
		StpIntermediateModel im = createModel();
		addOrderProcess(im);
		addApprovalProcess(im);
		// Both preprocessors get the same model object, so the jBPM pass sees the model as the JBI
		// pass left it.
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);
		new ObrinixJBPMPreprocessor(JBPM_RUNTIME).process(im);
		for (Process process : im.getProcessCollection().getProcesses())
			print(process);
	}

	/**
	 * An order process for JBI: an HTTP request is checked by a web service pipeline, waits for
	 * a payment event from a web service, is split by item and aggregated, and answered.
	 */
	public static void addOrderProcess(StpIntermediateModel im) {
		// Bindings must exist before addStep runs, because it looks them up by name and leaves a
		// step unbound when none matches yet.
		addBindings(im, JBI_RUNTIME, "JBI-HTTPInputOutputBindingComponent", "JBI-WebServicePipeline",
				"JBI-WaitExternalEvent", "WebserviceEventBindingComponent", "JBI-XPathSplitter", "JBI-SplitterAggregator",
				"JBI-Reply", "JBI-SignalEvent", "JBI-EventMatcher", "JBI-WrapToEvent");
		addServices(im, "OrderService", "ExternalEventService");
		Process process = addProcess(im, "Order Process", JBI_RUNTIME);
		Step httpIn = addStep(im, process, "Http In", "JBI-HTTPInputOutputBindingComponent", "OrderService");
		Step check = addStep(im, process, "Check Order", "JBI-WebServicePipeline", "OrderService");
		property(check, "WsdlUrl", "http://localhost:8080/check?wsdl");
		Step wait = addStep(im, process, "Wait Payment", "JBI-WaitExternalEvent", "OrderService");
		Step payment = addStep(im, process, "Payment Event", "WebserviceEventBindingComponent", "ExternalEventService");
		Step split = addStep(im, process, "Split Items", "JBI-XPathSplitter", "OrderService");
		Step aggregate = addStep(im, process, "Aggregate Items", "JBI-SplitterAggregator", "OrderService");
		Step reply = addStep(im, process, "Reply", "JBI-Reply", "OrderService");
		// Marks the reply as the end step; ObrinixUtils.isEndStep only checks that this key is
		// present, not its value.
		property(reply, "im.isStepEndEvent", "true");
		addTransition(process, httpIn, check);
		addTransition(process, check, wait);
		// The payment event feeds the wait step. The rule properties on this transition pair a
		// wait-instance attribute with an event attribute, and the tests expect them copied onto
		// the generated event matcher.
		addTransition(process, payment, wait, "NumberOfRulesOnEventAttribute", "1",
				"RulesOnEventAttibute[0].WaitInstanceAttributeName", "orderId",
				"RulesOnEventAttibute[0].EventAttributeName", "paidOrderId");
		addTransition(process, wait, split);
		addTransition(process, split, aggregate);
		addTransition(process, aggregate, reply);
	}

	/**
	 * An approval process for jBPM, its steps bound by their markers: a document is reviewed
	 * under a timer, its status set when approved, then archived by a subprocess while a
	 * notification task (without exits) is created; a rejected one is reworked.
	 */
	public static void addApprovalProcess(StpIntermediateModel im) {
		addBindings(im, JBPM_RUNTIME, "Start", "End", "HumanTask", "Fork", "Join", "Subprocess", "SetStatusTask", "Decision");
		addServices(im, "StartService", "EndService", "TaskService", "RouterService", "ParallelService", "JoinService",
				"SubprocessService");
		Process process = addProcess(im, "Approval", JBPM_RUNTIME);
		// Null binding and service names match nothing in addStep, so these steps start unbound;
		// the tests expect the jBPM preprocessor to bind them.
		Step start = addStep(im, process, "Start", null, null);
		property(start, "im.isStepStartEvent", "true");
		Step review = addStep(im, process, "Review doc", null, null);
		property(review, "TimerType", "AbsoluteExpirationTimer");
		property(review, "AbsoluteExpirationDate", "2027-01-31");
		Step setStatus = addStep(im, process, "Set Status", "SetStatusTask", "TaskService");
		property(setStatus, "Value", "${FROM_INCOMING_TRANSITION_LABEL}");
		Step rework = addStep(im, process, "Rework", null, null);
		Step archive = addStep(im, process, "Archive", "Subprocess", "SubprocessService");
		property(archive, "SubProcess", "Archiving");
		Step notify = addStep(im, process, "Notify", null, null);
		Step end = addStep(im, process, "End", null, null);
		property(end, "im.isStepEndEvent", "true");
		addTransition(process, start, review);
		// Two labelled exits from one step: the tests expect a decision step after Review doc that
		// carries these labels as its outgoing values.
		addTransition(process, review, setStatus, "TransitionLabel", "approved");
		addTransition(process, review, rework, "TransitionLabel", "rejected");
		// Two unlabelled exits from Set Status, which the tests expect to become a fork.
		addTransition(process, setStatus, archive);
		// Notify gets no exit of its own, which is the case the tests expect to be marked
		// NotSignalTask.
		addTransition(process, setStatus, notify);
		addTransition(process, archive, end);
		addTransition(process, rework, end);
	}

	/**
	 * Both collections are created up front because addProcess and addServices add to them
	 * directly.
	 */
	public static StpIntermediateModel createModel() {
		StpIntermediateModel im = factory.createStpIntermediateModel();
		im.setProcessCollection(factory.createProcessCollection());
		im.setServiceCollection(factory.createServiceCollection());
		return im;
	}

	/** Adds a binding for each name, tagged for the runtime as the preprocessors tag their own. */
	public static void addBindings(StpIntermediateModel im, String runtimeId, String... names) {
		// The JBI preprocessor's helper serves both runtimes here, since the runtime id comes from
		// its constructor.
		for (String name : names)
			new ObrinixJBIImPreprocessor(runtimeId).createServiceBindingForRuntime(im, name);
	}

	public static void addServices(StpIntermediateModel im, String... names) {
		for (String name : names) {
			Service service = factory.createService();
			service.setServiceName(name);
			im.getServiceCollection().getServices().add(service);
		}
	}

	/** A process marked with im.pool.runtimeID for the runtime. */
	public static Process addProcess(StpIntermediateModel im, String name, String runtimeId) {
		Process process = factory.createProcess();
		process.setName(name);
		property(process, "im.pool.runtimeID", runtimeId);
		im.getProcessCollection().getProcesses().add(process);
		return process;
	}

	/** A step with the model's first binding and service of those names; either may be null. */
	public static Step addStep(StpIntermediateModel im, Process process, String name, String bindingName, String serviceName) {
		Step step = factory.createStep();
		step.setName(name);
		// Only the first binding with that name is attached, because the isEmpty check skips any
		// later duplicates. equals returns false for a null name, so a null bindingName leaves the
		// step without bindings; services follow the same rule through the null check on the
		// service model.
		for (ServiceBinding binding : im.getServicebindings())
			if (binding.getName().equals(bindingName) && step.getStepbindings().isEmpty())
				step.getStepbindings().add(binding);
		for (Service service : im.getServiceCollection().getServices())
			if (service.getServiceName().equals(serviceName) && step.getServiceModel() == null)
				step.setServiceModel(service);
		process.getSteps().add(step);
		return step;
	}

	/** A transition with the given properties, as key, value, key, value... */
	public static Transition addTransition(Process process, Step source, Step target, String... properties) {
		Transition transition = factory.createTransition();
		transition.setSource(source);
		transition.setTarget(target);
		// Arguments are read in pairs, so the count must be even; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key. For example, ("TransitionLabel",
		// "approved") sets one property.
		for (int i = 0; i < properties.length; i += 2)
			property(transition, properties[i], properties[i + 1]);
		process.getTransitions().add(transition);
		return transition;
	}

	public static void property(ConfigurableElement element, String key, String value) {
		BasicProperty property = factory.createBasicProperty();
		property.setKey(key);
		property.setValue(value);
		// Properties are keyed by their own key, so setting the same key twice replaces the
		// earlier property instead of adding a second one.
		element.getProperties().put(key, property);
	}

	static void print(Process process) {
		System.out.println("Process " + process.getName() + " " + properties(process));
		for (Variable variable : process.getProcessVariables())
			System.out.println("  variable " + variable.getName());
		for (Step step : process.getSteps()) {
			StringBuilder bindings = new StringBuilder();
			for (ServiceBinding binding : step.getStepbindings())
				bindings.append(bindings.length() == 0 ? "" : ", ").append(binding.getName());
			System.out.println("  step " + step.getName() + " (" + bindings + ") " + properties(step));
		}
		for (Transition transition : process.getTransitions())
			System.out.println("  transition " + transition.getSource().getName() + " -> "
					+ transition.getTarget().getName() + " " + properties(transition));
	}

	private static String properties(ConfigurableElement element) {
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, Property> entry : element.getProperties())
			text.append(text.length() == 1 ? "" : ", ").append(entry.getKey()).append('=').append(entry.getValue().getValue());
		return text.append('}').toString();
	}
}
