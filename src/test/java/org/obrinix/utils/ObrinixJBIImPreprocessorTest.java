/*
 * Tests of the JBI preprocessor's rewrites. Each test builds a process with the example's helpers,
 * runs process(im) once and checks the resulting steps, bindings, properties and transitions.
 * Before each test the model gets every binding and both services that the tests use, because
 * addStep can only attach what already exists. The expected names show spaces turned into
 * underscores, and generated steps named after their source step plus a suffix such as Sync,
 * Transformer, Signal, EventMatcher or ServiceResolver.
 */
package org.obrinix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obrinix.utils.examples.PreprocessingExample.*;

import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ObrinixJBIImPreprocessor.process(im), on models built as the preprocessing example builds them. */
class ObrinixJBIImPreprocessorTest extends PluginTestBase {

	StpIntermediateModel im;
	Process process;

	@BeforeEach
	void createModelWithAProcess() {
		im = createModel();
		// Bindings from both the request-reply and the event families are registered once here, so
		// each test only adds steps and transitions.
		addBindings(im, JBI_RUNTIME, "JBI-Bean", "JBI-HTTPInputOutputBindingComponent", "JBI-Reply",
				"JBI-HibernateTransactedReply", "JBI-SubProcess", "JBI-ServiceResolver", "JBI-HumanTaskEvent",
				"JBI-WaitExternalEvent", "FileEventBindingComponent", "JBI-SignalEvent", "JBI-EventMatcher",
				"JBI-XPathSplitter", "JBI-SplitterAggregator");
		addServices(im, "AService", "ExternalEventService");
		process = addProcess(im, "P", JBI_RUNTIME);
	}

	@Test
	void theExampleOrderProcessIsRewritten() {
		// The empty process "P" from setUp is dropped so that the order process is the only one
		// and sits at index 0.
		im.getProcessCollection().getProcesses().clear();
		addOrderProcess(im);
		process = im.getProcessCollection().getProcesses().get(0);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertEquals("Order_Process", process.getName());
		assertEquals("JBI", value(process, "im.process.technology"));
		Step httpIn = step("Http_In"), check = step("Check_Order"), wait = step("Wait_Payment");
		Step sync = step("Http_InSync"), split = step("Split_Items"), aggregate = step("Aggregate_Items");
		assertEquals("JBI-Sync", sync.getStepbindings().get(0).getName());
		// The expected shape for this five-step chain: the HTTP entry's direct link to Check Order
		// is replaced by a JBI-Sync step in between. The sync also links back to the entry and
		// receives the aggregator's exit, the Reply step is removed, and the sync takes over the
		// end marker.
		assertTrue(linked(httpIn, sync) && linked(sync, check) && linked(sync, httpIn) && linked(aggregate, sync));
		assertFalse(linked(httpIn, check));
		assertNull(step("Reply"));
		assertEquals("true", value(sync, "im.isStepEndEvent"));

		// A web-service pipeline is expected to gain a transformer step, bound as an HTTP
		// component, that carries the pipeline's WsdlUrl and is linked both ways with the
		// pipeline.
		Step transformer = step("Check_Order" + ObrinixUtilsConstants.JBI_TRANSFORMER_SUFFIX);
		assertEquals("JBI-HTTPInputOutputBindingComponent", transformer.getStepbindings().get(0).getName());
		assertEquals("http://localhost:8080/check?wsdl", value(transformer, "WsdlUrl"));
		assertTrue(linked(check, transformer) && linked(transformer, check));

		// A web-service event is expected to run through wrapper, matcher and signal steps. The
		// signal steps in between the wait step and its old successor, and each generated step
		// names the next one by its full URI.
		Step signal = step("Wait_PaymentSignal"), matcher = step("Wait_PaymentEventMatcher");
		Step wrapper = step("Payment_EventEventWrapper");
		assertTrue(linked(wait, signal) && linked(signal, split) && !linked(wait, split));
		assertTrue(linked(step("Payment_Event"), wrapper) && linked(wrapper, matcher) && linked(matcher, signal));
		assertEquals("WebserviceEvent", value(wait, "EventType"));
		// The URIs follow ObrinixUtils.getStepNameInProcess: the base name space preference as set
		// in this store, then the rewritten process name, a colon and the step name.
		String base = "urn:eng:obrinix:processes:Order_Process:";
		assertEquals(base + "Wait_PaymentSignal", value(matcher, "signalEndpointURI"));
		assertEquals(base + "Split_Items", value(signal, "destinationURI"));
		assertEquals(base + "Wait_PaymentEventMatcher", value(wrapper, "eventMatcherURI"));
		assertEquals("paidOrderId", value(matcher, "RulesOnEventAttibute[0].EventAttributeName"));

		// The splitter records its aggregator by plain step name, not by URI.
		assertEquals("Aggregate_Items", value(split, "aggregatorEndpoint"));
	}

