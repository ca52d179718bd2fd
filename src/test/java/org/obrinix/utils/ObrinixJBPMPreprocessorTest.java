/*
 * Tests of the jBPM preprocessor's rewrites, starting from the example's approval process, whose
 * bindings and services stay registered for the graphs that later tests build. Workflow
 * preferences are written into the activator's store before preprocessing, as the Workflow page
 * would write them. Each test runs process(im) once and checks the bindings, the inserted decision
 * and fork steps, the exit expressions, the timer and the status variables.
 */
package org.obrinix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obrinix.utils.examples.PreprocessingExample.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.eclipse.stp.im.Transition;
import org.eclipse.stp.im.Variable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obrinix.utils.preference.ObrinixPreferenceConstants;

/**
 * ObrinixJBPMPreprocessor.process(im), with the Workflow preferences set in the plug-in's store
 * as the Workflow page sets them.
 */
class ObrinixJBPMPreprocessorTest extends PluginTestBase {

	IPreferenceStore store;
	StpIntermediateModel im;
	Process process;

	@BeforeEach
	void createModelWithTheExampleProcess() {
		// Preferences set through this store are the ones the preprocessor reads through
		// ObrinixUtils.getPreference.
		store = ObrinixUtilsActivator.getDefault().getPreferenceStore();
		im = createModel();
		addApprovalProcess(im);
		process = im.getProcessCollection().getProcesses().get(0);
	}

	/**
	 * Replaces the approval process with an empty one, while the bindings and services it
	 * registered stay in the model for new steps to use.
	 */
	private void newProcess() {
		im.getProcessCollection().getProcesses().clear();
		process = addProcess(im, "P", JBPM_RUNTIME);
	}

	private void preprocess() {
		new ObrinixJBPMPreprocessor(JBPM_RUNTIME).process(im);
	}

	@Test
	void theExampleApprovalProcessIsRewritten() {
		preprocess();

		assertEquals("JBPM", value(process, "im.process.technology"));
		assertBound("Start", "Start", "StartService");
		assertBound("Review doc", "HumanTask", "TaskService");
		assertBound("End", "End", "EndService");

		// Review doc has two labelled exits, so a decision step is expected after it: Review doc
		// keeps a single exit, the labels become OutGoingValue[0] and [1] in transition order, and
		// each exit gets a JSPEL expression over InstanceStatus.
		Step decision = step("Review doc_Decision");
		assertBound("Review doc_Decision", "Decision", "RouterService");
		assertTrue(linked(step("Review doc"), decision) && linked(decision, step("Set Status")) && linked(decision, step("Rework")));
		assertEquals(1, step("Review doc").getSourceTransitions().size());
		assertEquals("approved", value(decision, "OutGoingValue[0]"));
		assertEquals("rejected", value(decision, "OutGoingValue[1]"));
		Transition approved = decision.getSourceTransitions().get(0);
		assertEquals("#{InstanceStatus=='approved'}", value(approved, "Expression"));
		assertEquals("JSPEL", value(approved, "ExpressionLanguage"));
		assertEquals("true", value(step("Review doc"), "has_conditional_exit"));

		// Set Status has two unlabelled exits, so a fork step named with a _Fork suffix is
		// expected between it and Archive and Notify.
		Step fork = step("Set Status_Fork");
		assertBound("Set Status_Fork", "Fork", "ParallelService");
		assertTrue(linked(step("Set Status"), fork) && linked(fork, step("Archive")) && linked(fork, step("Notify")));

		// The timer destination is expected to combine the step name, "to" and the step its exit
		// now leads to, which is the inserted decision. The first process variable is expected to
		// hold the absolute date under a name derived from the timer's name.
		Step review = step("Review doc");
		String timerName = value(review, "TimerName");
		assertTrue(timerName.startsWith("timerReview doc"));
		assertEquals("Review doctoReview doc_Decision", value(review, "TimerDestination"));
		assertEquals("AbsoluteDateFor" + timerName + "->java.util.Date(2027-01-31)", variables().get(0));

		// Notify has no exits, so it is marked NotSignalTask and Rework is not. The
		// ${FROM_INCOMING_TRANSITION_LABEL} placeholder on Set Status is expected to be replaced
		// by the label of its incoming exit, "approved".
		assertEquals("true", value(step("Notify"), "NotSignalTask"));
		assertNull(value(step("Rework"), "NotSignalTask"));
		assertEquals("true", value(step("Archive"), "im.isStepSubprocess"));
		assertEquals("approved", value(step("Set Status"), "Value"));
		assertEquals("Set Status_Fork", value(fork, "jbpm_step_name"));
	}

	@Test
	void gatewaysAreBoundAsDecisionForkOrJoin() {
		newProcess();
		Step a = addStep(im, process, "A", "HumanTask", "TaskService");
		Step choose = addStep(im, process, "Choose", null, null);
		property(choose, "im.isExclusiveGateway", "true");
		Step split = addStep(im, process, "Split", null, null);
		property(split, "im.isParallelGateway", "true");
		Step b = addStep(im, process, "B", "HumanTask", "TaskService");
		Step c = addStep(im, process, "C", "HumanTask", "TaskService");
		Step join = addStep(im, process, "Join", null, null);
		property(join, "im.isParallelGateway", "true");
		addTransition(process, a, choose);
		addTransition(process, choose, split, "TransitionLabel", "go");
		addTransition(process, choose, c);
		addTransition(process, split, b);
		addTransition(process, split, c);
		addTransition(process, b, join);
		addTransition(process, c, join);
		addTransition(process, join, a);
		preprocess();

		assertBound("Choose", "Decision", "RouterService");
		assertEquals("go", value(choose, "OutGoingValue[0]"));
		assertNull(value(choose, "OutGoingValue[1]"));
		assertEquals("true", value(a, "has_conditional_exit"));
		assertBound("Split", "Fork", "ParallelService");
		assertBound("Join", "Join", "JoinService");
		assertNull(step("Split_Fork"));
	}

