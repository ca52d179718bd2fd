/*
 * Base for preprocessors that rewrite an STP intermediate model: subclasses implement process and
 * use these helpers to find services and bindings by case-insensitive name, build steps and
 * transitions, and read or write string properties stored as BasicProperty entries keyed by name
 * in EMF maps. Every new step, transition or property is made through the shared ImFactory held in
 * factory. The property setters put under the given key, so they replace any entry already there.
 */
package org.obrinix.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.stp.im.BasicProperty;
import org.eclipse.stp.im.ImFactory;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.Service;
import org.eclipse.stp.im.ServiceBinding;
import org.eclipse.stp.im.ServiceCollection;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.StpIntermediateModel;
import org.eclipse.stp.im.Transition;

public abstract class AbstractImPreprocessor implements ImPreprocessor {

	/**
	 * Set once in the constructor to the ImFactory singleton; all create helpers below rely on it
	 * being non-null.
	 */
	protected ImFactory factory = null;
	
	public AbstractImPreprocessor() {
		factory = ImFactory.eINSTANCE;		
	}
	

	
	/**
	 * Stored under the fixed key "im.process.technology", so a second call replaces the earlier
	 * technology value.
	 */
	public void createTechnologyProperty(org.eclipse.stp.im.Process process, String technology) {
		BasicProperty technologyProperty = factory.createBasicProperty();
		technologyProperty.setKey("im.process.technology");
		technologyProperty.setValue(technology);
		process.getProperties().put(technologyProperty.getKey(), technologyProperty);
	}

	/**
	 * Compares case-insensitively, so "externaleventservice" matches "ExternalEventService";
	 * assumes the step has a service model with a non-null service name.
	 */
	public static boolean isService(Step aStep, String serviceName) {
		return aStep.getServiceModel().getServiceName().equalsIgnoreCase(serviceName);
	}


	/**
	 * True when the transition comes out of a step whose service is named ExternalEventService, in
	 * any letter case.
	 */
	public static boolean isIncomingTransitionFromExternalEventHandlerBindingComponent(
			Transition t) {
		Step sourceStep = t.getSource();
		return isService(sourceStep,"ExternalEventService");
	}

	/**
	 * Each source value is cast to String, so a non-string property value throws
	 * ClassCastException; fresh BasicProperty objects are put on the target, overwriting same-key
	 * entries and leaving its other properties in place.
	 */
	public void copyAllProperties(Step sourceStep, Step targetStep) {
		EMap<String,Property> sourceProperties = sourceStep.getProperties();
		Iterator<String> iter = sourceProperties.keySet().iterator();
		while(iter.hasNext()){
			String keyProp = iter.next();
			String propertyValue = (String)sourceProperties.get(keyProp).getValue();
			setPropertyOnStep(targetStep, keyProp, propertyValue);
		}
		
	}

	/**
	 * Removal goes through the iterator's own remove so the map is not changed under the running
	 * iteration; since map keys are unique, at most one entry is dropped.
	 */
	public void removeStepProperty(Step aStep, String propertyName) {
		EMap<String, Property> properties = aStep.getProperties();
		Iterator it = properties.iterator();
		while(it.hasNext()){
			Map.Entry<String, Property> entry = (Map.Entry<String, Property>) it.next();
			if (entry.getKey().equals(propertyName))
				it.remove();
		}
	
	}
	
	/**
	 * Returns null when the key is absent; a present entry must be a BasicProperty or the cast
	 * fails.
	 */
	public String getStepProperty(Step aStep, String propertyName){
		EMap<String,Property> sourceProperties = aStep.getProperties();
		if(sourceProperties.get(propertyName)!=null)
			return ((BasicProperty)sourceProperties.get(propertyName)).getValue();
		return null;
	}
	
	/**
	 * Same lookup as getStepProperty, applied to a transition's properties.
	 */
	public String getTransitionProperty(Transition aTransition, String propertyName){
		EMap<String,Property> sourceProperties = aTransition.getProperties();
		if(sourceProperties.get(propertyName)!=null)
			return ((BasicProperty)sourceProperties.get(propertyName)).getValue();
		return null;
	}
	
	

	/**
	 * The argument name is the receiver, so a binding with a null name yields false, while a null
	 * name argument throws.
	 */
	public boolean isServiceBinding(ServiceBinding serviceBinding, String name) {
		return name.equalsIgnoreCase(serviceBinding.getName());
	}


	public void removeTransitionFromProcess(org.eclipse.stp.im.Process process, Transition transition) {
		process.getTransitions().remove(transition);
	}

