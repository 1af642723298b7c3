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

/**
 * Workflow state transition definition
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Transition {

    @XmlAttribute
    private String id;
    @XmlElementWrapper
    @XmlElement(name = "parameter")
    private final List<Parameter> parameters = new ArrayList<>();

    public String getId() {
        return id;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    private Transition() {
    }

    /**
     * @param id
     *            Transition id
     * @param parameters
     *            Parameters required for the transition
     */
    public Transition(String id, List<Parameter> parameters) {
        this.id = id;

        // A null list gives a transition with no parameters.
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                // Defensive copy of each parameter
                if (parameter.getValuesChoices() != null) {
                    // Only name, type, the two flags and choices are carried over. Any value,
                    // values or enum class name on the source is not. Choices are validated again
                    // and shared with the source.
                    this.parameters.add(new Parameter(parameter.getName(), parameter.getType(), parameter.isMandatory(), parameter
                            .isMultiValued(), parameter.getValuesChoices()));
                } else {
                    this.parameters.add(new Parameter(parameter.getName(), parameter.getType(), parameter.isMandatory(), parameter
                            .isMultiValued()));
                }
            }
        }
    }

    /**
     * getValue throws IllegalAccessError for any multi-valued parameter. A later parameter with
     * the same name overwrites an earlier one.
     */
    public Map<String, Object> getParametersValues() {
        Map<String, Object> parametersValues = new HashMap<>();

        for (Parameter parameter : parameters) {
            parametersValues.put(parameter.getName(), parameter.getValue());
        }

        return parametersValues;
    }

}
