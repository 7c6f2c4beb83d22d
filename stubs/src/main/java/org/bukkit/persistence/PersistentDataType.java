// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose stored and complex forms are one class. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
