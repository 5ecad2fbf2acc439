// Stand-in for the Cosmic platform's kd.bos.algo.RowMeta (written from this project's callers).
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    // field names are matched without regard to case, as the algo engine does
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new AlgoException("Field " + name + " not found in " + java.util.Arrays.toString(getFieldNames()));
        }
        return -1;
    }
}
