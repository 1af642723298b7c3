package com.elnenex.core.service.util.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A wrapper for a Map whose keys and values are all of only two types.
 * The serialised form of the map is a simplified XML form of the
 * map implemented using JAXB.
 */
@XmlRootElement(name = "map")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapWrapper {

    /**
     * Both classes come from the last entry added, and both stay null for an empty map. Each
     * entry records its own classes, which getValue decodes with.
     */
    @XmlAttribute
    private Class<?> keysClass;

    @XmlAttribute
    private Class<?> valuesClass;

    @XmlElement(name = "entry")
    private final List<Entry> map = new ArrayList<>();

    @SuppressWarnings("unused")
    private MapWrapper() {}

    /**
     * Build a MapWrapper.
     * @param map a map.
     */
    public MapWrapper(final Map<?, ?> map ) {
        // A null key or value fails here on getClass.
        for (Map.Entry<?, ?> entry: map.entrySet()) {
            keysClass = entry.getKey().getClass();
            valuesClass = entry.getValue().getClass();
            this.map.add(new Entry(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Get the map that this MapWrapper encloses.
     * @param keyClass the class of the keys.
     * @param valueClass the class of the values.
     * @return a map.
     */
    public <KeyType, ValueType> Map<KeyType, ValueType> getMap(final Class<KeyType> keyClass, final Class<ValueType> valueClass) {
        // LinkedHashMap keeps entries in the order they were stored, which is the original map's
        // iteration order.
        Map<KeyType, ValueType> map = new LinkedHashMap<>();
        for (Entry entry: this.map) {
            map.put(entry.getKey(keyClass), entry.getValue(valueClass));
        }
        return map;
    }

    /**
     * Return the MapWrapper as an encoded string.
     * @return the encoded map.
     */
    public String marshal() {
        StringWriter writer = new StringWriter();
        JAXB.marshal(this, writer);
        return writer.toString();
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Entry {

        @XmlAttribute
        private Class<?> keyClass;

        @XmlAttribute
        private Class<?> valueClass;

        private String encodedKey;

        private String encodedValue;

        @SuppressWarnings("unused")
        private Entry() {}

        @SuppressWarnings("unchecked")
        Entry(final Object key, final Object value) {
            this.keyClass = key.getClass();
            this.valueClass = value.getClass();
            Writer writer = new StringWriter();
            JAXB.marshal(key, writer);
            this.encodedKey = writer.toString();
            ListWrapper listWrapper;
            writer = new StringWriter();
            // Arrays, lists and maps are wrapped so that their items are encoded one by one.
            // Arrays must hold reference types, since they are cast to Object[].
            if (valueClass.isArray()) {
                listWrapper = new ListWrapper(Arrays.asList((Object[])value));
                JAXB.marshal(listWrapper, writer);
            } else if (List.class.isAssignableFrom(valueClass)) {
                listWrapper = new ListWrapper((List<Object>) value);
                JAXB.marshal(listWrapper, writer);
            } else if (Map.class.isAssignableFrom(valueClass)) {
                // Nested maps recurse through MapWrapper, so any depth is encoded.
                MapWrapper mapWrapper = new MapWrapper((Map<Object,Object>) value);
                JAXB.marshal(mapWrapper, writer);
            } else {
                JAXB.marshal(value, writer);
            }
            this.encodedValue = writer.toString();
        }

        public <KeyType> KeyType getKey(final Class<KeyType> keyClass) {
            // Unmarshals with the recorded key class; keyClass is used only for the cast.
            return keyClass.cast(JAXB.unmarshal(new StringReader(this.encodedKey), this.keyClass));
        }

        public <ValueType> ValueType getValue(final Class<ValueType> valueClass) {
            ListWrapper listWrapper;
            MapWrapper mapWrapper;
            // The branch follows the recorded valueClass, so the caller may ask for a more general
            // type than the one stored. Arrays are the exception: an array class does not come
            // back from the encoding, so the caller must ask for an array type.
            if (valueClass.isArray()) {
                listWrapper = JAXB.unmarshal(new StringReader(encodedValue), ListWrapper.class);
                List<Object> list = listWrapper.getList(Object.class);
                // An array of the requested component type is created. An item that does not fit
                // throws ArrayStoreException.
                return valueClass.cast(list.toArray((Object[])Array.newInstance(valueClass.getComponentType(), 0)));
            } else if (List.class.isAssignableFrom(this.valueClass)) {
                listWrapper = JAXB.unmarshal(new StringReader(encodedValue), ListWrapper.class);
                return valueClass.cast(listWrapper.getList(Object.class));
            } else if (Map.class.isAssignableFrom(this.valueClass)) {
                mapWrapper = JAXB.unmarshal(new StringReader(encodedValue), MapWrapper.class);
                // Inner keys and values are decoded with each inner entry's recorded classes.
                return valueClass.cast(mapWrapper.getMap(Object.class, Object.class));
            }
            // Plain values are unmarshalled with the recorded valueClass.
            return valueClass.cast(JAXB.unmarshal(new StringReader(encodedValue), this.valueClass));
        }
    }
}
