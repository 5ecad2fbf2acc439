/*
 * Loads config-ccmap.json, builds the source-data map for cost centres 502 and 503, then resolves
 * a cost centre for each production order. The map goes into
 * CostConfigService.getCostCenterBySrcBill along with each order's row, and the order's business
 * date picks the mapping version.
 */
package kd.macc.cad.business.config.costcenter;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CostConfigService;

/**
 * The cost centres' source-data map ("sourcetype@id" -> mapping versions) and the cost centre a source
 * row gets from it by its date (work centre first, then admin org).
 */
public class CostCenterRelationServiceTest {

    @Test
    public void sourceRowsGetTheCostCentreOfTheMappingVersionValidOnTheirDate() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/config-ccmap.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Map<String, List<DynamicObject>> map = new CostCenterRelationService()
                .getCostCenterSourceDataMap(new Long[]{502L, 503L}, new ArrayList<>());
        // Only the number of versions under each key is compared. The TreeMap sorts the keys so
        // the text is fixed: admin org 300 has one version and work centre 901 has two.
        Map<String, Integer> sizes = new TreeMap<>();
        map.forEach((k, v) -> sizes.put(k, v.size()));
        assertEquals("{bos_adminorg@300=1, mpdm_workcentre@901=2}", sizes.toString());

        Map<String, String> costCentres = new TreeMap<>();
        // Each order row brings its bill number, its date, and the work centre and producing
        // department of its tree entry.
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "billno,bizdate,treeentryentity.workcenter workcenter,"
                + "treeentryentity.producedept producedept", new QFilter[0])) {
            // The fields are tried in the order given, work centre first and then department. The
            // "bizdate" column chooses the version valid on that date, and a null result means no
            // version applied.
            DynamicObject cc = CostConfigService.getCostCenterBySrcBill(row, "workcenter,producedept", map,
                    row.get("workcenter"), "bizdate", null);
            costCentres.put(row.getString("billno"), cc == null ? null : cc.getString("number"));
        }
        // MO4 matches no valid version and keeps a null value in the map; MO2 and MO3 both fall to
        // CC3.
        assertEquals("{MO1=CC2, MO2=CC3, MO3=CC3, MO4=null}", costCentres.toString());
    }
}
