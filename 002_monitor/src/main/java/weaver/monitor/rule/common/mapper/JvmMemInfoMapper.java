/*
 * Gives MyBatis-Plus generic CRUD over the JVM_MEM_INFO entity, adding no queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.JvmMemInfo;

public interface JvmMemInfoMapper extends BaseMapper<JvmMemInfo> {
}
