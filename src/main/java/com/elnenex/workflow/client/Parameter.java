package com.elnenex.workflow.client;

import com.elnenex.core.model.util.Classes;
import com.elnenex.core.model.util.NameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Workflow parameter, representing transmittable data
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter implements Serializable {

    private String name;
    @XmlAttribute
    private ParameterType type;
    @XmlAttribute
    private boolean mandatory;
    @XmlAttribute
    private boolean multiValued;
    @XmlAttribute
    private String enumClassName;
    /**
     * Either value or values is used, never both, and the multiValued flag decides which. The
     * accessors below enforce this.
     */
    @XmlElementWrapper
    @XmlElement(name = "valuesChoice")
    private List<NameValuePair> valuesChoices;
    private Object value;
    @XmlElementWrapper
    @XmlElement(name = "value")
    private List<?> values;

    private static final long serialVersionUID = 8614389657578502649L;

    /**
     * @return Parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * @return Parameter type
     */
    public ParameterType getType() {
        return type;
    }

    /**
     * @return 'true' if the parameter is mandatory, 'false' otherwise
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * @return 'true' if the parameter contains multiple values, 'false' otherwise
     */
    public boolean isMultiValued() {
        return multiValued;
    }

    /**
     * @return All possible values for this parameter
     */
    public List<NameValuePair> getValuesChoices() {
        return valuesChoices;
    }

    /**
     * @return Parameter value
     * @throws IllegalAccessError
     *             Parameter contains multiple values
     */
    public Object getValue() throws IllegalAccessError {
        // IllegalAccessError is an Error rather than an Exception, so ordinary catch (Exception)
        // blocks will not catch it.
        if (multiValued) {
            throw new IllegalAccessError("This parameter is multi-valued. Please access its values using getValues()");
        }

        return value;
    }

    /**
     * @param value
     *            The new value to assign to the parameter
     * @throws IllegalAccessError
     *             Parameter contains multiple values
     * @throws IllegalArgumentException
     *             The {@link ParameterType} does not match the parameter type
     */
    public void setValue(Object value) throws IllegalArgumentException, IllegalAccessError {
        if (multiValued) {
            throw new IllegalAccessError("This parameter is multi-valued. Please set its values using setValues(List values)");
        }

        // The class must match exactly, with no subclass or widening: an Integer for a LONG
        // parameter is rejected. A null value throws NullPointerException. The exception thrown is
        // this package's unchecked IllegalArgumentException.
        if (!value.getClass().equals(type.getValueClass())) {
            throw new IllegalArgumentException("Invalid value type");
        }

        this.value = value;
    }

    /**
     * @return List of values
     * @throws IllegalAccessError
     *             Parameter contains single value
     */
    public List<?> getValues() throws IllegalAccessError {
        if (!multiValued) {
            throw new IllegalAccessError("This parameter is not multi-valued. Please access its value using getValue()");
        }

        return values;
    }

    /**
     * @param values
     *            New list of values
     * @throws IllegalAccessError
     *             Parameter contains single value
     * @throws IllegalArgumentException
     *             The {@link ParameterType} does not match the parameter type
     */
    public void setValues(List<?> values) throws IllegalArgumentException, IllegalAccessError {
        if (!multiValued) {
            throw new IllegalAccessError("This parameter is not multi-valued. Please set its value using setValue(Object value)");
        }

        // Every element is checked before assignment, so one bad element leaves the previous list
        // in place. The list is kept by reference, not copied.
        for (Object value : values) {
            if (!value.getClass().equals(getType().getValueClass())) {
                throw new IllegalArgumentException("Invalid value type");
            }
        }

        this.values = values;
    }

    /**
     * Package-private, used only for binding.
     */
    Parameter() {
    }

    /**
     * Create parameter
     * 
     * @param name
     *            Parameter name
     * @param type
     *            Parameter value type
     * @param mandatory
     *            'true' if the parameter is mandatory, 'false' otherwise
     * @param multiValued
     *            'true' if the parameter accept multiple values, 'false' otherwise
     */
    public Parameter(String name, ParameterType type, boolean mandatory, boolean multiValued) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiValued = multiValued;
    }

    /**
     * Create parameter with a list of values choice
     * 
     * @param name
     *            Parameter name
     * @param type
     *            Parameter value type
     * @param mandatory
     *            'true' if the parameter is mandatory, 'false' otherwise
     * @param multiValued
     *            'true' if the parameter accept multiple values, 'false' otherwise
     * @param valuesChoices
     *            Values choices for the parameter
     */
    public Parameter(String name, ParameterType type, boolean mandatory, boolean multiValued, List<NameValuePair> valuesChoices) {
        this(name, type, mandatory, multiValued);

        // A null choices list throws NullPointerException. Each choice's value must have exactly
        // the parameter type's class. The list is kept by reference.
        for (NameValuePair valuesChoice : valuesChoices) {
            if (!valuesChoice.getValue().getClass().equals(type.getValueClass())) {
                throw new IllegalArgumentException("Invalid values choice type");
            }
        }

        this.valuesChoices = valuesChoices;
    }

    /**
     * Create a parameter for an enumeration value
     * 
     * @param name
     *            Parameter name. The values are the enumeration value names
     * @param mandatory
     *            'true' if the parameter is mandatory, 'false' otherwise
     * @param multiValued
     *            'true' if the parameter accept multiple values, 'false' otherwise
     * @param enumClass
     *            Enumeration class from which the enumeration values are extracted
     */
    public Parameter(String name, boolean mandatory, boolean multiValued, Class<? extends Enum<?>> enumClass) {
        // Enum parameters are STRING typed, and each choice pairs toString() with name(). Only the
        // class name is kept, and it is resolved again when needed.
        this(name, ParameterType.STRING, mandatory, multiValued);

        enumClassName = enumClass.getName();

        valuesChoices = new ArrayList<>();
        for (Enum<?> value : (Enum<?>[]) Classes.forName(enumClassName).getEnumConstants()) {
            valuesChoices.add(new NameValuePair(value.toString(), value.name()));
        }
    }

    public Enum<?> getEnumValue() {
        // This only works for single-valued parameters built with the enum constructor. An unknown
        // name makes Enum.valueOf throw java.lang.IllegalArgumentException.
        return getEnumValue((String) getValue());
    }

    public List<Enum<?>> getEnumValues() {
        // This throws IllegalAccessError when the parameter is single-valued.
        List<Enum<?>> enumValues = new ArrayList<>(getValues().size());

        for (Object value : getValues()) {
            enumValues.add(getEnumValue((String) value));
        }

        return enumValues;
    }

    private Enum<?> getEnumValue(String name) {
        // A raw Class is needed because Enum.valueOf requires a type bound that Class<?> cannot
        // satisfy.
        Class clazz = Classes.forName(enumClassName);

        return Enum.valueOf(clazz, name);
    }

}
