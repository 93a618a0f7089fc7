/*
 * Known ad sources, with getType looking one up by name.
 */
package cn.net.dalralor.adsdk.models;

/**
 * 广告源
 */
public enum AdSourceType {
    CSJ, GDT, MOBIUS, KS, BD, MG, AM, SM;

    /**
     * 按名称(不分大小写)取广告源，未知的返回null
     */
    public static AdSourceType getType(String source) {
        // Linear, case-insensitive match: "gdt" and "GDT" both give GDT, while null or an unknown
        // name matches nothing and returns null.
        for (AdSourceType type : values()) {
            if (type.name().equalsIgnoreCase(source)) {
                return type;
            }
        }
        return null;
    }
}
