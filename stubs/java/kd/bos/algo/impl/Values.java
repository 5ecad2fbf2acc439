// Stand-in for the Cosmic platform's algo engine: value conversions between Java, H2 and DataType (stub-internal).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Values {
    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Double toDouble(Object v) {
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.doubleValue();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v.getClass() == Date.class) {
            return (Date) v;
        } else if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        } else if (v instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        } else if (v instanceof java.time.LocalDate) {
            return new Date(java.sql.Date.valueOf((java.time.LocalDate) v).getTime());
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    /** to_date(text, pattern) of algo expressions, with a java.text pattern such as yyyy-MM-dd. */
    public static java.sql.Timestamp toDate(String text, String pattern) throws java.text.ParseException {
        return text == null ? null : new java.sql.Timestamp(new java.text.SimpleDateFormat(pattern).parse(text).getTime());
    }

    public static String toStr(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** The value as the given type holds it. */
    public static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        } else if (type == DataType.LongType) {
            return toLong(v);
        } else if (type == DataType.IntegerType) {
            return toInteger(v);
        } else if (type == DataType.BigDecimalType) {
            return toBigDecimal(v);
        } else if (type == DataType.DoubleType) {
            return toDouble(v);
        } else if (type == DataType.BooleanType) {
            return toBoolean(v);
        } else if (type == DataType.DateType) {
            return toDate(v);
        } else if (type == DataType.StringType) {
            return toStr(v);
        }
        return v;
    }

    /** A value read from H2 as the engine holds it: dates as java.util.Date, decimals without negative scale. */
    public static Object fromDb(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.time.temporal.Temporal) {
            return toDate(v instanceof java.time.OffsetDateTime ? ((java.time.OffsetDateTime) v).toLocalDateTime() : v);
        } else if (v instanceof BigDecimal && ((BigDecimal) v).scale() < 0) {
            return ((BigDecimal) v).setScale(0);
        }
        return v;
    }

    public static Object toDb(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        } else if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static DataType typeOfSql(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            case Types.NULL:
                return DataType.NullType;
            default:
                return DataType.StringType;
        }
    }

    public static DataType typeOfValue(Object v) {
        if (v == null) {
            return DataType.NullType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        } else if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        } else if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public static String sqlType(DataType t) {
        if (t == DataType.LongType) {
            return "BIGINT";
        } else if (t == DataType.IntegerType) {
            return "INTEGER";
        } else if (t == DataType.BigDecimalType) {
            return "DECFLOAT(40)";
        } else if (t == DataType.DoubleType) {
            return "DOUBLE PRECISION";
        } else if (t == DataType.BooleanType) {
            return "BOOLEAN";
        } else if (t == DataType.DateType) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** The wider of two column types (a union or a column whose values differ). */
    public static DataType wider(DataType a, DataType b) {
        if (a == null || a == DataType.NullType || a == b) {
            return b == null ? a : b;
        } else if (b == null || b == DataType.NullType) {
            return a;
        }
        int ra = numRank(a);
        int rb = numRank(b);
        return ra > 0 && rb > 0 ? (ra > rb ? a : b) : DataType.StringType;
    }

    private static int numRank(DataType t) {
        return t == DataType.IntegerType ? 1 : t == DataType.LongType ? 2 : t == DataType.BigDecimalType ? 3 : t == DataType.DoubleType ? 4 : 0;
    }

    /** A key for equality of values across number classes (1, 1L and 1.00 are one key). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        } else if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        } else if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
