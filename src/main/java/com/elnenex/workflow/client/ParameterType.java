/*
 * Lists the value types a workflow Parameter accepts, each tied to the exact class that Parameter
 * compares values against.
 */
package com.elnenex.workflow.client;

/**
 * Allowed workflow parameter types
 * 
 */
public enum ParameterType {
    STRING(String.class),
    BOOLEAN(Boolean.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    BYTES(byte[].class);

    private final Class<?> valueClass;

    public Class<?> getValueClass() {
        return valueClass;
    }

    ParameterType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }
}
