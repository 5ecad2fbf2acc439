// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterCondition (written from this project's callers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A saved filter: its rows in order. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
