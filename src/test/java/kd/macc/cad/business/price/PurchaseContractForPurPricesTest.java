package kd.macc.cad.business.price;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;

/** Price fetch plug-in (PurEventPlugin) from purchase contracts (data /data/update.json). */
public class PurchaseContractForPurPricesTest {

    @Before
    public void load() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/update.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Prices are fetched for production orgs only: an accounting org with none is refused before any price is read. */
    @Test
    public void orgWithoutProductionIsRefused() {
        try {
            // The call must throw for this org before returning any price; reaching fail means the
            // refusal was skipped.
            new PurchaseContractForPurPrices().pricingPluginCall("cad_purprices", 100L, 20L, 0L, "sca", new HashMap<>());
            fail("expected a refusal");
        } catch (KDBizException e) {
            // The message text is checked so that an unrelated KDBizException does not pass as the
            // refusal.
            assertTrue(e.getMessage(), e.getMessage().contains("生产职能"));
        }
    }
}
