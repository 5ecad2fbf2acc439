// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterObject (written from this project's callers).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** The built form of a FilterCondition. */
public class FilterObject {

    private final QFilter qFilter;

    FilterObject(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