	public void removeFromStepOutcomingTransition(Step step, Transition transition) {
		step.getSourceTransitions().remove(transition);
	}
	
	public void removeFromStepOutcomingTransition(Step step, List<Transition> transitions) {
		step.getSourceTransitions().removeAll(transitions);
	}

	public void removeFromStepIncomingTransition(Step step, Transition transition) {
		step.getTargetTransitions().remove(transition);
	}
	
	public void addServiceBinding(Step step, ServiceBinding serviceBinding) {
		step.getStepbindings().add(serviceBinding);
	}
	
	/**
	 * The binding is found by case-insensitive name and attached to the step; the new step is not
	 * added to any process here, so the caller must do that.
	 */
	public Step createStep(StpIntermediateModel im, String stepName, String serviceBindingName){
		Step newStep= factory.createStep();
		newStep.setName(stepName);
		addServiceBinding(newStep, findServiceBindingWithName(im, serviceBindingName));
		return newStep;
	}

	public int stepNumber(org.eclipse.stp.im.Process process) {
		return process.getSteps().size();
	}

	/**
	 * Linear scan of the model's service collection; returns the first case-insensitive match, or
	 * null when none matches.
	 */
	public Service findServiceName(StpIntermediateModel im, String name) {
		ServiceCollection sc = im.getServiceCollection();
		for (Iterator iterator = sc.getServices().iterator(); iterator.hasNext();) {
			Service aService = (Service) iterator.next();
			if (aService.getServiceName().equalsIgnoreCase(name)){
				return aService;
			}
		}
		return null;
	}

	/**
	 * Linear scan of the model's bindings, first case-insensitive match wins, null when none
	 * matches.
	 */
	public ServiceBinding findServiceBindingWithName(StpIntermediateModel im, String name) {
		for (Iterator iterator = im.getServicebindings().iterator(); iterator.hasNext();) {
			ServiceBinding aServiceBinding = (ServiceBinding) iterator.next();
			if (aServiceBinding.getName().equalsIgnoreCase(name))
				return aServiceBinding;
		}
		return null;
	}

	/**
	 * Target transitions are those ending at the step, so this is the first incoming one; null
	 * when the list is empty.
	 */
	public Transition getFirstIncomingTransition(Step step) {
		if(step.getTargetTransitions().size()>0)
			return step.getTargetTransitions().get(0);
		return null;
	}

	/**
	 * Source transitions start at the step, so this is the first outgoing one; null when there is
	 * none.
	 */
	public Transition getFirstOutcomingTransition(Step step) {
		if(step.getSourceTransitions().size()>0)
			return step.getSourceTransitions().get(0);
		return null;
	}
	
	/**
	 * Putting under propertyName replaces any existing process property with that key.
	 */
	public void setPropertyOnProcess(org.eclipse.stp.im.Process process, String propertyName, String propertyValue) {
		BasicProperty newProperty = factory.createBasicProperty();
		newProperty.setKey(propertyName);
		newProperty.setValue(propertyValue);
		process.getProperties().put(propertyName, newProperty);
	}
	
	public void setPropertyOnStep(Step step, String propertyName, String propertyValue){
		BasicProperty newProperty = factory.createBasicProperty();
		newProperty.setKey(propertyName);
		newProperty.setValue(propertyValue);
		step.getProperties().put(propertyName, newProperty);
	}

	public void setPropertyOnTransition(Transition t, String propertyName, String propertyValue) {
		BasicProperty newProperty = factory.createBasicProperty();
		newProperty.setKey(propertyName);
		newProperty.setValue(propertyValue);
		t.getProperties().put(propertyName, newProperty);
		
	}

	/**
	 * The new transition carries no properties; it is appended to the process's transition list.
	 */
	public void createTransitionAndAddToProcess(org.eclipse.stp.im.Process process, Step source, Step target) {
		Transition newTransition = factory.createTransition();
		newTransition.setSource(source);
		newTransition.setTarget(target);
		process.getTransitions().add(newTransition);
	}

	/**
	 * The given entries are added to the new transition's own property map before it is appended
	 * to the process.
	 */
	public void createTransitionAndAddToProcess(org.eclipse.stp.im.Process process, Step source,
			Step target, EMap<String, Property> properties) {
		Transition newTransition = factory.createTransition();
		newTransition.setSource(source);
		newTransition.setTarget(target);
		newTransition.getProperties().addAll(properties);
		process.getTransitions().add(newTransition);
	}
	
}
