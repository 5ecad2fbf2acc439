// Stand-in for the Cosmic platform's algo row: one row's values laid out as its RowMeta (stub-internal).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowImpl implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Double getDouble(String field) {
        return Values.toDouble(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
