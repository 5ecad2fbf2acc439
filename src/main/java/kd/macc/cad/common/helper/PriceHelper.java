package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PriceHelper {

    /** The route entity prices of the cost type are taken from: its "routeentity" (e.g. pdm_route), else cad_router. */
    public static String getPriceRouteEntity(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "routeentity",
                new QFilter("id", "=", costTypeId).toArray());
        String entity = costType == null ? null : costType.getString("routeentity");
        return entity == null || entity.isEmpty() ? "cad_router" : entity;
    }
}