	@Test
	void conditionsReadTheTaskOrSubprocessStatusVariableWhenSoPreferred() {
		store.setValue(ObrinixPreferenceConstants.P_WF_BIND_VARIABLE_FOR_CONDITION, "$TaskInstanceVariableStatus");
		newProcess();
		Step task = addStep(im, process, "Check it", "HumanTask", "TaskService");
		Step call = addStep(im, process, "Call", "Subprocess", "SubprocessService");
		property(call, "SubProcess", "Billing");
		Step gateway = addStep(im, process, "Paid?", null, null);
		property(gateway, "im.isExclusiveGateway", "true");
		Transition fromTask = addTransition(process, task, call, "TransitionLabel", "ok");
		addTransition(process, task, gateway);
		addTransition(process, call, gateway);
		Transition fromGateway = addTransition(process, gateway, task, "TransitionLabel", "no");
		// EList.move(0, 1) moves the transition from Call to the front of the gateway's incoming
		// list, and the expected gateway expression then names the subprocess's status.
		gateway.getTargetTransitions().move(0, 1);
		preprocess();

		assertEquals("#{TaskInstanceStatus_Check_it=='ok'}", value(fromTask, "Expression"));
		assertEquals("#{SubprocessStatus_Billing=='no'}", value(fromGateway, "Expression"));
	}

	@Test
	void twoDefaultExitsBesideALabelledOneThrow() {
		newProcess();
		Step a = addStep(im, process, "A", "HumanTask", "TaskService");
		addTransition(process, a, addStep(im, process, "B", "HumanTask", "TaskService"), "TransitionLabel", "b");
		addTransition(process, a, addStep(im, process, "C", "HumanTask", "TaskService"));
		addTransition(process, a, addStep(im, process, "D", "HumanTask", "TaskService"));

		RuntimeException e = assertThrows(RuntimeException.class, this::preprocess);
		assertTrue(e.getMessage().startsWith("Step [A]"));
	}

	@Test
	void aTimerStepKeepsItsExpirationTransitionBesideItsOtherExit() {
		newProcess();
		Step task = addStep(im, process, "T", "HumanTask", "TaskService");
		property(task, "TimerType", "RelativeExpirationTimer");
		addTransition(process, task, addStep(im, process, "Next", "HumanTask", "TaskService"));
		addTransition(process, task, addStep(im, process, "Late", "HumanTask", "TaskService"), "IsTransitionForTimerExpriration", "true");
		preprocess();

		assertNull(step("T_Fork"));
		assertTrue(linked(task, step("Next")) && linked(task, step("Late")));
		assertEquals("TtoLate", value(task, "TimerDestination"));
	}

	@Test
	void statusPreferencesCreateTheVariablesAndThePropertiesNamingThem() {
		store.setValue(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_PROCESS_STATUS, true);
		store.setValue(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_TASK_STATUS, true);
		store.setValue(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS, true);
		preprocess();

		List<String> variables = variables();
		assertTrue(variables.containsAll(List.of("InstanceStatus", "TaskInstanceStatus_Review_doc", "TaskInstanceStatus_Notify", "SubprocessStatus_Archiving")));
		assertTrue(!variables.contains("TaskInstanceStatus_Start") && !variables.contains("TaskInstanceStatus_Archive"));
		assertEquals("InstanceStatus", value(process, "ProcessInstanceStatusVariableName"));
		assertEquals("TaskInstanceStatus_Review_doc", value(step("Review doc"), "TaskInstanceStatusVariableName"));
		assertEquals("InstanceStatus", value(step("Archive"), "MappedSubProcessVariableName"));
		assertEquals("SubprocessStatus_Archiving", value(step("Archive"), "MappedInMainProcessVariableName"));
		assertEquals("SubprocessStatus_Archiving", value(process, "SubprocessStatusVariableName"));
	}

	@Test
	void aProcessOfAnotherRuntimeIsUntouched() {
		// Putting the same key replaces the runtime id, so the approval process no longer matches
		// JBPM_RUNTIME.
		property(process, "im.pool.runtimeID", "another-runtime");
		preprocess();

		assertNull(value(process, "im.process.technology"));
		assertTrue(step("Start").getStepbindings().isEmpty());
		assertNull(step("Review doc_Decision"));
	}

	/**
	 * Only the first binding is checked, together with the service model.
	 */
	private void assertBound(String stepName, String bindingName, String serviceName) {
		Step step = step(stepName);
		assertEquals(bindingName, step.getStepbindings().get(0).getName());
		assertEquals(serviceName, step.getServiceModel().getServiceName());
	}

	/**
	 * Names are returned in the process's variable order, which the timer test relies on through
	 * get(0).
	 */
	private List<String> variables() {
		List<String> names = new ArrayList<String>();
		for (Variable variable : process.getProcessVariables())
			names.add(variable.getName());
		return names;
	}

	private Step step(String name) {
		return step(process, name);
	}
}
