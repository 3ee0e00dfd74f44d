package net.fenrerel.kdc.utils;

/**
 * Each status pairs an index, a display text and a keyword pattern. desc prefixes notification
 * titles in QueryTask. Patterns are tried in declaration order, so QSSB stands before YQS: each
 * of its keywords contains a YQS keyword.
 */
public enum ExpStatusEnum
{
    YQJ(1, "已取件", "已取件"), 
    YSZ(2, "运送中", ""), 
    PJZ(3, "派件中", "(正在派件|派件中)"), 
    QSSB(5, "签收失败", "(失败签收|未妥投|签收异常)"),
    YQS(4, "已签收", "(签收|妥投|已送达)");
    
    /**
     * 索引键
     */
    private int idx;

    /**
     * 描述
     */
    private String desc;
    
    /**
     * 关键字正则表达式
     */
    private String regex;

    ExpStatusEnum(int idx, String desc, String regex)
    {
        this.idx = idx;
        this.desc = desc;
        this.regex = regex;
    }

    public Integer getIdx()
    {
        return idx;
    }

    public String getDesc()
    {
        return desc;
    }
    
    public String getRegex()
    {
        return regex;
    }
}
