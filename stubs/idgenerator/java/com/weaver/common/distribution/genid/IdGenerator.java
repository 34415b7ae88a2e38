/*
 * Stand-in for the office system maker's distributed id generator (not available outside its
 * product): unique long ids from a local snowflake generator.
 */
package com.weaver.common.distribution.genid;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

public class IdGenerator {

    private static final Snowflake SNOWFLAKE = IdUtil.getSnowflake(1, 1);

    public static long generate() {
        return SNOWFLAKE.nextId();
    }
}
