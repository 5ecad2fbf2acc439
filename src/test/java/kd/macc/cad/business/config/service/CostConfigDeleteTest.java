/*
 * Tests deleting collection configs through CostConfigService with a stub form view. The view
 * records tip notifications, hands out the config entry grid and keeps a page cache in a plain
 * map. Deleting a whole plan goes through delCostConfigByPlanBillIds. Deleting rows takes two
 * steps: deleteEntry checks the chosen grid rows and remembers them in the page cache, then
 * realDeleteEntry deletes them. Each test starts again from config-delete.json.
 */
package kd.macc.cad.business.config.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Deleting collection configs from the config-plan list (whole plan) and from the plan form (chosen rows).
 */
public class CostConfigDeleteTest {

    /**
     * Tips the service shows; a non-empty list means the operation was refused with that text.
     */
    private final List<String> tips = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    /**
     * The grid the service reads the selected rows from; tests choose rows with selectRows.
     */
    private final EntryGrid grid = new EntryGrid();

    private final IFormView view = new IFormView() {
        public void showTipNotification(String tip) {
            tips.add(tip);
        }

        @SuppressWarnings("unchecked")
        public <T> T getControl(String key) {
            return "configinfoentity".equals(key) ? (T) grid : null;
        }

        public IPageCache getPageCache() {
            // Each call returns a new cache object, but all of them read and write the one map
            // field. That is how what deleteEntry stores reaches realDeleteEntry and the test.
            return new IPageCache() {
                public String get(String key) {
                    return cache.get(key);
                }

                public void put(String key, String value) {
                    cache.put(key, value);
                }
            };
        }

        public FormShowParameter getFormShowParameter() {
            FormShowParameter parameter = new FormShowParameter();
            // Gives the view the app id "sca" that the loaded data uses.
            parameter.setAppId("sca");
            return parameter;
        }

        // Opening forms does nothing in these tests.
        public void showForm(FormShowParameter parameter) {
        }
    };

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/config-delete.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static List<Long> configIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcollectconfig", "id", new QFilter[0], "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Tips are cleared on each call so the returned first tip belongs to this delete alone.
     */
    private String deletePlan(long listOrg, Long... planIds) {
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs();
        tips.clear();
        CostConfigService.delCostConfigByPlanBillIds(e, listOrg, new HashSet<>(Arrays.asList(planIds)), view);
        // The service must cancel the operation exactly when it shows a tip. The first tip is
        // returned, or null when the delete went through.
        assertEquals(e.isCancel(), !tips.isEmpty());
        return tips.isEmpty() ? null : tips.get(0);
    }

    @Test
    public void deletingARootOrgPlanRemovesItsConfigsAndHandsThePresetPlanToTheRootOrg() {
        // Plan 41 of org 100 is deleted and configs 61 and 62 go with it. Plan 42 now belongs to
        // org 100.
        assertNull(deletePlan(100L, 41L));
        assertEquals(Arrays.asList(63L, 64L, 65L), configIds());
        assertEquals(100L, QueryServiceHelper.queryOne("cad_costconfigplan", "org", new QFilter("id", "=", 42L).toArray()).getLong("org"));
    }

    @Test
    public void planDeleteIsRefusedForSeveralPlansAnotherOrgsPlanUsedConfigsAndConfigsBeingEdited() {
        // The refusals in order are: more than one plan chosen, a plan created by another org
        // (44), and a plan whose config is in use (43).
        assertEquals("删除时仅能选择一张单据。", deletePlan(100L, 41L, 43L));
        assertEquals("创建组织与查询组织不一致，不允许删除。", deletePlan(100L, 44L));
        assertEquals("当前配置单已被引用，删除失败。", deletePlan(100L, 43L));
        // User 7 takes the edit lock on config 62. Switching to user 9 makes the delete meet
        // another user's lock, and the message names that user and CFG2.
        RequestContext.get().setUserId("7");
        MutexHelper.require("cad_costcollectconfig", 62L, "default_netctrl", true, new StringBuilder());
        RequestContext.get().setUserId("9");
        try {
            assertEquals("Ann正在编辑配置单【CFG2】。删除失败。", deletePlan(100L, 41L));
        } finally {
            MutexHelper.release("cad_costcollectconfig", "default_netctrl", "62");
        }
        // None of the refused deletes removed a config.
        assertEquals(Arrays.asList(61L, 62L, 63L, 64L, 65L), configIds());
    }

    @Test
    public void chosenRowsAreDeletedOnlyAtTheRealDeleteAndNotWhenTheirConfigIsUsed() {
        IDataModel plan41 = model(41L);
        // Chooses grid row 1 of plan 41. deleteEntry only checks and records the row; config 62
        // disappears at realDeleteEntry, which also clears the "deleteConfigId" cache key.
        grid.selectRows(new int[]{1});
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs();
        CostConfigService.deleteEntry(plan41, view, e);
        assertFalse(e.isCancel());
        assertEquals(Arrays.asList(61L, 62L, 63L, 64L, 65L), configIds());
        CostConfigService.realDeleteEntry(view);
        assertEquals(Arrays.asList(61L, 63L, 64L, 65L), configIds());
        assertNull(cache.get("deleteConfigId"));

        grid.selectRows(new int[]{0});
        // The event is reused here, and it was not cancelled before this call. Plan 43's row 0
        // holds a config in use, so the event is cancelled with one tip naming CFG3, and
        // realDeleteEntry then removes nothing.
        CostConfigService.deleteEntry(model(43L), view, e);
        assertTrue(e.isCancel());
        assertEquals(Arrays.asList("配置单【CFG3】已被引用，删除失败。"), tips);
        CostConfigService.realDeleteEntry(view);
        assertEquals(Arrays.asList(61L, 63L, 64L, 65L), configIds());
    }

    /**
     * A minimal data model that returns the loaded plan from both getDataEntity overloads.
     */
    private static IDataModel model(long planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "cad_costconfigplan");
        return new IDataModel() {
            public DynamicObject getDataEntity() {
                return plan;
            }

            public DynamicObject getDataEntity(boolean includeEntries) {
                return plan;
            }
        };
    }
}
