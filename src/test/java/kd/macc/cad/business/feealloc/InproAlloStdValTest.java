package kd.macc.cad.business.feealloc;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.calc.InproAlloStdValListHelper;

/** Custom WIP allocation standard values (aca_proallocstd driver "6") computed from the driver bills of /data/feealloc.json. */
public class InproAlloStdValTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/feealloc.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static List<String> values() {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_inproallocstdval", "costcenter,costdriver,costobject,allocvalue,calmethod,sourcetype",
                new QFilter("period", "=", 301L).toArray(), "costcenter,costdriver,costobject")) {
            list.add(row.getLong("costcenter") + "/" + row.getLong("costdriver") + "/" + row.getLong("costobject") + "="
                    + row.getBigDecimal("allocvalue").stripTrailingZeros().toPlainString() + "/" + row.getString("calmethod"));
        }
        return list;
    }

    @Test
    public void customStandardValues() {
        // 504 has its own standard (agent 804); the org-wide one (costcenter 0, agent 803) goes to the other basic centres 503 and 505
        assertEquals("引入成功3条数据。", InproAlloStdValListHelper.inproCal(100L, 201L, 301L, "A"));
        assertEquals("[504/804/1101=2/1, 504/804/1102=3/1, 505/803/1103=5/2]", values().toString());
        // a second run replaces this period's values
        assertEquals("引入成功3条数据。", InproAlloStdValListHelper.inproCal(100L, 201L, 301L, "A"));
        assertEquals(3, values().size());
    }
}
