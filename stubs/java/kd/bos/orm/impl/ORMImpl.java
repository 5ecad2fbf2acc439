// Stand-in for the Cosmic platform's kd.bos.orm.impl.ORMImpl (written from this project's callers).
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The ORM's query entry; the SQL for a query comes from OrmQuery.of. */
public class ORMImpl {

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Object distinctable) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }
}
