package kd.macc.cad.business.config.engine.formula;

/**
 * 归集配置公式服务：公式字段的解析与计算由 CostConfigService.getFormulaFieldMap / execExcelFormula 完成
 */
public class CollConfigFormulaService {
}
