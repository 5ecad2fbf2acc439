package kd.macc.cad.business.price;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.impl.Database;
import kd.bos.runner.HostRunner;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.price.PricePluginPojo;

/** Outsourcing price fetch called as the host price service calls a PurEventPlugin; data /data/price.json (org 100, cost type 10, rule 400). */
public class OutsourcePriceFetchTest {

    /**
     * Only the outsourced material (mft attr 10050; Gear is purchased, Shaft self-made) is priced: lowest supplier price
     * at 100% without a quota, on the outwork element and its default sub-element (9001, not the preset fallback).
     */
    @Test
    public void outsourcedMaterialIsPricedOnTheOutworkElementsDefaultSubElement() throws Exception {
        Database.reset();
        try (InputStream in = getClass().getResourceAsStream("/data/price.json")) {
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // Loaded on top of price.json. It makes material 1003 outsourced (10050) and gives the
        // outwork element sub-element 9001 as its default, with its element detail. Without these
        // rows the pojo would not land on 9001.
        HostRunner.load(JSON.parseObject("{bd_materialmftinfo: [{id: 483, masterid: 1003, materialattr: '10050', status: 'C', enable: true}],"
                + " cad_element: [{id: " + ElementConstant.OUTWORK_ID + ", number: 'E05', name: 'Outwork', enable: true}],"
                + " cad_subelement: [{id: 9001, number: 'SE05', name: 'Outwork fee', defaultvalue: true, enable: true, element: " + ElementConstant.OUTWORK_ID + "}],"
                + " cad_elementdetail: [{id: 9011, element: " + ElementConstant.OUTWORK_ID + ", subelement: 9001}]}"));
        // Org 100, cost type 10, rule 400; the empty map stands in for the host's extra
        // parameters.
        List<PricePluginPojo> res = new PurchasePriceForOutResource().pricingPluginCall("cad_outsourceprice", 100L, 10L, 400L, "sca", new HashMap<>());
        assertEquals(1, res.size());
        PricePluginPojo bolt = res.get(0);
        assertEquals(Long.valueOf(1003L), bolt.getMaterialId());
        assertEquals(ElementConstant.OUTWORK_ID, bolt.getElementId());
        assertEquals(Long.valueOf(9001L), bolt.getSubElementId());
        // compareTo ignores scale, so 4 and 4.00 both pass.
        assertEquals(0, new BigDecimal("4").compareTo(bolt.getAmount()));
        assertEquals(Long.valueOf(502L), bolt.getSuppliers().get(0).getSupplierId());
    }
}
