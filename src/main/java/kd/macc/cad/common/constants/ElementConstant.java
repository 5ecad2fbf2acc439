package kd.macc.cad.common.constants;

/**
 * 预置成本要素
 */
public class ElementConstant {

    // 委外加工费（默认子要素 773176488857077760）
    public static final Long OUTWORK_ID = 773173574319126528L;
}
