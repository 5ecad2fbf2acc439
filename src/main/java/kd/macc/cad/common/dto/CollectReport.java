package kd.macc.cad.common.dto;

/**
 * 归集报告：在归集引擎与取数过滤之间传递
 */
public class CollectReport {
}
