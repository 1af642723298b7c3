package com.elnenex.workflow.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Transition {

	@XmlAttribute
	private String id;
	
	/**
	 * The list is final and created with the object, so JAXB fills it in place and getParameters
	 * never returns null.
	 */
	@XmlElementWrapper
	@XmlElement(name = "parameter")
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	/**
	 * Gets the transition ID.
	 * @return the ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the modifiable list of parameters.
	 * @return the parameter list.
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	@SuppressWarnings("unused")
	// XML constructor
	private Transition() { }

	/**
	 * Constructor requiring essential fields.
	 * @param id the transition ID.
	 * @param parameters the parameters
	 */
	public Transition(String id, List<Parameter> parameters) {
		// The caller's list and Parameter objects are not kept, so later edits to them do not
		// affect this transition.
		this.id = id;
		// we keep only declaration properties
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				// The constructor with value choices is used only when choices exist. Otherwise
				// the one without them is used.
				if (parameter.getValuesChoices() != null) {
					this.parameters.add(new Parameter(
							parameter.getName(),
							parameter.getType(),
							parameter.isMandatory(),
							parameter.isMultiValued(),
							parameter.getValuesChoices()));
				}
				else {
					this.parameters.add(new Parameter(
							parameter.getName(),
							parameter.getType(),
							parameter.isMandatory(),
							parameter.isMultiValued()));
				}
			}
		}

	}
	
	/**
	 * Gets the values identified by parameter name.
	 * @return the values.
	 */
	public Map<String, Object> getParametersValues() {
		// A new map is built on each call. If two parameters share a name, the later one's value
		// replaces the earlier.
		Map<String, Object> parametersValues = new HashMap<String, Object>();
		for (Parameter parameter : parameters) {
			parametersValues.put(parameter.getName(), parameter.getValue());
		}
		return parametersValues;
	}

	@Override
	public String toString() {
		// For example, id "approve" with 2 parameters gives "approve [with 2 parameters]". With no
		// parameters, only the id is returned.
		return parameters.isEmpty() ?
				id:
					String.format("%s [with %d parameters]", id, parameters.size());
	}

}
