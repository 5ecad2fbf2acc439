// Stand-in for the Cosmic platform's kd.bos.algo.Row (written from this project's callers).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    int size();

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Double getDouble(String field);

    Date getDate(String field);
}
