package com.melteno.analytics.thinkingdata.control;

public class AccountHashMod {

    /**
     * 对 String 参数取 hash，然后对 100 取模，再加 1，结果取值为 1-100
     *
     * @param param String
     * @return hash mod 100
     */
    public static int hashAndMod100(String param) {
        // floorMod keeps a negative hashCode in range, so the result is always 1 to 100. Example:
        // a hash of -7 gives 93, then 94.
        return Math.floorMod(param.hashCode(), 100) + 1;
    }
}
