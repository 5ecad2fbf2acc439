// Stand-in for the Cosmic platform's kd.bos.algo.DataType (written from this project's callers).
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    // a column that holds only nulls so far (addNullField, "null" expressions)
    public static final DataType NullType = new DataType("Null");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() {
        for (DataType t : new DataType[]{LongType, IntegerType, BigDecimalType, DoubleType, StringType, BooleanType, DateType, NullType}) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return this;
    }
}