	@Test
	void aSlashInAStepNameThrowsWithItsMessage() {
		// The step name is checked before any rewrite, and the message is expected to end with the
		// offending name.
		addStep(im, process, "a/b", "JBI-Bean", "AService");
		RuntimeException e = assertThrows(RuntimeException.class, () -> new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im));
		assertTrue(e.getMessage().startsWith("Step name can't contain \"/\""));
		assertTrue(e.getMessage().endsWith("a/b"));
	}

	@Test
	void aTransactedReplySelectsTheTransactedSynchronizer() {
		// Two steps lie between the entry and the transacted reply. This is the case that is
		// expected to produce a synchronizer, here the transacted kind, which inherits the reply's
		// Table property.
		Step in = addStep(im, process, "In", "JBI-HTTPInputOutputBindingComponent", "AService");
		Step a = addStep(im, process, "A", "JBI-Bean", "AService");
		Step b = addStep(im, process, "B", "JBI-Bean", "AService");
		Step reply = addStep(im, process, "R", "JBI-HibernateTransactedReply", "AService");
		property(reply, "Table", "orders");
		addTransition(process, in, a);
		addTransition(process, a, b);
		addTransition(process, b, reply);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		Step sync = step("InSync");
		assertEquals("JBI-TransactedSync", sync.getStepbindings().get(0).getName());
		assertEquals("orders", value(sync, "Table"));
		assertTrue(linked(b, sync));
		assertNull(step("R"));
	}

	@Test
	void threeStepsGetAReverseTransitionInsteadOfASynchronizer() {
		// With only one step between entry and reply, no synchronizer is expected. The reply is
		// removed and a→in is added, so the two remaining transitions are in→a and a→in.
		Step in = addStep(im, process, "In", "JBI-HTTPInputOutputBindingComponent", "AService");
		Step a = addStep(im, process, "A", "JBI-Bean", "AService");
		Step reply = addStep(im, process, "R", "JBI-Reply", "AService");
		addTransition(process, in, a);
		addTransition(process, a, reply);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertTrue(linked(in, a) && linked(a, in));
		assertNull(step("InSync"));
		assertNull(step("R"));
		assertEquals(2, process.getTransitions().size());
	}

	@Test
	void aSubProcessBindingComponentOfThreeStepsStaysWithAReverseTransition() {
		// This binding is missing from setUp, so it is registered before addStep, which would
		// otherwise leave In unbound.
		addBindings(im, JBI_RUNTIME, "JBI-SubProcessBindingComponent");
		Step in = addStep(im, process, "In", "JBI-SubProcessBindingComponent", "AService");
		property(in, "SubProcessName", "Child");
		Step a = addStep(im, process, "A", "JBI-Bean", "AService");
		addTransition(process, in, a);
		addTransition(process, a, addStep(im, process, "R", "JBI-Reply", "AService"));
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertTrue(linked(in, a) && linked(a, in));
		assertEquals("Child", value(step("In"), "SubProcessName"));
		assertNull(step("R"));
	}

	@Test
	void aPublishedDynamicSubProcessGetsAServiceResolverInFront() {
		// Only the subprocess flagged as published gets a resolver in front. The resolver copies
		// Binding but not SubProcess, and the unpublished step keeps its direct incoming link.
		Step a = addStep(im, process, "A", "JBI-Bean", "AService");
		Step sub = addStep(im, process, "Sub", "JBI-SubProcess", "AService");
		property(sub, "FlagIsSubprocessPublished", "true");
		property(sub, "Binding", "Dynamic");
		property(sub, "SubProcess", "Child");
		addTransition(process, a, sub);
		Step unpublished = addStep(im, process, "Unpublished", "JBI-SubProcess", "AService");
		property(unpublished, "Binding", "Dynamic");
		addTransition(process, sub, unpublished);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		Step resolver = step("Sub" + ObrinixUtilsConstants.JBI_SERVICE_RESOLVER_SUFFIX);
		assertEquals("JBI-ServiceResolver", resolver.getStepbindings().get(0).getName());
		assertTrue(linked(a, resolver) && linked(resolver, sub) && !linked(a, sub));
		assertEquals("Dynamic", value(resolver, "Binding"));
		assertNull(value(resolver, "SubProcess"));
		assertNull(step("Unpublished" + ObrinixUtilsConstants.JBI_SERVICE_RESOLVER_SUFFIX));
		assertTrue(linked(sub, unpublished));
	}

	@Test
	void waitsWithoutAWrapper() {
		// A human-task event is expected to be a GenericEvent with only a signal step. A file
		// event is expected to become a FileEvent with a matcher that carries the payload rules,
		// but with no wrapper, unlike the web-service event in the order process.
		Step task = addStep(im, process, "Task", "JBI-HumanTaskEvent", "AService");
		Step wait = addStep(im, process, "Wait", "JBI-WaitExternalEvent", "AService");
		Step file = addStep(im, process, "File", "FileEventBindingComponent", "ExternalEventService");
		Step end = addStep(im, process, "End", "JBI-Bean", "AService");
		addTransition(process, task, end);
		addTransition(process, file, wait, "NumberOfRulesOnEventPayload", "1",
				"RulesOnEventPayload[0].XPathExpression", "/order/id");
		addTransition(process, wait, end);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertEquals("GenericEvent", value(task, "EventType"));
		assertTrue(linked(task, step("TaskSignal")) && linked(step("TaskSignal"), end));
		assertEquals("FileEvent", value(wait, "EventType"));
		Step matcher = step("WaitEventMatcher");
		assertTrue(linked(file, matcher) && linked(matcher, step("WaitSignal")));
		assertEquals("/order/id", value(matcher, "RulesOnEventPayload[0].XPathExpression"));
		assertNull(step("FileEventWrapper"));
	}

	@Test
	void nestedSplittersSkipTheInnerAggregatorsAndAnEndStepStopsTheWalk() {
		// The outer splitter's walk passes the inner splitter and its aggregator and pairs with
		// OuterAgg. The lone splitter reaches the end step Stop before any aggregator, so it gets
		// no aggregatorEndpoint.
		Step lone = addStep(im, process, "Lone", "JBI-XPathSplitter", "AService");
		Step outer = addStep(im, process, "Outer", "JBI-XPathSplitter", "AService");
		Step inner = addStep(im, process, "Inner", "JBI-XPathSplitter", "AService");
		Step innerAggregator = addStep(im, process, "InnerAgg", "JBI-SplitterAggregator", "AService");
		Step outerAggregator = addStep(im, process, "OuterAgg", "JBI-SplitterAggregator", "AService");
		addTransition(process, outer, inner);
		addTransition(process, inner, innerAggregator);
		addTransition(process, innerAggregator, outerAggregator);
		Step stop = addStep(im, process, "Stop", "JBI-Bean", "AService");
		property(stop, "im.isStepEndEvent", "true");
		addTransition(process, lone, stop);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertEquals("OuterAgg", value(outer, "aggregatorEndpoint"));
		assertEquals("InnerAgg", value(inner, "aggregatorEndpoint"));
		assertNull(value(lone, "aggregatorEndpoint"));
	}

	@Test
	void aProcessOfAnotherRuntimeIsUntouched() {
		// The slash in a step name would throw if this process were checked. Removing the JBI
		// process leaves only this one, so a clean run with the name unchanged shows that it was
		// skipped.
		Process other = addProcess(im, "Other Process", "another-runtime");
		addStep(im, other, "a/b", "JBI-Bean", "AService");
		im.getProcessCollection().getProcesses().remove(process);
		new ObrinixJBIImPreprocessor(JBI_RUNTIME).process(im);

		assertEquals("Other Process", other.getName());
		assertNull(value(other, "im.process.technology"));
	}

	private Step step(String name) {
		return step(process, name);
	}
}
