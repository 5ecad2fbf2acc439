/*
 * Tests CostConfigService on config-copy.json. copyConfigBill makes a new config for another org
 * from config 61. getConfigBillRef and configBillIsRef report which of the given configs the bills
 * of an entity were collected through.
 */
package kd.macc.cad.business.config.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Copying a collection config to another org, and finding the cost bills that were collected through a config.
 */
public class CostConfigServiceTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/config-copy.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void copyIsANewNonPresetConfigOfTheChosenOrgWithItsOwnMappingRows() {
        // Copies config 61 to org 101 and returns the new config's id.
        long copyId = CostConfigService.copyConfigBill(101L, 61L);
        assertNotEquals(61L, copyId);
        // Header fields are joined to each mapping entry and ordered by entry seq, so two rows
        // mean the copy has two mapping entries, in source-field order.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costcollectconfig",
                "number,org,preset,remark,creator,sourcebill,fieldmapentity.id as rowid,fieldmapentity.sourcefield as src",
                new QFilter("id", "=", copyId).toArray(), "fieldmapentity.seq");
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        // The copy gets a generated number with the upper-case entity prefix, org 101, preset off,
        // an empty remark and creator 9, but keeps the source bill gl_voucher.
        assertTrue(first.getString("number"), first.getString("number").startsWith("CAD_COSTCOLLECTCONFIG-"));
        assertEquals(101L, first.getLong("org"));
        assertFalse(first.getBoolean("preset"));
        assertTrue(first.getString("remark") == null || first.getString("remark").isEmpty());
        assertEquals(9L, first.getLong("creator"));
        assertEquals("gl_voucher", first.getString("sourcebill"));
        assertEquals(Arrays.asList("entries.costcenter", "entries.debitlocal"),
                Arrays.asList(rows.get(0).getString("src"), rows.get(1).getString("src")));
        // The copy's row id is not among the original ids 611 and 612, so the mapping rows are
        // new. Config 61 still has both of its rows afterwards.
        assertFalse(new HashSet<>(Arrays.asList(611L, 612L)).contains(rows.get(0).getLong("rowid")));
        assertEquals(2, QueryServiceHelper.query("cad_costcollectconfig", "fieldmapentity.id",
                new QFilter("id", "=", 61L).toArray()).size());
    }

    @Test
    public void configsUsedByCostBillsAreReportedWithTheirNumbers() {
        // Only config 61 is used by a cad_mfgfeebill bill, so the map holds 61 with number CFG1
        // and leaves 62 out. configBillIsRef then answers true for 61 and false for 62.
        assertEquals(Collections.singletonMap(61L, "CFG1"),
                CostConfigService.getConfigBillRef("cad_mfgfeebill", new HashSet<>(Arrays.asList(61L, 62L))));
        assertTrue(CostConfigService.configBillIsRef("cad_mfgfeebill", Collections.singleton(61L)));
        assertFalse(CostConfigService.configBillIsRef("cad_mfgfeebill", Collections.singleton(62L)));
    }
}
