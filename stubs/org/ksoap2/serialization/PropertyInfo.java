/*
 * Stand-in for ksoap2's PropertyInfo (ksoap2 is not served by the registries here): one named,
 * typed property of a SOAP request, with the members WebServicesCall calls.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    private String name;
    private Object value;
    private Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Object getType() {
        return type;
    }
}
