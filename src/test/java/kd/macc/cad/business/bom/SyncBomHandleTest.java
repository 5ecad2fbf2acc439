/*
 * Tests how SyncBomHandle.syncBom copies manufacturing BOMs into cost BOMs, and how
 * BomSettingService.updateMatCalcProp rewrites BOM settings, all against an in-memory database.
 * Before each test the store is reset and filled from a JSON fixture, so every test starts from
 * the same rows. Rows a test loads itself are added on top of the fixture. Results are read back
 * with QueryServiceHelper and flattened into one string in a fixed sort order. Each assertion
 * therefore depends on both the values and their order.
 */
package kd.macc.cad.business.bom;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/** Manufacturing BOMs of /data/sync-bom.json copied to cost BOMs under the sync rule of their cost org; BOM settings. */
public class SyncBomHandleTest {

    @Before
    public void load() throws Exception {
        // Runs before the load so that each test sees only the fixture's rows and none left from
        // an earlier test.
        Database.reset();
        // The fixture is read as UTF-8 and parsed with fastjson, and try-with-resources closes the
        // stream. A missing resource makes in null, so the test fails with an exception rather
        // than running on an empty store.
        try (InputStream in = getClass().getResourceAsStream("/data/sync-bom.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void copiesTheBomsOfTheRuleToCostBoms() {
        // Six source ids go in, but only those that pass the sync rule are copied, so the query
        // below finds two cost BOMs.
        SyncBomHandle.syncBom("pdm_mftbom", Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L));
        // Sorting by sourceid keeps the string stable, with 1001 before 1002.
        List<DynamicObject> boms = QueryServiceHelper.query("cad_costbom", "id,sourceid,keycol,status,auditor,org,useorg,manuorg,"
                + "synctime,ctrlstrategy", null, "sourceid");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bom : boms) {
            // Each row becomes sourceid:keycol/status/auditor/org useorg/manuorg/ctrlstrategy. No
            // separator is written between org and useorg, so 100 and 100 read as 100100.
            sb.append(bom.getLong("sourceid")).append(':').append(bom.getString("keycol")).append('/').append(bom.getString("status"))
                    .append('/').append(bom.getLong("auditor")).append('/').append(bom.getLong("org")).append(bom.getLong("useorg"))
                    .append('/').append(bom.getLong("manuorg")).append('/').append(bom.getString("ctrlstrategy")).append(' ');
        }
        // Kit (a configured material), the workshop without cost org, the unaudited BOM and the BOM
        // with only a replacement row stay out; Valve uses
        // auxiliary properties but has none, so it waits unaudited
        assertEquals("1001:1_0_0_0_0_0_0/C/7/100100/110/5 1002:6_0_0_0_0_0_0/A/0/100100/110/5 ", sb.toString());
        // %tF prints yyyy-MM-dd, so only the day of synctime is compared, not its time.
        assertEquals("2026-11-20", String.format("%tF", boms.get(0).getDate("synctime")));
        // the replacement row is left out, the jump-level row kept (rule: isreplace false, isjumplevel true)
        StringBuilder entries = new StringBuilder();
        // The aliased dotted fields return one row per entry of cost BOM 1001, printed as
        // material=keycol+copentry material.
        QueryServiceHelper.query("cad_costbom", "entry.entrymaterial m,entry.entrykeycol k,copentry.copentrymaterial c",
                new kd.bos.orm.query.QFilter("sourceid", "=", 1001L).toArray(), "entry.entrymaterial")
                .forEach(r -> entries.append(r.getLong("m")).append('=').append(r.getString("k")).append('+').append(r.getLong("c")).append(' '));
        assertEquals("2=2_0_0_0_0_0_0+5 4=4_0_0_0_0_0_0+5 ", entries.toString());
        // Raw SQL checks that one row with fuseorgid 100 was written to t_cad_costbom_U for each
        // copied BOM. It joins fdataid to the header's fid.
        assertEquals("[{fuseorgid=100, fsourceid=1001}, {fuseorgid=100, fsourceid=1002}]", Database.query("select u.fuseorgid,"
                + " b.fsourceid from t_cad_costbom_U u join t_cad_costbom b on b.fid = u.fdataid order by b.fsourceid", null).toString());
    }

    @Test
    public void theRuleDecidesOnReplacementAndJumpLevelRows() {
        // Rule 1 is loaded again so that it keeps replacement rows and drops jump-level rows, the
        // opposite of the fixture. Its filter_tag now selects only the BOM numbers BOM-P and
        // BOM-R.
        HostRunner.load(JSON.parseObject("{cad_syncbom_rule:[{id:1,calorg:100,syncuser:7,isreplace:true,isjumplevel:false,filter_tag:"
                + "\"{filterRow:[{fieldName:'number',compareType:'in',value:['BOM-P','BOM-R']}]}\"}]}"));
        SyncBomHandle.syncBom("pdm_mftbom", Arrays.asList(1001L, 1002L, 1006L));
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query("cad_costbom", "sourceid,entry.entrymaterial m", null, "sourceid,entry.entrymaterial")
                .forEach(r -> sb.append(r.getLong("sourceid")).append(':').append(r.getLong("m")).append(' '));
        // BOM 1001 now keeps material 3 and drops 4, the reverse of the first test, and BOM 1006
        // is copied as well.
        assertEquals("1001:2 1001:3 1006:3 ", sb.toString());
    }

    /** BomSettingService: the roll-up attribute of the chosen BOM settings changes; purchased ("B") stops the roll-down. */
    @Test
    public void batchChangeOfTheRollUpAttribute() {
        // The three settings start from different values, so a change in either direction shows in
        // the result.
        HostRunner.load(JSON.parseObject("{cad_bomsetting:[{id:601,number:'BS1',matcalcprop:'A',isdowncalc:true},"
                + "{id:602,number:'BS2',matcalcprop:'C',isdowncalc:true},{id:603,number:'BS3',matcalcprop:'B',isdowncalc:false}]}"));
        BomSettingService.updateMatCalcProp(Arrays.asList(601L, 602L), "B");
        BomSettingService.updateMatCalcProp(Arrays.asList(603L), "C");
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query("cad_bomsetting", "number,matcalcprop,isdowncalc", null, "number")
                .forEach(r -> sb.append(r.getString("number")).append(':').append(r.getString("matcalcprop"))
                        .append(r.getBoolean("isdowncalc")).append(' '));
        // BS1 and BS2, set to B, have isdowncalc cleared. BS3 starts at B with the flag false and,
        // once set to C, has it true, so the flag follows the new value.
        assertEquals("BS1:Bfalse BS2:Bfalse BS3:Ctrue ", sb.toString());
    }
}
